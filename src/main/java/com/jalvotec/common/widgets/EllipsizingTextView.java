package com.jalvotec.common.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that cuts its text to its max lines, ending the last line with an ellipsis, and tells
 * its listeners whenever the text turns from whole to cut or back. The whole text is kept, so a
 * wider view or more lines show more of it again.
 */
public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "\u2026";

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    // No initializers on these: TextView's constructor already calls setText, and an initializer
    // would run after it and undo what setText recorded.
    private CharSequence fullText;
    private boolean isStale;
    private boolean programmaticChange;
    private boolean isEllipsized;
    private int fittedWidth;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.add(listener);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Marks the fit stale so the next measure cuts again for the new line count.
        isStale = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // fitText's own setText must not overwrite fullText with the cut text, or the lost part
        // could never come back.
        if (!programmaticChange) {
            fullText = text;
            isStale = true;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width left for text counts, so padding and compound drawables are subtracted.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // An UNSPECIFIED width gives nothing to fit against, so the text stays as it is. Otherwise
        // the text is refitted only when it is stale or the width changed.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && (isStale || width != fittedWidth)) {
            fitText(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fitText(int width) {
        CharSequence workingText = fullText == null ? "" : fullText;
        int maxLines = getMaxLines();
        boolean ellipsized = false;
        // Without a positive line limit and width, the whole text is shown uncut and the view
        // counts as not ellipsized.
        if (maxLines > 0 && width > 0) {
            Layout layout = createWorkingLayout(workingText, width);
            if (layout.getLineCount() > maxLines) {
                // Keeps the text through the last allowed line. With maxLines 2, that is the end
                // of line index 1.
                workingText = workingText.subSequence(0, layout.getLineEnd(maxLines - 1));
                // Drop whole words from the end (single characters when no space is left) until
                // the text and the ellipsis fit.
                while (workingText.length() > 0
                        && createWorkingLayout(withEllipsis(workingText), width).getLineCount() > maxLines) {
                    // The cut excludes the space itself. If everything is dropped, the loop stops
                    // at empty and only the ellipsis is shown.
                    int lastSpace = TextUtils.lastIndexOf(workingText, ' ');
                    workingText = workingText.subSequence(0, lastSpace == -1 ? workingText.length() - 1 : lastSpace);
                }
                workingText = withEllipsis(workingText);
                ellipsized = true;
            }
        }
        if (!TextUtils.equals(workingText, getText())) {
            // The flag is cleared in finally; if it stayed set, every later setText would go
            // unrecorded.
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        fittedWidth = width;
        // Listeners hear only of changes. A first fit that needs no cut notifies no one, since
        // isEllipsized starts false.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private CharSequence withEllipsis(CharSequence text) {
        // A builder keeps the spans of the part that stays.
        return new SpannableStringBuilder(text).append(ELLIPSIS);
    }

    private Layout createWorkingLayout(CharSequence text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
