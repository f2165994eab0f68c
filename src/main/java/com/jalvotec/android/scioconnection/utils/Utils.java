/*
 * Formats bytes or a long as uppercase hexadecimal text for logs or display.
 */
package com.jalvotec.android.scioconnection.utils;

public class Utils {

    public static String asHexString(byte [] array) {

        // Null or empty input returns null, not an empty string.
        if(array!= null && array.length > 0) {

            StringBuilder sb = new StringBuilder(array.length);
            for (byte b:array) {

                // Each byte becomes "0x" plus two digits and a trailing space, so {10, -1} gives
                // "0x0A 0xFF ".
                sb.append(String.format("0x%02X ", b));
            }

            return sb.toString();
        }

        return null;
    }

    public static String asHexString(long value, boolean includePrefix) {

        // Pads to at least two digits, so 5 gives "05", or "0x05" with the prefix.
        String sb = String.format("%02X", value);
        if(includePrefix) {

            return "0x" + sb;
        }

        return sb;
    }
}
