/*
 * An AutoCompleteTextView that reports Back key events to a registered listener from onKeyPreIme,
 * which receives keys before the input method does.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

public class AutoCompleteBackSensitiveTextView extends AutoCompleteTextView {

    public interface OnBackClosedKeyboardListener {
        void onBackClosedKeyboard();
    }

    private OnBackClosedKeyboardListener listener;

    public void setListener(OnBackClosedKeyboardListener listener) {
        this.listener = listener;
    }

    public AutoCompleteBackSensitiveTextView(Context context) {
        super(context);
    }

    public AutoCompleteBackSensitiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteBackSensitiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The action is not checked, so one press reports twice, once for the down event and once
        // for the up; the event then goes on to super unconsumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onBackClosedKeyboard();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
