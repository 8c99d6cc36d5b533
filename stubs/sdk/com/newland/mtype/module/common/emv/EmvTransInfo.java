/*
 * Stand-in for the Newland reader SDK's EMV transaction data: card number and sequence number,
 * track 2 equivalent data (24 bytes of plain track 2, see standin.SimulatedReader, then the
 * 8-byte random number), and the data elements by EMV tag (hex tag to hex value).
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmvTransInfo {

    private final String cardNo;
    private final int cardSequenceNumber;
    private final byte[] track2EqvData;
    private final Map<String, String> elements;

    public EmvTransInfo(String cardNo, int cardSequenceNumber, byte[] track2EqvData, Map<String, String> elements) {
        this.cardNo = cardNo;
        this.cardSequenceNumber = cardSequenceNumber;
        this.track2EqvData = track2EqvData;
        this.elements = elements;
    }

    public String getCardNo() {
        return cardNo;
    }

    public int getCardSequenceNumber() {
        return cardSequenceNumber;
    }

    public byte[] getTrack_2_eqv_data() {
        return track2EqvData;
    }

    /** The asked tags that the transaction holds, in the asked order. */
    public TLVPackage setExternalInfoPackage(List<Integer> tags) {
        Map<String, String> chosen = new LinkedHashMap<String, String>();
        for (Integer tag : tags) {
            String hexTag = String.format("%X", tag);
            if (elements.containsKey(hexTag)) {
                chosen.put(hexTag, elements.get(hexTag));
            }
        }
        return new TLVPackage(chosen);
    }
}
