/*
 * A vertical LinearLayout for one menu row that can put a divider at its top and that pushes its
 * enabled state down to its descendants. init reads the topDivider attribute, which defaults to
 * true when absent, and adds the divider as the first child, so children declared in XML come
 * after it. setEnabled walks the subtree through LayoutTraverser and leaves the row itself and any
 * AdapterView untouched.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jalvotec.android.common.widget.LayoutTraverser;
import com.jalvotec.researcher.R;

public class MenuLineView extends LinearLayout {
	private boolean hasTopDivider = true;

	public MenuLineView(Context context) {
		super(context);
		init(null, 0);
	}

	public MenuLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public MenuLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.VERTICAL);

		final int[] myCustomAttrs = new int[] { R.attr.topDivider };
		TypedArray a = getContext().obtainStyledAttributes(attrs, myCustomAttrs, defStyle, 0);
		// The default of true is replaced only when the attribute is set; the false fallback is
		// never used because hasValue has already confirmed that a value exists.
		if (a.hasValue(0)) {
			hasTopDivider = a.getBoolean(0, false);
		}
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(getContext());

		if (hasTopDivider) {
			// Inflating with attachToRoot false still applies this layout's params to the divider,
			// and addView then attaches it.
			View topDivider = inflater.inflate(R.layout.popup_settings_divider, this, false);
			addView(topDivider);
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);

		LayoutTraverser.build(new LayoutTraverser.Processor() {
			@Override
			public void process(View view) {
				// Skipped because super.setEnabled has already set the row's own state.
				if (view == MenuLineView.this) {
					return;
				}

				if (view instanceof AdapterView) {
					return;
				}

				view.setEnabled(enabled);
			}
		}).traverse(this);
	}
}
