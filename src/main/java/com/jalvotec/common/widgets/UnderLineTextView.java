/*
 * A TextView that, on construction, recolors its text with the onboarding_link color and
 * underlines all of the text it holds at that point.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvotec.common.R;

public class UnderLineTextView extends TextView {


    public UnderLineTextView(Context context) {
        super(context);
        init();
    }

    public UnderLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnderLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextColor(getResources().getColor(R.color.onboarding_link));
        underlineText();
    }

    private void underlineText() {
        // Only text present at construction, such as text set in XML, is underlined; a later
        // setText replaces the span.
        SpannableString spanString = new SpannableString(this.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        this.setText(spanString);
    }
}
