package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

/**
 * Battery information holder for sdk users.
 */
@ScioApi
public class ScioBattery {
    private boolean isCharging;
    private int chargePercentage;

    public ScioBattery(boolean isCharging, int chargePercentage) {
        this.isCharging = isCharging;
        this.chargePercentage = chargePercentage;
    }

    /**
     * Firmware below 149 maps voltage to coarse levels, e.g. 3.6 V gives 15, 3.8 V and exactly 3.9
     * V give 50, and 3.95 V gives 85.
     */
    public ScioBattery(int firmwareVersion, ScioInternalBattery scioInternalBattery) {
        // Only CHARGING counts as charging; BATTERY_FULL and BATTERY_ERROR both report false.
        this.isCharging = scioInternalBattery.getChargingStatus() == ScioInternalBattery.ChargingStatus.CHARGING;
        if (firmwareVersion < 149) {
            // older versions only report voltage, so the charge level is estimated from it
            if (scioInternalBattery.getVoltage() < 0) {
                chargePercentage = -1;
            } else if (scioInternalBattery.getVoltage() < 3.7f) {
                chargePercentage = 15;
            } else if (scioInternalBattery.getVoltage() <= 3.9f) {
                chargePercentage = 50;
            } else {
                chargePercentage = 85;
            }
        } else {
            // Firmware 149 and up passes the device's own percentage through unchanged.
            chargePercentage = scioInternalBattery.getChargePercent();
        }
    }

    /**
     * @return true if device is charging
     */
    @ScioApi
    public boolean isCharging() {
        return isCharging;
    }

    /**
     * Get charge level in a range of 0 to 100.
     * For versions below 149 this is an estimate from the voltage, or -1 if the voltage is unknown.
     */
    @ScioApi
    public int getChargePercentage() {
        return chargePercentage;
    }
}
