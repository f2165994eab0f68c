/*
 * Turns one substring of a TextView's text into a tappable, underlined and optionally recolored
 * link. Every setActionText overload ends up in the four-argument form. That form spans the first
 * match of the action text, installs LinkMovementMethod so taps reach the span, and replaces the
 * displayed text. The forms without wholeText use the view's current text as the whole text.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LinkableTextView extends TextView {

    public LinkableTextView(Context context) {
        super(context);
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses whatever text is already shown, so the text must be set before calling this.
     */
    public void setActionText(String actionText, View.OnClickListener onClickListener) {
        setActionText(getText().toString(), actionText, onClickListener);
    }

    public void setActionText(String actionText, int color, View.OnClickListener onClickListener) {
        setActionText(getText().toString(), actionText, color, onClickListener);
    }

    /**
     * Example: wholeText "Read the terms" with actionText "terms" gives index 9 and spans 9 to 14.
     * Only the first occurrence is linked, and when there is none the method returns before
     * touching the view.
     */
    public void setActionText(String wholeText, final String actionText, int color, final View.OnClickListener onClickListener) {
        SpannableString ss = new SpannableString(wholeText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (onClickListener != null) {
                    onClickListener.onClick(textView);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The base ClickableSpan applies the link color and an underline; the underline is
                // switched off here and drawn by the separate UnderlineSpan instead.
                ds.setUnderlineText(false);
            }
        };
        int actionTextIndex = wholeText.indexOf(actionText);
        if ( actionTextIndex  < 0) {
            return;
        }
        ss.setSpan(clickableSpan, actionTextIndex, actionTextIndex + actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        UnderlineSpan underlineSpan = new UnderlineSpan();
        ss.setSpan(underlineSpan, actionTextIndex, actionTextIndex + actionText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Integer.MIN_VALUE means no color was given, so the text keeps the link color set by the
        // clickable span.
        if (color != Integer.MIN_VALUE) {
            ForegroundColorSpan clickTextForeground_span = new ForegroundColorSpan(color);
            ss.setSpan(clickTextForeground_span, actionTextIndex, actionTextIndex + actionText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setMovementMethod(LinkMovementMethod.getInstance());
        setText(ss);
    }

    public void setActionText(String wholeText, final String actionText, final View.OnClickListener onClickListener) {
        setActionText(wholeText, actionText, Integer.MIN_VALUE, onClickListener);
    }
}
