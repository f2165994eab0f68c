/*
 * Tooltip-like popup with a title, message and close button that places itself from its
 * constructor, bypassing the base show with its posting and keyboard hiding.
 */
package com.jalvotec.researcher.popups;

import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

public class NewInSciolabPopup  extends BasePopupWindow{

    public NewInSciolabPopup(BaseActivity activity, View relativeView, @StringRes int title, @StringRes int message) {
        super(activity, R.layout.popup_in_scio_lab, relativeView, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) viewById(R.id.txtTitle)).setText(title);
        ((TextView) viewById(R.id.txtMessage)).setText(message);
        ((Button) viewById(R.id.btnCloseTooltip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Placed 100 px right of the anchor's left edge and just below its bottom edge. For
        // example, left 20, top 300 and height 48 give x 120 and y 348; before layout those values
        // are 0.
        showAtLocation(relativeView, Gravity.TOP | Gravity.LEFT, relativeView.getLeft() + 100, relativeView.getTop() + relativeView.getHeight());

    }
}
