/*
 * Stand-in for the Elvotro reader SDK's CommandPacker (com.elvotro.protol.android): builds the
 * command frames BluetoothCommunicator sends, in the frame layout ResponseParser reads (2 length
 * bytes, frame type, 2 transaction id bytes, command code, 2 data length bytes, data).
 */
package com.elvotro.protol.android;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class CommandPacker {

    private static final int QUERY_TERMINAL_INFO = 0x01;
    private static final int TEST_COMM = 0x02;
    private static final int CARD_TRANSACTION = 0x03;
    private static final int IC_CARD_TRANSACTION = 0x04;
    private static final int READ_RESULT = 0x05;
    private static final int ABORT = 0x06;

    public static byte[] COMMAND_QUERY_TERMINAL_INFO = frame(QUERY_TERMINAL_INFO, new byte[0]);
    public static byte[] COMMAND_TEST_COMM = frame(TEST_COMM, new byte[0]);
    public static byte[] COMMAND_READ_RESULT = frame(READ_RESULT, new byte[0]);
    public static byte[] COMMAND_ABORT = frame(ABORT, new byte[0]);

    public byte[] packCardTransaction(byte function, int cardMode, int encryptMode,
            int displayMode, byte[] flags, byte[] randomData, String amount, byte[] extraData,
            TransactionCallback message, int timeout) {
        return frame(CARD_TRANSACTION, cardParameters(function, cardMode, encryptMode,
                displayMode, flags, randomData, amount, extraData, message, timeout).toByteArray());
    }

    /** As packCardTransaction, followed by the prompts the reader shows for a swipe and a chip. */
    public byte[] packCardTransactionWithMessages(byte function, int cardMode, int encryptMode,
            int displayMode, byte[] flags, byte[] randomData, String amount, byte[] extraData,
            TransactionCallback message, int timeout, String readCardMessage,
            String inputCardMessage) {
        ByteArrayOutputStream data = cardParameters(function, cardMode, encryptMode, displayMode,
                flags, randomData, amount, extraData, message, timeout);
        field(data, text(readCardMessage));
        field(data, text(inputCardMessage));
        return frame(CARD_TRANSACTION, data.toByteArray());
    }

    public byte[] packIcCardTransaction(int gatewayModel, byte function, byte[] cardType,
            byte[] field63, String amount, byte[] field55, TransactionCallback message) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(function);
        data.write(gatewayModel);
        field(data, cardType);
        field(data, field63);
        field(data, text(amount));
        field(data, field55);
        fields(data, message);
        return frame(IC_CARD_TRANSACTION, data.toByteArray());
    }

    private static ByteArrayOutputStream cardParameters(byte function, int cardMode,
            int encryptMode, int displayMode, byte[] flags, byte[] randomData, String amount,
            byte[] extraData, TransactionCallback message, int timeout) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(function);
        data.write(cardMode);
        data.write(encryptMode);
        data.write(displayMode);
        data.write(timeout);
        field(data, flags);
        field(data, randomData);
        field(data, text(amount));
        field(data, extraData);
        fields(data, message);
        return data;
    }

    /** The message fields, each as tag, length, text. */
    private static void fields(ByteArrayOutputStream data, TransactionCallback message) {
        if (message == null) {
            return;
        }
        for (TransactionCallback.Field field : message.fields) {
            data.write(field.tag);
            field(data, text(field.value));
        }
    }

    /** A length byte and the bytes (none for null). */
    private static void field(ByteArrayOutputStream data, byte[] bytes) {
        int length = bytes == null ? 0 : bytes.length;
        data.write(length);
        data.write(bytes == null ? new byte[0] : bytes, 0, length);
    }

    private static byte[] text(String value) {
        try {
            return value == null ? null : value.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    private static byte[] frame(int command, byte[] data) {
        int length = 8 + data.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        frame[2] = 0x01;
        frame[5] = (byte) command;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        return frame;
    }
}
