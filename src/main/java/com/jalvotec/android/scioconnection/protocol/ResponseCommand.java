/*
 * Holds one response's command id and raw payload, and reads fields from it. The numeric readers
 * decode little-endian unsigned values, and the other methods render the payload as text, hex or
 * Base64. Every reader indexes the stored array directly, so data must be set first.
 */
package com.jalvotec.android.scioconnection.protocol;

import android.util.Base64;

import java.util.Arrays;

public class ResponseCommand {
    private byte command;
    private byte[] data;


    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;

    }

    public byte[] getData() {

        return data;
    }

    /**
     * Returns a signed byte, so 0xFF reads as -1. Use getU16 or mask with 0xff for unsigned
     * values.
     */
    public byte getU8(int offset) {
        return data[offset];
    }

    public int getU16(int offset) {

        byte u8 = getU8(offset);
        byte u8b = getU8(offset + 1);

        // Both bytes are masked, so the result stays unsigned: bytes 0x34,0xF2 give 0xF234.
        return (u8 & 0xff) | ((u8b & 0xff) << 8);
    }

    public long getU32(int offset) {

        // copyOfRange pads with zeros past the end, so near the end missing bytes read as 0
        // instead of throwing, unlike getU16.
        byte[] sub = Arrays.copyOfRange(data, offset, offset + 4);

        // Bytes 01 00 00 80 give 0x80000001, which is 2147483649. The long keeps it positive where
        // an int would overflow.
        long top = (sub[0] & 0x00000000000000ffL) +
                ((sub[1] & 0x00000000000000ffL) << 8) +
                ((sub[2] & 0x00000000000000ffL) << 16) +
                ((sub[3] & 0x00000000000000ffL) << 24);

        return top;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDataAsBase64() {
        // Android's DEFAULT flag wraps long output and adds a trailing newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public String getDataAsString(int offset, int length) {
        // The slice is cut at the first zero byte, so bytes 'A','B',0,'C' give "AB". The text is
        // decoded with the platform's default charset.
        byte[] sub = Arrays.copyOfRange(data, offset, offset + length);
        int stop=-1;
        for (int i=0; i < sub.length; i++){
            if ( sub[i]==0 ){
                stop=i;
                break;
            }
        }

        if ( stop>0 ){
            sub = Arrays.copyOfRange(sub, 0, stop);
        }
        return new String(sub);
    }


    public String getDataAsHex() {
        // Each byte becomes two uppercase hex digits and a space, for example "0A FF ", including
        // a trailing space.
        StringBuilder strBuilder = new StringBuilder(data.length);
        for (byte b : data) {
            strBuilder.append(String.format("%02X ", b));
        }
        return strBuilder.toString();
    }

    /**
     * Unlike the no-argument form, this one writes no separators, and reading beyond data throws.
     */
    public String getDataAsHex(int offset, int length) {
        StringBuilder strBuilder = new StringBuilder(data.length);
        for (int i = offset; i < offset + length; i++) {
            strBuilder.append(String.format("%02X", data[i]));
        }

        return strBuilder.toString();
    }

    @Override
    public String toString() {
        return "command: " + String.format("%02X", command) + ", data: " + getDataAsHex();
    }
}
