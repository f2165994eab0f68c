/*
 * Shows a record's name and colour with delete and edit buttons. Each button dismisses the popup,
 * then calls the listener set through setOnDeleteClick or setOkEditClick, passing a null view.
 */
package com.jalvotec.researcher.popups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

public class GraphSelectPopup extends BasePopupWindow {

    public View.OnClickListener deleteOnClickListener;

    private ImageButton btnDelete;
    private ImageButton btnEdit;
    private View.OnClickListener editOnClickListener;

    public GraphSelectPopup(BaseActivity activity, View relativeView) {
        super(activity, R.layout.popup_graph_selection, relativeView);

        // Replaces the full-width default from the base constructor, so the popup wraps its
        // content.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        btnDelete = viewById(R.id.btnDeleteLastScreen);
        btnEdit = viewById(R.id.btnEditRecord);

        // Replaces the listener that the base constructor attached, so this click is not forwarded
        // to the activity. Dismiss runs first; with no listener set, the tap only dismisses.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (deleteOnClickListener != null) {
                    deleteOnClickListener.onClick(null);
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (editOnClickListener != null) {
                    editOnClickListener.onClick(null);
                }
            }
        });
    }

    public GraphSelectPopup setRecordName(String name) {
        ((TextView) viewById(R.id.txtName)).setText(name);
        return this;
    }

    public GraphSelectPopup setRecordColor(int color) {
        ((ImageView) viewById(R.id.imgColor)).setBackgroundColor(color);
        return this;
    }

    public GraphSelectPopup setOnDeleteClick(View.OnClickListener onClickListener) {
        this.deleteOnClickListener = onClickListener;
        return this;
    }

    /**
     * Sets the edit button's listener; null leaves the button only dismissing.
     */
    public GraphSelectPopup setOkEditClick(View.OnClickListener onClickListener) {
        this.editOnClickListener = onClickListener;
        return this;
    }
}
