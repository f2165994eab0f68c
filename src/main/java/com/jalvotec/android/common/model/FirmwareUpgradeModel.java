/*
 * Holds Base64 firmware images keyed by FirmwareFiles and splits each decoded image into a 4-byte
 * checksum prefix and the payload after it.
 */
package com.jalvotec.android.common.model;

import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class FirmwareUpgradeModel extends BaseModel {

    private static final int CHECKSUM_OFFSET = 4;

    private HashMap<FirmwareFiles, String> files = new HashMap<>();

    public boolean isNeedUpgrade() {
        // Any stored file, of whatever type, means an upgrade is needed.
        return files.keySet().size() > 0;
    }

    public boolean isBLEUpgrade() {
        return files.keySet().contains(FirmwareFiles.ble);
    }

    public Set<FirmwareFiles> getFiles() {
        return files.keySet();
    }

    public String getData(FirmwareFiles key) {
        return files.get(key);
    }

    public void put(FirmwareFiles key, String data) {
        this.files.put(key, data);
    }

    private byte[] getRawData(FirmwareFiles key) {
        return Base64.decode(files.get(key), Base64.NO_WRAP);
    }

    /**
     * Each call decodes afresh; a 10-byte image gives bytes 4 to 9 here and bytes 0 to 3 from
     * getChecksumData, while an image under 4 bytes makes copyOfRange throw here.
     */
    public byte[] getByteData(FirmwareFiles key) {
        byte[] rawData = getRawData(key);
        return Arrays.copyOfRange(rawData, CHECKSUM_OFFSET, rawData.length);
    }

    public byte[] getChecksumData(FirmwareFiles key) {
        byte[] rawData = getRawData(key);
        return Arrays.copyOfRange(rawData, 0, CHECKSUM_OFFSET);
    }
}
