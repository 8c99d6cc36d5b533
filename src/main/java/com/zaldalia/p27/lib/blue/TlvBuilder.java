/*
 * Builds one concatenated tag-length-value string from a map of values keyed by tag strings, in a
 * fixed tag order chosen by a type code. buildTlvData reads each tag once and turns absent or
 * empty values into "". It then wraps each value through tlv, which prefixes the tag and a length
 * field. Types 2 and 4 yield the same sequence ending in a fixed suffix; type 3 drops tags 9F35
 * and 9F41 and the suffix and appends 9F74; any other type yields "".
 */
package com.zaldalia.p27.lib.blue;

import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.StringUtils;

import java.util.Map;

public class TlvBuilder {

    private static String orEmpty(String val) {
        return StringUtils.isEmpty(val) ? "" : val;
    }

    /**
     * The length is half the value's character count, which is its byte count when the value is
     * hex; for "0000" it is 2. That number passes through DCCharUtils to form the field placed
     * between tag and value. An empty value still emits its tag, with a length of 0.
     */
    private static String tlv(String tag, String value) {
        String lenStr = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char) (value.length() / 2)));
        return tag + lenStr + value;
    }

    public static String buildTlvData(Map<String, String> tlvData, int type) {
        String str = "";
        String f6 = orEmpty(tlvData.get("82"));
        String f7 = orEmpty(tlvData.get("84"));
        String f8 = orEmpty(tlvData.get("95"));
        String f9 = orEmpty(tlvData.get("9A"));
        String f10 = orEmpty(tlvData.get("9C"));
        String f11 = orEmpty(tlvData.get("5F2A"));
        String f12 = orEmpty(tlvData.get("9F02"));
        String f13 = orEmpty(tlvData.get("9F03"));
        String f14 = orEmpty(tlvData.get("9F10"));
        String f15 = orEmpty(tlvData.get("9F1A"));
        String f16 = orEmpty(tlvData.get("9F26"));
        String f17 = orEmpty(tlvData.get("9F27"));
        String f18 = orEmpty(tlvData.get("9F33"));
        String f19 = orEmpty(tlvData.get("9F34"));
        String f20 = orEmpty(tlvData.get("9F35"));
        String f21 = orEmpty(tlvData.get("9F36"));
        String f22 = orEmpty(tlvData.get("9F37"));
        String f23 = orEmpty(tlvData.get("9F41"));
        // Every listed tag appears even when its value is empty. Tag 9F41's value is left-padded
        // with "0000", so an 8-character value becomes 12 characters with a length of 6.
        if (type == 2) {
            str = tlv("9F33", f18) 
            		+ tlv("95", f8) 
            		+ tlv("9F1A", f15) 
            		+ tlv("9A", f9) 
            		+ tlv("9F37", f22) 
            		+ tlv("82", f6) 
            		+ tlv("9F36", f21)
            		+ tlv("9F26", f16) 
            		+ tlv("9F10", f14) 
            		+ tlv("9C", f10) 
            		+ tlv("9F02", f12) 
            		+ tlv("5F2A", f11) 
            		+ tlv("9F03", f13) 
            		+ tlv("9F34", f19) 
            		+ tlv("9F27", f17) 
            		+ tlv("84", f7) 
            		+ tlv("9F35", f20) 
            		+ tlv("9F41", "0000" + f23) 
            		+ "9F090200019F1E083132333435363738";
        } else if (type == 3) {
            // Read without orEmpty, so only null becomes "". Any other value, including an empty
            // one, is used as is.
            String f24 = tlvData.get("9F74") == null ? "" : tlvData.get("9F74");
            str = tlv("9F33",f18) + tlv("95", f8) + tlv("9F1A", f15) + tlv("9A", f9) + tlv("9F37", f22)
                    + tlv("82", f6) + tlv("9F36", f21) + tlv("9F26", f16) + tlv("9F10", f14) + tlv("9C", f10)
                    + tlv("9F02", f12) + tlv("5F2A", f11) + tlv("9F03", f13) + tlv("9F34", f19) + tlv("9F27", f17)
                    + tlv("84", f7) + tlv("9F74", f24);
        } else if (type == 4) {
            str = tlv("9F33",f18)  
            		+ tlv("95",f8 ) 
            		+ tlv("9F1A", f15) 
            		+ tlv("9A", f9) 
            		+ tlv("9F37", f22) 
            		+ tlv("82", f6) 
            		+ tlv("9F36", f21)
            		+ tlv("9F26", f16) 
            		+ tlv("9F10", f14) 
            		+ tlv("9C", f10) 
            		+ tlv("9F02", f12) 
            		+ tlv("5F2A", f11) 
            		+ tlv("9F03", f13) 
            		+ tlv("9F34", f19) 
            		+ tlv("9F27", f17) 
            		+ tlv("84", f7) 
            		+ tlv("9F35", f20)
                    + tlv("9F41", "0000" + f23)  
                    + "9F090200019F1E083132333435363738";
        }
        return str;
    }
}
