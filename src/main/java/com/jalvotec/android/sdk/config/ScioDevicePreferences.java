/*
 * Persists Scio device identity, last temperatures, calibration thresholds, white reference data,
 * scan counts and battery read time in one Android SharedPreferences file, through one object per
 * file. Values that belong to a particular sensor are stored under keys prefixed with the
 * separator and the stored aptina id, so storeAptinaId decides which set later per-device calls
 * read and write. A single ReentrantLock guards most accessors; locked methods call getAptinaId
 * (which locks again) while already holding it, which only works because the lock is reentrant.
 * When the stored device address changes, every unprefixed key except the version is wiped, while
 * the per-sensor keys stay.
 */
package com.jalvotec.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.DeviceConfigModel;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScioDevicePreferences {

    /**
     * Default preferences file name used by the single-argument constructor.
     */
    private static final String FILE_NAME = "ScioDevicePrefs";

    /**
     * Underlying preferences store; each edit() call opens a new editor over it.
     */
    private final SharedPreferences sp;
    /**
     * Per-instance lock, so it orders only calls made through this object, not through getSp() or
     * another instance opened on the same file.
     */
    private final Lock preferencesLock;

    /**
     * Writes made through the returned object bypass preferencesLock and the aptina id key
     * prefixing.
     */
    public SharedPreferences getSp() {
        return sp;
    }

    public ScioDevicePreferences(Context context) {
        this(context, FILE_NAME);
    }

    public ScioDevicePreferences(Context context, String fileName) {
        // Uses the application context, so the store does not hold onto an Activity passed in;
        // MODE_PRIVATE keeps the file to this app.
        sp = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        preferencesLock = new ReentrantLock();
        // Runs last so that migrate receives an instance whose store and lock are already set.
        PreferencesMigration.migrate(this);
    }


    /**
     * Each call returns a fresh editor, so chained puts on one editor land in one commit while
     * separate edit() calls commit one by one.
     */
    private SharedPreferences.Editor edit() {
        return sp.edit();
    }

    public void increaseNumberOfScans() {
        preferencesLock.lock();
        try {
            // Read and increment run under the lock so two calls on this instance cannot both read
            // the same count; a missing key counts as 0, so the first call stores 1.
            edit().putInt(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION), 1 + sp.getInt(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION), 0)).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeLastTemperature(TemperatureResponseCommandHandler.DeviceTemperature temp) {
        preferencesLock.lock();
        try {
            // Three separate commits; readers on this instance cannot see a partial set because
            // getLastTemperature takes the same lock.
            edit().putFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_APINA), temp.getAptinaTemperature()).commit();
            edit().putFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_CHIP), temp.getChipTemperature()).commit();
            edit().putFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_OBJECT), temp.getObjectTemperature()).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        preferencesLock.lock();
        try {
            // Each temperature defaults to 0 when it was never stored for the current aptina id.
            float apinaTemp = sp.getFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_APINA), 0);
            float chipTemp = sp.getFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_CHIP), 0);
            float objectTemp = sp.getFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_OBJECT), 0);
            return new TemperatureResponseCommandHandler.DeviceTemperature(apinaTemp, chipTemp, objectTemp);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeI2S(String i2s) {
        preferencesLock.lock();
        try {
            // Stored under an unprefixed key, so it survives aptina id changes but is removed by
            // clearGeneralKeys.
            edit().putString(Keys.PREF_I2S, i2s).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getI2S() {
        preferencesLock.lock();
        try {
            return sp.getString(Keys.PREF_I2S, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeAptinaId(String aptinaId) {
        preferencesLock.lock();
        try {
            // This value selects the prefix for every per-sensor key afterwards; until it is set,
            // per-sensor data goes to bare keys.
            edit().putString(Keys.PREF_APTINA_ID, aptinaId).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getAptinaId() {
        preferencesLock.lock();
        try {
            return sp.getString(Keys.PREF_APTINA_ID, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeDspId(String dspId) {
        preferencesLock.lock();
        try {
            edit().putString(Keys.PREF_DSP_ID, dspId).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getDspId() {
        preferencesLock.lock();
        try {
            return sp.getString(Keys.PREF_DSP_ID, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeBleId(String BleId) {
        preferencesLock.lock();
        try {
            edit().putString(Keys.PREF_BLE_ID, BleId).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getDeviceBleId() {
        preferencesLock.lock();
        try {
            return sp.getString(Keys.PREF_BLE_ID, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * Unprefixed, so one firmware version is kept per file rather than per aptina id.
     */
    public void storeFirmwareVersion(int firmwareVersion) {
        preferencesLock.lock();
        try {
            edit().putInt(Keys.PREF_FIRMWARE_VERSION, firmwareVersion).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    public int getFirmwareVersion() {
        preferencesLock.lock();
        try {
            return sp.getInt(Keys.PREF_FIRMWARE_VERSION, 0);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void storeCalibrationThresholds(CalibrationThresholds calibrationThresholds) {
        preferencesLock.lock();
        try {
            // A null argument removes all threshold keys and the scan counter in a single commit,
            // after which getCalibrationThresholds returns zeros.
            if (calibrationThresholds == null) {
                edit().remove(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS))
                        .remove(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS))
                        .remove(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS))
                        .remove(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS))
                        .remove(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE))
                        .remove(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION))
                        .commit();
            } else {
                edit().putInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS), calibrationThresholds.getScans()).commit();
                edit().putInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS), calibrationThresholds.getBatch()).commit();
                // The model's time is multiplied by 60 * 1000 before storing, e.g. 5 becomes
                // 300000; this int product overflows once getTime exceeds about 35791.
                edit().putInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS), calibrationThresholds.getTime() * 60 * 1000).commit();
                edit().putFloat(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS), calibrationThresholds.getTemperature()).commit();
                // Records when thresholds were last written, in milliseconds since the epoch, from
                // the device clock.
                edit().putLong(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE), System.currentTimeMillis()).commit();
                // Removing the counter restarts the scan count, since
                // getNumberOfScansSinceLastCalibration then falls back to 0.
                edit().remove(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION)).commit();
            }
        } finally {
            preferencesLock.unlock();
        }
    }

    public CalibrationThresholds getCalibrationThresholds() {

        preferencesLock.lock();
        CalibrationThresholds calibrationThresholds;

        try {
            calibrationThresholds = new CalibrationThresholds();
            calibrationThresholds.setScans(sp.getInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS), 0));
            calibrationThresholds.setBatch(sp.getInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS), 0));
            // Reads back the already multiplied value as is, so a threshold stored with time 5 is
            // returned here with time 300000.
            calibrationThresholds.setTime(sp.getInt(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS), 0));
            calibrationThresholds.setTemperature(sp.getFloat(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS), 0));
            // Update time is 0 when thresholds were never stored or were cleared.
            calibrationThresholds.setUpdateTime(sp.getLong(getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE), 0));
        } finally {
            preferencesLock.unlock();
        }
        return calibrationThresholds;
    }

    public void storeCalibrationData(ScioCalibrationReading data) {
        preferencesLock.lock();
        try {
            // A reading missing from an otherwise present object is treated the same as no
            // calibration at all.
            if (data == null || data.getReading() == null) {
                edit()
                        .remove(getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE))
                        .remove(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE))
                        .remove(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT))
                        .remove(getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE))
                        .remove(getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP))
                        .remove(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION))
                        .commit();
                //if white reference is null then set threshold to be empty
                storeCalibrationThresholds(null);
            } else {
                //if white reference isn't null then set all values
                edit()
                        .putFloat(getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE), data.getAverageTemperature())
                        .putString(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE), data.getReading().getSample())
                        .putString(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT), data.getReading().getSampleGradient())
                        .putString(getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE), data.getReading().getDarkSample())
                        .putLong(getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP), data.getTimestamp())
                        .putInt(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION), 0)
                        .commit();

            }
        } finally {
            preferencesLock.unlock();
        }
    }

    public float getWhiteReferenceTemperature() {
        preferencesLock.lock();
        try {
            return sp.getFloat(getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE), 0);
        } finally {
            preferencesLock.unlock();
        }
    }

    public int getNumberOfScansSinceLastCalibration() {
        preferencesLock.lock();
        try {
            return sp.getInt(getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION), 0);
        } finally {
            preferencesLock.unlock();
        }
    }

    public long getWhiteReferenceTimestamp() {
        preferencesLock.lock();
        try {
            // Defaults to -1 rather than 0, so a caller can tell that no white reference timestamp
            // was ever stored.
            return sp.getLong(getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP), -1);
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getWhiteReferenceSample() {
        preferencesLock.lock();
        try {
            return sp.getString(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE), null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getWhiteReferenceSampleGradient() {
        preferencesLock.lock();
        try {
            return sp.getString(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT), null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public String getWhiteReferenceDarkSample() {
        preferencesLock.lock();
        try {
            return sp.getString(getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE), null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void handleScioAddressChanged(String sourceId) {
        preferencesLock.lock();
        try {
            // The first recorded address (no stored value) never triggers a wipe; only a different
            // non-null address does.
            String original = sp.getString(Keys.PREF_SCIO_ADDRESS, null);
            if (original != null && !original.equals(sourceId)) {
                // Also removes the aptina id, so per-sensor keys resolve to unprefixed names until
                // storeAptinaId is called again for the new device.
                clearGeneralKeys();
            }
            // Written after the wipe, so the new address is not deleted along with the other
            // general keys.
            edit().putString(Keys.PREF_SCIO_ADDRESS, sourceId).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * Called only with preferencesLock held; it does not lock itself.
     */
    private void clearGeneralKeys() {
        List<String> ignored = new ArrayList<>();
        ignored.add(Keys.PREF_VERSION);

        Map<String, ?> map = getSp().getAll();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            // keys scoped to a specific aptina id are kept
            if (e.getKey().startsWith(Keys.SCIO_SEPARATOR + ".")) {
                continue;
            }

            if (ignored.contains(e.getKey())) {
                continue;
            }

            // Removes and commits one key per loop pass rather than in a single commit.
            edit().remove(e.getKey()).commit();
        }
    }

    public long getLastBatteryRead() {
        preferencesLock.lock();
        try {
            return sp.getLong(getKeyPerAptinaId(Keys.PREF_LAST_BATTERY_READ), 0);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void setLastBatteryRead(long lastBatteryRead) {
        preferencesLock.lock();
        try {
            edit().putLong(getKeyPerAptinaId(Keys.PREF_LAST_BATTERY_READ), lastBatteryRead).commit();
        } finally {
            preferencesLock.unlock();
        }
    }

    //-----------------------------------------------
    //---------------versioning the data-------------
    public ScioDevicePreferences setVersion(int version) {
        // Not guarded by the lock; it returns this so calls can be chained.
        edit().putInt(Keys.PREF_VERSION, version).commit();
        return this;
    }

    public int getVersion() {
        // A file without a version key reads as version 1.
        return sp.getInt(Keys.PREF_VERSION, 1);
    }
    //-----------------------------------------------
    //-----------------------------------------------

    private String getKeyPerAptinaId(String key) {
        // getAptinaId locks again; calls from locked methods rely on the lock being reentrant.
        String aptinaId = getAptinaId();
        if (aptinaId == null) return key;
        // With aptina id "A1" and key "WhiteReferenceSample" this gives
        // "***.A1.WhiteReferenceSample".
        key = Keys.SCIO_SEPARATOR + "." + aptinaId + "." + key;
        return key;
    }

    /**
     * Copies every stored entry with its full key, prefixes included, sorted into five maps by
     * runtime type; values of any other type are not copied.
     */
    public DeviceConfigModel getAllData() {
        DeviceConfigModel preferences = new DeviceConfigModel();
        Map<String, ?> map = sp.getAll();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (e.getValue() instanceof String) {
                preferences.getStringVals().put(e.getKey(), e.getValue().toString());
            } else if (e.getValue() instanceof Boolean) {
                preferences.getBooleanVals().put(e.getKey(), Boolean.valueOf(e.getValue().toString()));
            } else if (e.getValue() instanceof Float) {
                preferences.getFloatVals().put(e.getKey(), Float.valueOf(e.getValue().toString()));
            } else if (e.getValue() instanceof Long) {
                preferences.getLongVals().put(e.getKey(), Long.valueOf(e.getValue().toString()));
            } else if (e.getValue() instanceof Integer) {
                preferences.getIntVals().put(e.getKey(), Integer.valueOf(e.getValue().toString()));
            }
        }
        return preferences;
    }

    /**
     * Writes all entries through one editor and one commit without clearing first, so keys absent
     * from the model keep their current values; no lock is taken.
     */
    public void setAllData(DeviceConfigModel devPreferences) {
        if (devPreferences == null) return;
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, String> e : devPreferences.getStringVals().entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Integer> e : devPreferences.getIntVals().entrySet()) {
            editor.putInt(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Long> e : devPreferences.getLongVals().entrySet()) {
            editor.putLong(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Boolean> e : devPreferences.getBooleanVals().entrySet()) {
            editor.putBoolean(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Float> e : devPreferences.getFloatVals().entrySet()) {
            editor.putFloat(e.getKey(), e.getValue());
        }
        editor.commit();
    }

    /**
     * A null argument removes the key instead of storing null, so getScioFileVersions then returns
     * null.
     */
    public ScioDevicePreferences setScioFileVersions(String versions) {
        if (versions == null)
            edit().remove(Keys.PREF_FIRMWARE_FILES).commit();
        else
            edit().putString(Keys.PREF_FIRMWARE_FILES, versions).commit();

        return this;
    }

    public String getScioFileVersions() {
        return sp.getString(Keys.PREF_FIRMWARE_FILES, null);
    }

    /**
     * Key names for the store; the private ones are reachable only from the enclosing class, which
     * prefixes them through getKeyPerAptinaId.
     */
    public final class Keys {

        /**
         * Leading marker of per-sensor keys; clearGeneralKeys keeps any key that starts with it
         * followed by a dot.
         */
        public static final String SCIO_SEPARATOR = "***";

        public static final String PREF_I2S = "ScioI2S";
        public static final String PREF_APTINA_ID = "ScioAptinaId";
        public static final String PREF_DSP_ID = "ScioDspId";
        public static final String PREF_FIRMWARE_VERSION = "ScioFirmwareVersion";
        public static final String PREF_BLE_ID = "ScioBleId";
        public static final String PREF_FIRMWARE_FILES = "ScioFirmwareFiles";
        /**
         * Holds the last device address seen by handleScioAddressChanged, compared on each call to
         * decide whether to wipe general keys.
         */
        public static final String PREF_SCIO_ADDRESS = "scio_address";

        //last measured temperatures
        private final static String PREF_LAST_TEMPERATURE_APINA = "LastTemperatureAptina";
        private final static String PREF_LAST_TEMPERATURE_CHIP = "LastTemperatureChip";
        private final static String PREF_LAST_TEMPERATURE_OBJECT = "LastTemperatureObject";

        //for threshold
        private final static String PREF_CALIBRATION_THRESHOLDS_MAX_SCANS = "CalibrationScans";
        private final static String PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS = "CalibrationBatchScans";
        private final static String PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE = "Calibration.Update";
        private final static String PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS = "CalibrationTime";
        private final static String PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS = "CalibrationTemp";
        private final static String PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION = "NumberOfScans";

        //for calibration data
        private final static String PREF_WR_TEMPERATURE = "WhiteReferenceTemperature";
        private final static String PREF_WR_SAMPLE = "WhiteReferenceSample";
        private final static String PREF_WR_SAMPLE_GRADIENT = "WhiteReferenceSampleGradient";
        private final static String PREF_WR_DARK_SAMPLE = "WhiteReferenceDarkSample";
        private final static String PREF_WR_TIMESTAMP = "WhiteReferenceTimestamp";

        private static final String PREF_LAST_BATTERY_READ = "last.battery.read";

        /**
         * The one unprefixed key clearGeneralKeys keeps, so the stored version survives an address
         * change.
         */
        public static final String PREF_VERSION = "prefs.version";
    }

}
