/*
 * An EditText that calls a listener on the Back key from onKeyPreIme, before the input method
 * handles it.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackSensitive extends EditText {

    public interface OnBackClosedKeyboardListener {
        void onBackClosedKeyboard();
    }

    private OnBackClosedKeyboardListener listener;

    public void setListener(OnBackClosedKeyboardListener listener) {
        this.listener = listener;
    }

    public EditTextBackSensitive(Context context) {
        super(context);
    }

    public EditTextBackSensitive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackSensitive(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and the up event of one press match, so the listener is called twice per
        // press; the event is then passed to super, not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onBackClosedKeyboard();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
