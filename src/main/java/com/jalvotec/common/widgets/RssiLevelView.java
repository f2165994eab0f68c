/*
 * Shows one of five signal-strength drawables to the right of empty text, picked from the last
 * RSSI level given to setLevel. Visibility is tracked in two places. myVisiblity keeps what the
 * caller asked for, while updateIcon calls super.setVisibility directly, so it can hide the view
 * for an unknown level without overwriting that request. The icon is refreshed only while the
 * requested visibility is VISIBLE.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.R;

/**
 * Shows a signal strength icon for the given RSSI level.
 */
public class RssiLevelView extends TextView{


    /**
     * Sentinel level that hides the view. It is also the starting level, so the view stays GONE
     * until setLevel receives a real value.
     */
    public static final int LEVEL_UNKNOWN = -1000;
    private int level = LEVEL_UNKNOWN;
    /**
     * Caller-requested visibility. It starts at 0, which equals View.VISIBLE.
     */
    private int myVisiblity;

    //----------------------------------------------------------------------------------------------
    //region CONSTRUCTOR
    //----------------------------------------------------------------------------------------------

    public RssiLevelView(Context context) {
        super(context);
        init();
    }

    public RssiLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RssiLevelView(Context context, AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setText("");
        updateIcon();
        setGravity(Gravity.CENTER_VERTICAL);
    }


    //----------------------------------------------------------------------------------------------
    //region PUBLIC
    //----------------------------------------------------------------------------------------------

    public void setLevel(int level) {
        this.level = level;
        updateIcon();
    }

    //----------------------------------------------------------------------------------------------
    //region PRIVATE
    //----------------------------------------------------------------------------------------------

    private void updateIcon() {

        // While the caller has hidden the view, new levels are stored but not drawn; the next
        // setVisibility(VISIBLE) applies them.
        if (myVisiblity != View.VISIBLE) {
            return;
        }

        if (level == LEVEL_UNKNOWN) {
           super.setVisibility(View.GONE);
            return;
        } else {
            super.setVisibility(View.VISIBLE);
        }

        int rssiResourceId = R.drawable.settings_connection0;
        // Example: level -65 fails > -60 but passes > -70, giving settings_connection3. Levels of
        // -100 and below keep settings_connection0.
        if (level > -60) {
            rssiResourceId = R.drawable.settings_connection4;
        } else if (level > -70) {
            rssiResourceId = R.drawable.settings_connection3;
        } else if (level > -80) {
            rssiResourceId = R.drawable.settings_connection2;
        } else if (level > -100) {
            rssiResourceId = R.drawable.settings_connection1;
        }


        setCompoundDrawablesWithIntrinsicBounds(0, 0, rssiResourceId, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        myVisiblity = visibility;
        super.setVisibility(visibility);
        updateIcon();

    }

}
