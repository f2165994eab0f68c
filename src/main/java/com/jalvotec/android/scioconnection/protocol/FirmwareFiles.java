/*
 * File identifiers, each paired with a numeric code. getName joins the constant name and the
 * decimal value, so ble gives "ble:89".
 */
package com.jalvotec.android.scioconnection.protocol;

public enum FirmwareFiles {
    no_file(0),
    ble(0x59),
    dsp_boot(0x5A),
    dsp_dec(0x5b),
    dsp_op(0x5C),
    deadPixelsIndices(0x64),
    centers(0x65),
    bins(0x66),
    nPixelsPerBin(0x67);

    private long value;

    FirmwareFiles(long value) {

        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public String getName() {
        return name() + ":" + value;
    }
}
