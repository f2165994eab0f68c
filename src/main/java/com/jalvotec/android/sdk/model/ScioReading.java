package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@ScioApi
public class ScioReading implements Serializable{
    private int status;
    private String deviceId;
    private String i2s;
    private String sample;
    private String darkSample;
    private String sampleGradient;
    private long timestamp;
    private ScioReading whiteReference;

    /**
     * Copies the values of an internal reading. Status is not copied and starts at 0.
     */
    public ScioReading(ScioInternalReading dataSource){
        this.sample = dataSource.getSample();
        this.darkSample = dataSource.getDarkSample();
        this.timestamp = dataSource.getTimestamp();
        this.sampleGradient = dataSource.getSampleGradient();
        // Device id and i2s are copied only when a white reference is present. The white reference
        // is converted the same way, and the recursion ends at a reading without one.
        if(dataSource.getWhiteReference()!=null){
            this.i2s = dataSource.getI2s();
            this.deviceId = dataSource.getDeviceId();
            this.whiteReference = new ScioReading(dataSource.getWhiteReference());
        }
    }

    /**
     * Get the current reflectance reading.
     * @return reflectance reading
     */
    public String getSample() {
        return sample;
    }

    /**
     * Get the current dark reading.
     * @return dark reading
     */
    public String getDarkSample() {
        return darkSample;
    }

    /**
     * Get the timestamp of the measurement
     * @return the timestamp as long
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the gradient of the scans
     * @return gradient string as text
     */
    public String getSampleGradient() {
        return sampleGradient;
    }

    /**
     * Get the device's ID
     * @return device's id as string
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the I2s
     * @return the i2s
     */
    public String getI2s() {
        return i2s;
    }

    /**
     * Get the white reference
     * @return white reference as ScioReading object
     */
    public ScioReading getWhiteReference() {
        return whiteReference;
    }

    /**
     * Get the status of the reading
     * @return status as integer
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Same layout as ScioInternalReading; field order here must match readObject exactly. The
     * white reference is written as its four value fields only.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(status);
        stream.writeUTF(orEmpty(deviceId));
        stream.writeUTF(orEmpty(i2s));
        stream.writeUTF(orEmpty(sample));
        stream.writeUTF(orEmpty(darkSample));
        stream.writeUTF(orEmpty(sampleGradient));
        stream.writeLong(timestamp);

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

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.status = stream.readInt();
        this.deviceId = stream.readUTF();
        this.i2s = stream.readUTF();
        this.sample = stream.readUTF();
        this.darkSample = stream.readUTF();
        this.sampleGradient = stream.readUTF();
        this.timestamp = stream.readLong();

        // The reads run left to right in write order. The white reference is built through
        // ScioInternalReading with no device and no reference of its own, so its device id and i2s
        // stay null.
        this.whiteReference = new ScioReading(new ScioInternalReading(null, stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readLong(), true));
    }


}
