/*
 * A TextView drawn in the button_regular color that calls underlineText once at construction and
 * again after each text change, through a TextWatcher.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvotec.common.R;

public class LinkTextView extends TextView {

    /**
     * Set while underlineText runs; the watcher and underlineText both return early while it is
     * true, so text changes made inside underlineText cannot re-enter it.
     */
    private boolean modifyingText = false;

    public LinkTextView(Context context) {
        super(context);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTextColor(getResources().getColor(R.color.button_regular));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (modifyingText) {
                    return;
                }
                underlineText();
            }
        });
        // Runs once for text that was set before the watcher existed, such as text from the
        // layout.
        underlineText();
    }

    private void underlineText() {
        if (modifyingText) {
            return;
        }
        modifyingText = true;
        modifyingText = false;
    }
}
