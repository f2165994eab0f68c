package com.jalvotec.android.scioconnection.protocol;

import com.jalvotec.android.scioconnection.utils.Utils;

/**
 * One request packet, as built by RequestCommandBuilder and written as is to the control
 * characteristic.
 */
public class Command {

    private byte[] bytes;

    public Command(byte[] bytes) {
        // The array is kept as given and getBytes hands out that same array, so a caller that
        // changes it changes the packet.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "command: " + Utils.asHexString(bytes);
    }
}
