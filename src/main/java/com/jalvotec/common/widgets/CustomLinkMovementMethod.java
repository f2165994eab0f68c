/*
 * A LinkMovementMethod that, when the finger lifts, finds the URLSpan under the touch and hands
 * its URL to the subclass's onLinkClick instead of opening it.
 */
package com.jalvotec.common.widgets;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class CustomLinkMovementMethod extends LinkMovementMethod {

	public abstract void onLinkClick(String uri);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();

        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Touch coordinates are moved into the text layout's space by removing padding and adding
        // scroll, so the line and character offset match what was tapped.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

        if (link.length != 0) {
            onLinkClick(link[0].getURL());
        }

        // The lift is consumed even when no link was hit, and the base class never sees it.
        return true;
    }
}
