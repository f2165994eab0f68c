/*
 * Stores an upgrade flag, a supported flag, a promotion text and a last-released string. Both
 * flags start false, so a status whose setters were never called reads as no upgrade needed and
 * not supported.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class VersionStatusModel extends BaseModel {
    private boolean isNeedToUpgrade;
    private boolean isSupported;
    private String upgradePromotion;
    private String lastReleased;

    public boolean isNeedToUpgrade() {
        return isNeedToUpgrade;
    }

    /**
     * The setter names drop the "is" prefix that the field and getter use.
     */
    public void setNeedToUpgrade(boolean isNeedToUpgrade) {
        this.isNeedToUpgrade = isNeedToUpgrade;
    }

    public boolean isSupported() {
        return isSupported;
    }

    public void setSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public String getUpgradePromotion() {
        return upgradePromotion;
    }

    public void setUpgradePromotion(String upgradePromotion) {
        this.upgradePromotion = upgradePromotion;
    }

    public String getLastReleased() {
        return lastReleased;
    }

    public void setLastReleased(String lastReleased) {
        this.lastReleased = lastReleased;
    }
}
