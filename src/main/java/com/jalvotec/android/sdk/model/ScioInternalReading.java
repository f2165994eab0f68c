/*
 * Holds one reading: sample, dark sample and optional gradient strings plus a timestamp. Unless
 * built from a transfer, it also holds the device id, i2s tag and the device's last white
 * reference. Serialization is customised: writeObject writes the scalars and a flattened white
 * reference in a fixed order, and readObject reads them back in that same order. It rebuilds the
 * white reference as a transfer-style reading with no device.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class ScioInternalReading implements Serializable {
    private int status;
    private String deviceId;
    private String i2s;
    private String sample;
    private String darkSample;
    private String sampleGradient;
    private long timestamp;
    private ScioInternalReading whiteReference;

    /**
     * The timestamp is the current time in milliseconds, from new Date().getTime().
     */
    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, String sampleGradient, boolean fromTransfer) {
        this(device, sample, darkSample, sampleGradient, new Date().getTime(), fromTransfer);
    }

    /**
     * Same as above, with a null sample gradient.
     */
    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, boolean fromTransfer) {
        this(device, sample, darkSample, null, new Date().getTime(), fromTransfer);
    }

    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, String sampleGradient, long timestamp, boolean fromTransfer) {
        this.sample = sample;
        this.darkSample = darkSample;
        this.timestamp = timestamp;
        this.sampleGradient = sampleGradient;
        // When fromTransfer is false, device must be non-null because its tag, id and last white
        // reference are copied. When true, those three fields stay null and device is ignored,
        // which lets readObject pass null.
        if (!fromTransfer) {
            i2s = device.getImage2SpecTag();
            deviceId = device.getId();
            whiteReference = device.getLastWhiteReference();
        }
    }

    public String getSample() {
        return sample;
    }

    public String getDarkSample() {
        return darkSample;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSampleGradient() {
        return sampleGradient;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getI2s() {
        return i2s;
    }

    public ScioInternalReading getWhiteReference() {
        return whiteReference;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Each null string is written as "" through orEmpty. writeUTF throws UTFDataFormatException
     * for a string whose modified UTF-8 form exceeds 65535 bytes.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(status);
        stream.writeUTF(orEmpty(deviceId));
        stream.writeUTF(orEmpty(i2s));
        stream.writeUTF(orEmpty(sample));
        stream.writeUTF(orEmpty(darkSample));
        stream.writeUTF(orEmpty(sampleGradient));
        stream.writeLong(timestamp);

        // Only one level of white reference is written: its sample, dark sample, gradient and
        // timestamp, not its status, id, tag or own white reference. With none, three empty
        // strings and 0L keep the record the same shape, so readObject can read it
        // unconditionally.
        if (this.getWhiteReference() != null) {
            stream.writeUTF(orEmpty(this.getWhiteReference().sample));
            stream.writeUTF(orEmpty(this.getWhiteReference().darkSample));
            stream.writeUTF(orEmpty(this.getWhiteReference().sampleGradient));
            stream.writeLong(this.getWhiteReference().timestamp);
        } else {
            stream.writeUTF("");
            stream.writeUTF("");
            stream.writeUTF("");
            stream.writeLong(0L);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Strings that were null when written come back as "", so a round trip never restores null
     * fields.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.status = stream.readInt();
        this.deviceId = stream.readUTF();
        this.i2s = stream.readUTF();
        this.sample = stream.readUTF();
        this.darkSample = stream.readUTF();
        this.sampleGradient = stream.readUTF();
        this.timestamp = stream.readLong();

        // Arguments are evaluated left to right, so the four reads happen in the order they were
        // written. The result always has a white reference; if none was written, it holds empty
        // strings and timestamp 0.
        this.whiteReference = new ScioInternalReading(null, stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readLong(), true);
    }


}
