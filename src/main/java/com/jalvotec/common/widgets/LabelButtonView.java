/*
 * A Button with small, equal padding whose text color shows a text-only enabled state, blue when
 * on and grey when off.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.R;

public class LabelButtonView extends Button {
    private boolean enabledTextOnly = true;
	private int color_2;

    public LabelButtonView(Context context) {
		super(context);
		init(null, 0);
	}

	public LabelButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LabelButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// The value 5 is converted with ViewUtils.toDp before it is used as padding on all sides.
		int paddingLeft = ViewUtils.toDp(getContext(), 5);
		int paddingBottom = ViewUtils.toDp(getContext(), 5);

		setPadding(paddingLeft, paddingBottom, paddingLeft, paddingBottom);
        // The flag starts true, but no color is set here, so the color comes from the style until
        // setEnabledOnlyOnText is called.
        enabledTextOnly = true;
	}

	public void setEnabledOnlyOnText(boolean enabled) {
        this.enabledTextOnly = enabled;
        // Only the text color and the flag change; setEnabled is not called, so clicks are still
        // delivered either way.
        if (enabled) {
            setTextColor(getResources().getColor(R.color.blue));
        } else {
            setTextColor(getResources().getColor(R.color.grey_disabled));
        }
	}

	public boolean getEnabledOnlyOnText() {
		return enabledTextOnly;
	}
}
