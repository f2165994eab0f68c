/*
 * A LinearLayout that fills itself with the view_no_scio layout in every constructor, so it works
 * as a ready-made panel from XML or code.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalvotec.common.R;

public class NoScioView extends LinearLayout {


    public NoScioView(Context context) {
        super(context);
        init();
    }

    public NoScioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoScioView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_no_scio, this);
    }

}
