/*
 * Builds an encoded MMS PDU from a recipient, a sender and file attachments. Each addAttachment
 * call wraps a file path in an MmsPart, sets its content type from the path's extension and adds
 * it to the MmsConnection made in the constructor. encodePdu builds headers holding the first
 * parsed sender, the first parsed recipient and that same connection, then hands them with the
 * context to MmsEncoder. Attachments are therefore added before encodePdu is called.
 */
package com.landicorp.com.mms;

import android.content.Context;
import android.net.Uri;

import com.landicorp.com.pdu.MmsAddress;
import com.landicorp.com.pdu.MmsConnection;
import com.landicorp.com.pdu.MmsEncoder;
import com.landicorp.com.pdu.MmsHeaders;
import com.landicorp.com.pdu.MmsPart;
import com.landicorp.com.log.Logger;

/**
 * MMS Composer类。
 */
class MmsComposer {
    private static final String logTag = "landi_tag_mms";
    private String toAddress;
    private String fromAddress;
    private MmsConnection transport;
    /**
     * Numbers attachment names from 1 upward and is never reset, so a composer's second attachment
     * is named 附件2.
     */
    private int partCounter = 1;
    private Context context;

    public MmsComposer(Context context, String toAddress, String fromAddress) {
        this.context = context;
        this.toAddress = toAddress;
        this.fromAddress = fromAddress;
        // Collects the parts from addAttachment; buildHeaders attaches this same object to the
        // headers.
        transport = new MmsConnection();
    }

    public void addAttachment(String filePath) {
        MmsPart part = new MmsPart();
        part.setCharset(0x6a);
        // Name bytes use the platform default charset; the post-increment makes the first name
        // 附件1.
        part.setName(("附件" + partCounter++).getBytes());
        setContentType(part, filePath);
        // Only the path, parsed as a Uri, is stored on the part; no file data is read in this
        // class.
        part.setContentLocation(Uri.parse(filePath));
        transport.addPart(part);
    }

    private void setContentType(MmsPart part, String filePath) {
        // Comparison is exact and case-sensitive, so ".JPG" misses every branch and reaches the
        // final else.
        String type = getFileExtension(filePath);
        Logger.debug(logTag, "type:" + type);
        if (type.equals(".gif")) {
            Logger.debug(logTag, "setContentType: image/gif");
            part.setContentType("image/gif".getBytes());
        } else if (type.equals(".jpg") || type.equals(".jpeg")) {
            Logger.debug(logTag, "setContentType: image/jpeg");
            part.setContentType("image/jpeg".getBytes());
        } else if (type.equals(".bmp")) {
            Logger.debug(logTag, "setContentType: image/bmp");
            part.setContentType("image/bmp".getBytes());
        }
        // 音频类型
        else if (type.equals(".wav")) {
            Logger.debug(logTag, "setContentType: audio/x-wav");
            part.setContentType("audio/x-wav".getBytes());
        } else if (type.equals(".wma")) {
            Logger.debug(logTag, "setContentType: audio/x-ms-wma");
            part.setContentType("audio/x-ms-wma".getBytes());
        } else if (type.equals(".mp3")) {
            Logger.debug(logTag, "setContentType: audio/x-mpeg");
            part.setContentType("audio/x-mpeg".getBytes());
        }
        // 视频类型
        else if (type.equals(".wmv")) {
            Logger.debug(logTag, "setContentType: audio/x-ms-wmv");
            part.setContentType("audio/x-ms-wmv".getBytes());
        } else if (type.equals(".3gp")) {
            Logger.debug(logTag, "setContentType: video/3gpp");
            part.setContentType("video/3gpp".getBytes());
        } else if (type.equals(".avi")) {
            Logger.debug(logTag, "setContentType: video/x-msvideo");
            part.setContentType("video/x-msvideo".getBytes());
        } else {
            Logger.debug(logTag, "no suite type;" + "setContentType: image/jpeg");
            part.setContentType("image/jpeg".getBytes());
        }
    }

    private String getFileExtension(String inputStr) {
        // lastIndexOf searches the whole path, so a dot in a directory counts too: "/a.b/file"
        // yields ".b/file", which matches no type.
        int dotIndex = inputStr.lastIndexOf(".");
        // 没有扩展名时按未知类型处理
        if (dotIndex < 0) {
            return "";
        }
        // The result keeps the dot: "pic.gif" gives ".gif".
        return inputStr.substring(dotIndex, inputStr.length());
    }

    public byte[] encodePdu() {
        MmsEncoder encoder = new MmsEncoder(context, buildHeaders());
        return encoder.encode();
    }

    private MmsHeaders buildHeaders() {
        MmsHeaders headers = new MmsHeaders();
        // Only the first parsed address is used; a null or empty result leaves From unset, and the
        // same holds for To below.
        MmsAddress[] fromAddress = MmsAddress.parse(this.fromAddress);
        if (fromAddress != null && fromAddress.length > 0) {
            headers.setFrom(fromAddress[0]);
        }
        MmsAddress[] toAddress = MmsAddress.parse(this.toAddress);
        if (toAddress != null && toAddress.length > 0) {
            headers.setTo(toAddress[0]);
        }
        headers.setConnection(transport);
        return headers;
    }

}
