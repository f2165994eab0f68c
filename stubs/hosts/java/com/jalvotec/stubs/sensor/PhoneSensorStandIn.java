/*
 * Stands in for the SCiO sensor service of a phone with the sensor built in: the system service
 * "SCiO_service" (interface android.hardware.ISCiO, see there) that ScioPhoneInternalDevice, and
 * through it ScioSensor, reach by reflection through android.os.ServiceManager. install() registers
 * it with Robolectric's service manager.
 * <p>
 * What is in front of the sensor is set by the run: a reflectance per wavelength (740-1070 nm),
 * a white reference (1.0) unless told otherwise. Every takeSample is computed from it, in the form
 * the cloud reads raw readings (a 4-byte little-endian status word, then one little-endian
 * unsigned 16-bit count per pixel, the pixels spread evenly over 740-1070 nm):
 * diff (type 1) is the dark reading, the lamp off; nir (type 2) the lit reading, dark plus the
 * lamp's light as reflected by the target; adspec (type 3) the lit reading's change from each
 * pixel to the next, offset by 32768.
 */
package com.jalvotec.stubs.sensor;

import android.hardware.ISCiO;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.function.DoubleUnaryOperator;

public final class PhoneSensorStandIn extends ISCiO.Stub {

    public static final String SERVICE_NAME = "SCiO_service";

    static final int PIXELS = 256;
    private static final double WL_START = 740;
    private static final double WL_END = 1070;
    /** Counts with the lamp off. */
    private static final int DARK = 1500;
    /** Counts the lamp adds at its brightest over a white reference. */
    private static final int LAMP = 40000;

    private final byte[] id = {0x50, 0x48, 0x4f, 0x4e, 0x45, 0x00, 0x00, 0x01};
    private final String i2sTag = "phone-i2s-1";
    private volatile DoubleUnaryOperator target = nm -> 1.0;
    private volatile int samplesTaken;

    private PhoneSensorStandIn() {
    }

    /** Registers a new sensor service as the phone's "SCiO_service". */
    public static PhoneSensorStandIn install() {
        PhoneSensorStandIn sensor = new PhoneSensorStandIn();
        ShadowServiceManager.addBinderService(SERVICE_NAME, ISCiO.class, sensor);
        return sensor;
    }

    /** Puts a target in front of the sensor: its reflectance (0..1) at each wavelength in nm. */
    public void place(DoubleUnaryOperator reflectanceAtNm) {
        target = reflectanceAtNm;
    }

    /** Puts the white reference in front of the sensor. */
    public void placeWhiteReference() {
        place(nm -> 1.0);
    }

    public int samplesTaken() {
        return samplesTaken;
    }

    @Override
    public int getID(byte[] buffer) {
        System.arraycopy(id, 0, buffer, 0, id.length);
        return id.length;
    }

    @Override
    public int getMessageSize(byte type) {
        return 4 + 2 * PIXELS;
    }

    @Override
    public void takeSample(byte[] diff, byte[] nir, byte[] adspec) {
        DoubleUnaryOperator reflectance = target;
        int previous = 0;
        for (int i = 0; i < PIXELS; i++) {
            double nm = WL_START + (WL_END - WL_START) * i / (PIXELS - 1);
            int lit = (int) Math.round(DARK + lamp(nm) * clamp(reflectance.applyAsDouble(nm)));
            put(diff, i, DARK);
            put(nir, i, lit);
            put(adspec, i, 32768 + (i == 0 ? 0 : lit - previous));
            previous = lit;
        }
        samplesTaken++;
    }

    @Override
    public String getI2STag() {
        return i2sTag;
    }

    /** The lamp's light over the range: brightest in the middle, a third of that at the ends. */
    private static double lamp(double nm) {
        double x = (nm - (WL_START + WL_END) / 2) / ((WL_END - WL_START) / 2);
        return LAMP * (1 - 2.0 / 3 * x * x);
    }

    private static double clamp(double r) {
        return Math.max(0, Math.min(1, r));
    }

    /** Pixel i of a reading, after its status word (0: all well). */
    private static void put(byte[] reading, int i, int count) {
        int at = 4 + 2 * i;
        reading[at] = (byte) count;
        reading[at + 1] = (byte) (count >>> 8);
    }
}
