/*
 * Holds GATT UUID strings in the full 128-bit Bluetooth base form, which differ only in the 16-bit
 * part, 3490 to 3493.
 */
package com.jalvotec.android.scioconnection.utils;

/**
 * GATT UUIDs of the SCiO service and its characteristics.
 */
public class GattAttributes {

    // Service
    public static final String SCIO_SERVICE                     = "00003490-0000-1000-8000-00805f9b34fb";
    /**
     * The three characteristics follow the service value in sequence.
     */
    public static final String CHARACTERISTIC_REPORTER          = "00003491-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_CONTROL           = "00003492-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_BUTTON_PRESSED    = "00003493-0000-1000-8000-00805f9b34fb";

}
