/*
 * A TextView that changes its text with a cross-fade: setText fades the view out, swaps the text
 * when the fade ends and fades it back in. Both fades take 500 ms unless set otherwise.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class FadingTextView extends TextView {

    /**
     * Shared animation objects, reused by every setText call and by the duration setters.
     */
    final Animation in = new AlphaAnimation(0.0f, 1.0f);
    final Animation out = new AlphaAnimation(1.0f, 0.0f);

    public FadingTextView(Context context) {
        super(context);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        in.setDuration(500);
        out.setDuration(500);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // out is still null when setText is called during super construction
        if(out == null){
            super.setText(text, type);
            return;
        }
        // Each call replaces the listener on the shared out animation, so the text applied when
        // the fade ends is the one from the latest call; until then getText still returns the old
        // text.
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // super.setText is used so this listener does not start another fade.
                FadingTextView.super.setText(text, type);
                startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(out);
    }

    public void setInDuration(long duration) {
        in.setDuration(duration);
    }

    public void setOutDuration(long duration) {
        out.setDuration(duration);
    }

    public void setDuration(long duration) {
        in.setDuration(duration);
        out.setDuration(duration);
    }
}
