/*
 * Holds battery values as given and turns a status bit field into a ChargingStatus in the
 * constructor. ScioBattery reads the charging status, voltage and charge percent from it.
 */
package com.jalvotec.android.sdk.model;

public class ScioInternalBattery {

    private int chargePercent;
    private int healthPercent;
    private int healthStatus;
    private ChargingStatus chargingStatus = ChargingStatus.UNKNOWN;
    private float voltage;

    public ScioInternalBattery(int chargePercent, int healthPercent, int healthStatus, int readerStatus, float voltage) {
        this.chargePercent = chargePercent;
        this.healthPercent = healthPercent;
        this.healthStatus = healthStatus;
        this.voltage = voltage;
        // Only the two lowest bits of readerStatus are kept, so the switch sees 0 to 3. A 0 gives
        // NOT_CHARGING and 1 to 3 fall to CHARGING; for example, readerStatus 5 gives 5 & 3 = 1,
        // so CHARGING.
        switch(readerStatus & 3)
        {
            case 0:
                this.chargingStatus = ChargingStatus.NOT_CHARGING;
                break;
            case 4:
                this.chargingStatus = ChargingStatus.BATTERY_FULL;
                break;
            case 6:
                this.chargingStatus = ChargingStatus.BATTERY_ERROR;
                break;
            default:
                this.chargingStatus = ChargingStatus.CHARGING;
        }
    }

    public float getVoltage() {
        return voltage;
    }

    public int getChargePercent() {
        return chargePercent;
    }

    public int getHealthPercent() {
        return healthPercent;
    }

    public int getHealthStatus() {
        return healthStatus;
    }

    public ChargingStatus getChargingStatus() {
        return chargingStatus;
    }

    public enum ChargingStatus {
        UNKNOWN,
        NOT_CHARGING,
        BATTERY_FULL,
        BATTERY_ERROR,
        CHARGING
    }
}
