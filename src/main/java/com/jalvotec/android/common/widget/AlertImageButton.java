package com.jalvotec.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.jalvotec.android.R;
import com.jalvotec.android.common.utils.ViewUtils;

/**
 * A frame layout holding an image button, set up from the src, background
 * and visibility attributes
 */
public class AlertImageButton extends FrameLayout {
	
	/**
	 * The image button
	 */
	public ImageButton image;

	public AlertImageButton(Context context) {
		super(context);
		init(null, 0);
	}

	public AlertImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public AlertImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);	
	}
	
	/**
	 * Initiate the layout
	 * 
	 * @param attrs
	 * 		The attributes
	 * @param defStyle
	 * 		The style
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// The inflated layout has to contain R.id.image, or the image field stays null and the
		// next lines fail.
		inflate(getContext(), R.layout.view_alertimagebutton, this);
		setClickable(true);
		setFocusableInTouchMode(true);

		this.image = ViewUtils.viewById(this, R.id.image);
		// Load attributes
		final int[] attr = {
				android.R.attr.background,
				android.R.attr.visibility,
				android.R.attr.src
	    };
		
		TypedArray a = getContext()
				.obtainStyledAttributes(attrs, attr, defStyle, 0);

		if (a.hasValue(2)) {
			image.setImageDrawable(a.getDrawable(2));
		}
		
		if (a.hasValue(0)) {
			image.setBackground(a.getDrawable(0));
		}
		
		// A button with no visibility attribute is hidden, so it starts GONE unless visibility is
		// set in XML.
		if (!a.hasValue(1)) {
			setVisibility(View.GONE);
		}
		
		// The TypedArray must be recycled after the last read.
		a.recycle();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
	 */
    @Override
    public void setOnClickListener(OnClickListener listener) {
    	super.setOnClickListener(listener);
    }
}
