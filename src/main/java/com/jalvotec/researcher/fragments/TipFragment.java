/*
 * Shows a tip made of a styled prefix from a string resource followed by text from the caller. The
 * tip is first clamped to four lines with an ellipsis. When the short view reports that it
 * ellipsized, the fragment fills a full-length view and wires a more link that switches to it and
 * a hide link that switches back. setText must run before onCreateView, which reads the text.
 * reset() returns an expanded tip to the collapsed state.
 */
package com.jalvotec.researcher.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.widgets.EllipsizingTextView;
import com.jalvotec.researcher.R;

public class TipFragment extends Fragment {
    /**
     * The prefix plus the text, set by setText and shown by both the short and the long view.
     */
    private SpannableString text;
    /**
     * Becomes true once the short view has ellipsized; reset() acts only when it is true.
     */
    private boolean isLongText = false;
    private boolean isInitiated = false;
    private EllipsizingTextView shortTextView;
    private TextView longTextView;
    private TextView more;
    private TextView hide;

    /**
     * The span covers only the prefix characters. With a four-character prefix it styles indexes 0
     * to 3 and leaves the space and the tip text in the default style.
     */
    public void setText(Context context, String text) {
        String prefix = context.getString(R.string.add_attribute_tip_prefix);
        this.text = new SpannableString(prefix + " " + text);
        this.text.setSpan(new TextAppearanceSpan(context, R.style.tips_prefix), 0, prefix.length(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_tips, null, false);
        shortTextView = (EllipsizingTextView) linearLayout.findViewById(R.id.short_text);
        longTextView = (TextView) linearLayout.findViewById(R.id.long_text);
        more = (TextView) linearLayout.findViewById(R.id.more);
        hide = (TextView) linearLayout.findViewById(R.id.hide);
        shortTextView.setMaxLines(4);
        shortTextView.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {

            @Override
            public void ellipsizeStateChanged(boolean ellipsized) {
                // Nothing is wired when the text fits, so more and hide keep whatever visibility
                // the layout gives them.
                if (ellipsized) {
                    isLongText = true;
                    longTextView.setText(text);
                    more.setVisibility(View.VISIBLE);
                    more.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            longTextView.setVisibility(View.VISIBLE);
                            shortTextView.setVisibility(View.GONE);
                            more.setVisibility(View.GONE);
                            hide.setVisibility(View.VISIBLE);
                        }
                    });

                    hide.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            longTextView.setVisibility(View.GONE);
                            shortTextView.setVisibility(View.VISIBLE);
                            more.setVisibility(View.VISIBLE);
                            hide.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        shortTextView.setText(text);
        // Marks the views as created, so reset() does not touch fields that are still null.
        isInitiated = true;
        return linearLayout;
    }

    public void reset() {
        if (isInitiated) {
            if (isLongText) {
                more.setVisibility(View.VISIBLE);
                hide.setVisibility(View.GONE);
                longTextView.setVisibility(View.GONE);
                shortTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
