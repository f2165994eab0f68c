/*
 * A TextView that shows a battery icon to the right of optional percentage text. updateView sets
 * the level and the charging flag from a ScioInternalBattery. updateIcon turns the level into
 * visibility, a one-time fade-in and one of five icons. The view starts hidden because the level
 * begins as LEVEL_UNKNOWN.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.common.R;

public class BatteryLevelView extends TextView {
	public static final int LEVEL_UNKNOWN = -1;
    private int level = LEVEL_UNKNOWN;
	private boolean charging = false;
    /**
     * Tracks whether the view is shown, so the fade-in runs only on a change from hidden to shown.
     */
    private boolean isShowing = false;

	public BatteryLevelView(Context context) {
		super(context);
		init();
	}

	public BatteryLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BatteryLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		updateIcon();
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void updateView(int maxAspectId, ScioInternalBattery battery) {
		// A null battery or a negative maxAspectId hides the view and leaves level as it was.
		if (battery == null || maxAspectId < 0) {
            isShowing = false;
			this.setVisibility(View.GONE);
			return;
		}

		this.charging = battery.getChargingStatus() == ScioInternalBattery.ChargingStatus.CHARGING;

		// Below 149 the voltage is bucketed: negative is unknown, under 3.7 gives 1, up to 3.9
		// gives 50 and above that gives 100; for example 3.8 V gives 50 and the battery_2 icon.
		if (maxAspectId < 149) { // Without electronic chip
			if (battery.getVoltage() < 0)
				this.level = LEVEL_UNKNOWN;
			else if (battery.getVoltage() < 3.7f)
				this.level = 1;
			else if (battery.getVoltage() <= 3.9f)
				this.level = 50;
			else
				this.level = 100;

			// A single space keeps the text non-empty while no percentage is shown.
			setText(" ");
			updateIcon();
		} else {
			// From 149 up the reported percentage is used as is; -1 shows no number and hides the
			// view.
			this.level = battery.getChargePercent();
			
			if(this.level == LEVEL_UNKNOWN) {
				setText(" ");
			} else {
				setText(this.level + "%");
			}
			
			updateIcon();
		}
	}

    private void updateIcon() {
        if (this.level == LEVEL_UNKNOWN) {
            this.setVisibility(View.GONE);
            isShowing = false;
            return;
        }

        if (!isShowing) {
            isShowing = true;
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(250);
            startAnimation(animation);
        }

        this.setVisibility(View.VISIBLE);

        int iconId = 0;
        // Buckets are 0 to 15, 16 to 40, 41 to 60, 61 to 80 and above 80, each with a charging
        // variant; negative levels other than -1 fall into the first bucket.
        if (this.level <= 15)
            iconId = charging ? R.drawable.battery_0_charging : R.drawable.battery_0;
        else if (this.level <= 40)
            iconId = charging ? R.drawable.battery_1_charging : R.drawable.battery_1;
        else if (this.level <= 60)
            iconId = charging ? R.drawable.battery_2_charging : R.drawable.battery_2;
        else if (this.level <= 80)
            iconId = charging ? R.drawable.battery_3_charging : R.drawable.battery_3;
        else
            iconId = charging ? R.drawable.battery_4_charging : R.drawable.battery_4;

        setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
    }
}
