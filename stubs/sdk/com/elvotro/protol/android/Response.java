/*
 * Stand-in for the Elvotro reader SDK's Response (com.elvotro.protol.android): a reader reply as
 * BluetoothCommunicator reads it. A frame is read by the SDK's own fixed-frame parser
 * ResponseParser: 2 length bytes, frame type, 2 transaction id bytes, result code, 2 data length
 * bytes, data.
 */
package com.elvotro.protol.android;

public class Response {

    public int resultCode;
    public byte[] rawData;
    public byte[] payload;

    public byte[] terminalFlags;
    public byte terminalType;
    public byte[] terminalKsn;
    public byte[] terminalVersion;
    public byte[] bluetoothName;
    public byte[] bluetoothVersion;
    public byte[] bluetoothMac;
    public byte[] versionDate;
    public byte[] bcdTime;

    public byte cardType;
    public byte[] cardKsn;
    public byte[] cardNumber;
    public byte[] cardNumberData;
    public byte[] trackCipher;
    public byte[] trackData;
    public byte[] trackLengths;
    public byte[] plainTrackLengths;
    public byte[] random;
    public byte[] pan;
    public byte[] expiryDate;
    public byte[] mac;
    public byte[] icSerialNumber;
    public byte[] icField55;

    /** The result code of an acknowledgement frame. */
    public static int getAckCode(byte[] ack) {
        return ack.length > 5 ? new ResponseParser(null).getCommandCode(ack) : ResponseParser.TAG_ERROR;
    }

    public static Response parse(byte[] frame) {
        Response response = new Response();
        response.rawData = frame;
        try {
            CardInfo info = new ResponseParser(null).parseFrame(frame);
            response.resultCode = info.commandCode;
            response.payload = info.data;
        } catch (IndexOutOfBoundsException e) {
            response.resultCode = ResponseParser.TAG_ERROR;
        }
        return response;
    }

    /** Reads the card data of a command's reply payload into the response. */
    public static Response parseCardResult(int function, byte[] payload, Response response) {
        CardInfo card = new ResponseParser(null).parseCardResponse(function, payload, new CardInfo());
        response.cardType = (byte) card.cardType;
        response.cardNumber = card.cardNo;
        response.cardNumberData = card.cardNo;
        response.trackCipher = card.trackCipher;
        response.trackData = card.trackCipher;
        response.trackLengths = card.trackCipherLengths;
        response.plainTrackLengths = card.trackPlainLengths;
        response.random = card.randomNumber;
        response.pan = card.pan;
        response.expiryDate = card.expiryDate;
        response.mac = card.mac;
        response.icSerialNumber = card.icSerialNumber;
        response.icField55 = card.field55;
        response.cardKsn = card.terminalId;
        return response;
    }

    /** Reads the result of the last card command, fetched by its own read command. */
    public static Response parseResult(Response response) {
        return parseCardResult(0, response.payload, response);
    }
}
