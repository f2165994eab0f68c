/*
 * Builds one BLE packet of a request per build call, with the packet chosen by the sequence byte.
 * Sequence 1 is the header packet: sequence, marker, command, the total payload length as two
 * little-endian bytes, and up to 15 payload bytes. Each later packet is the sequence byte followed
 * by the next slice of up to 19 bytes.
 */
package com.jalvotec.android.scioconnection.protocol;

import java.util.ArrayList;
import java.util.List;

public class RequestCommandBuilder {

    public static final int PAYLOAD_FIRST = 0x0f;
    public static final int PAYLOAD_NEXT = 0x13;

    private byte command;
    private byte[] data;
    private byte sequence = 0x01;


    public byte[] getData() {
        return data;
    }

    /**
     * Stores the given value plus one, so a zero-based packet index maps to a one-based sequence,
     * and passing 0 selects the header packet.
     */
    public RequestCommandBuilder setSequence(byte sequence) {
        this.sequence = sequence;
        this.sequence++;
        return this;
    }

    public RequestCommandBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }


    public byte getCommand() {
        return command;
    }

    public RequestCommandBuilder setCommand(byte command) {
        this.command = command;
        return this;
    }

    public Command build() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add(sequence);

        int start = 0;
        int length = 0x13;

        if (sequence == 1) {
            bytes.add(CommandIDs.PROTOCOL_MESSAGE_CONST);
            bytes.add(command);
            // For a 40-byte payload, sequence 1 carries bytes 0–14, sequence 2 carries 15–33, and
            // sequence 3 carries the last 6 bytes, 34–39.
            length = data == null ? 0 : data.length < PAYLOAD_FIRST ? data.length : PAYLOAD_FIRST;
            bytes.add((byte) ((data == null ? 0 : data.length) & 0x0ff));
            // Two length bytes, low byte first, cap the encodable length at 65535.
            bytes.add((byte) (((data == null ? 0 : data.length) >> 8) & 0x0ff));
        } else {
            // later packets continue after the payload of the first packet and of the preceding ones
            start = (PAYLOAD_FIRST + (sequence - 2) * PAYLOAD_NEXT);
            if (data == null) {
                length = 0;
            } else if (start + PAYLOAD_NEXT > data.length) {
                length = data.length - start;
            }
        }

        if (data != null)
            for (int i = start; i < start + length; i++) {
                bytes.add(data[i]);
            }


        byte[] cmdBytes = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            cmdBytes[i] = bytes.get(i);
        }

        return new Command(cmdBytes);
    }
}
