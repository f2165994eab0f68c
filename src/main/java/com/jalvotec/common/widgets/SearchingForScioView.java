/*
 * A LinearLayout that inflates view_searching_scio and shows a status line in its text view. The
 * line is either a searching message built from a device name or a location-permission notice.
 * Every constructor runs init, which looks up the child views once, so the setters can be called
 * any time after construction.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.R;

public class SearchingForScioView extends LinearLayout {


    private WorkingView workingView;
    private TextView text;
    private String scioName;

    //----------------------------------------------------------------------------------------------
    //region PUBLIC
    //----------------------------------------------------------------------------------------------
    public void setScioName(String scioName) {

        this.scioName = scioName;
        // The name fills the format argument of the searching_for_scio string resource.
        text.setText(getContext().getString(R.string.searching_for_scio, scioName));
        requestLayout();
    }

    public void setNoLocationPermission() {
        // Replaces any searching message; a later setScioName replaces this notice in turn.
        text.setText(R.string.location_permission_required);
        requestLayout();
    }


    //----------------------------------------------------------------------------------------------
    //region CONSTRUCTOR
    //----------------------------------------------------------------------------------------------

    public SearchingForScioView(Context context) {
        super(context);
        init();
    }

    public SearchingForScioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchingForScioView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_searching_scio, this);
        workingView= (WorkingView) findViewById(R.id.workingView);
        text= (TextView) findViewById(R.id.text);
    }
}
