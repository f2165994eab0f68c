/*
 * Holds a device address and firmware version, and derives how many response packets each request
 * produces. Only a spectrum request can span several packets, and any other request expects one.
 * setVersion and setDisableGradientSampling both recompute the spectrum count, so either call
 * order gives the same result once a version is known. Until then the count stays at its default
 * of 3.
 */
package com.jalvotec.android.scioconnection;

import com.jalvotec.android.scioconnection.protocol.CommandIDs;

public class DeviceInfo {
    /**
     * Shared instance with a null address and version 0, so its spectrum count stays 3 unless
     * setVersion is called on it.
     */
    public static final DeviceInfo DEFAULT = new DeviceInfo(null);

    private String address;
    /**
     * 0 means the version is unknown, and updateNumberOfCommands then leaves the count untouched.
     */
    private int version = 0;
    private int numberOfCommandsPerSpectrum = 3;


    private boolean isDisableGradientSampling = false;

    public DeviceInfo(String address) {
        this.address = address;

    }

    public void setDisableGradientSampling(boolean disableGradientSampling) {
        this.isDisableGradientSampling = disableGradientSampling;
        updateNumberOfCommands();
    }

    /**
     * The value is stored before the check, so setVersion(0) leaves version at 0, skips the
     * recount and throws.
     */
    public DeviceInfo setVersion(int version) {
        this.version = version;
        if (this.version == 0) {
            throw new RuntimeException("firmware version not set, need firmware version for this operation");
        }

        updateNumberOfCommands();
        return this;
    }

    /**
     * Versions below 136 give 2 packets; 153 and above give 2 only with gradient sampling
     * disabled; otherwise the value is 3. Clearing the flag later restores 3 for those versions.
     */
    private void updateNumberOfCommands() {
        // Guards the case where the gradient flag is set before any version, so the count stays at
        // 3. The flag still takes effect once setVersion runs.
        if ( version<=0 )
            return;

        if ( version < 136 ) {
            numberOfCommandsPerSpectrum = 2;
        } else if ( version>=153 && isDisableGradientSampling ) {
            numberOfCommandsPerSpectrum = 2;
        } else {
            numberOfCommandsPerSpectrum = 3;
        }
    }

    public int getVersion() {
        return version;
    }

    /**
     * For example, version 160 with gradient sampling disabled gives 2 for SAMPLE_SPECTRUM, while
     * READ_BATTERY_STATE gives 1.
     */
    public int getNumberOfResponseCommands(byte requestCommand) {
        switch (requestCommand){
            case CommandIDs.SAMPLE_SPECTRUM:
                return numberOfCommandsPerSpectrum;
        }
        return 1;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "address='" + address + '\'' +
                ", version=" + version +
                ", numberOfCommandsPerSpectrum=" + numberOfCommandsPerSpectrum +
                ", isDisableGradientSampling=" + isDisableGradientSampling +
                '}';
    }
}
