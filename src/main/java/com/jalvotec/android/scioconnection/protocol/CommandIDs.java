/*
 * One-byte identifiers for request and response commands, plus a protocol marker byte. Request and
 * response codes often share a value, such as READ_DEVICE_ID and RESPONSE_DEVICE_ID both being 1,
 * so the meaning of a byte depends on its direction. Values above 127 are cast to byte and are
 * negative in Java. For example, (byte) 186 is -70, so these constants must be compared as bytes,
 * not against int literals.
 */
package com.jalvotec.android.scioconnection.protocol;

public class CommandIDs {


    public static final byte READ_DEVICE_STATUS = 0;


    public static final byte READ_DEVICE_ID = 1;


    /**
     * The only identifier DeviceInfo maps to more than one response packet.
     */
    public static final byte SAMPLE_SPECTRUM = 2;


    public static final byte SET_SAMPLE_SETTINGS = 3;


    public static final byte READ_TEMPERATURE = 4;


    public static final byte READ_BATTERY_STATE = 5;


    public static final byte READ_EVENT_LOG = 6;


    public static final byte PARAMETER_SET = 7;


    public static final byte PARAMETER_GET = 8;


    public static final byte BIST = 9;


    public static final byte SET_INDICATION_LED = 11;


    public static final byte RESPONSE_ACK = 11;


    public static final byte READY_FOR_WR = 14;


    public static final byte CLEAR_READY_FOR_WR = 17;


    /**
     * RequestCommandBuilder writes this marker as the second byte of the first packet of every
     * request.
     */
    public static final byte PROTOCOL_MESSAGE_CONST = (byte) 186;


    public static final byte RESPONSE_DEVICE_STATUS = 0;


    public static final byte RESPONSE_DEVICE_ID = 1;


    public static final byte RESPONSE_SPECTRUM_VALUES = 2;


    public static final byte RESPONSE_CONFIGURATION_VALUES = 3;


    public static final byte RESPONSE_TECHNICIAN_VALUES = 4;


    public static final byte RESPONSE_BATTERY_STATE = 5;


    public static final byte RESPONSE_BIST_REPLY = 9;


    public static final byte RESET_DEVICE = (byte) 131;


    public static final byte READ_BLE_STATUS = (byte) 133;


    public static final byte READ_BLE_ID = (byte) 132;


    public static final byte RESPONSE_BLE_ID = (byte) 132;


    public static final byte READ_FILE_LIST = (byte) 148;


    public static final byte RESPONSE_READ_FILE_LIST = (byte) 148;


    public static final byte READ_FILE_HEADER = (byte) 135;


    public static final byte FILE_DOWNLOAD = (byte) 129;


    public static final byte READ_BLE = (byte) 155;


    public static final byte WRITE_BLE = (byte) 154;


    public static final byte WRITE_USER_DEVICE_NAME = (byte) 145;
}
