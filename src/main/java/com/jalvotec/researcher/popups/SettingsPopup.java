/*
 * Fills a drop-down menu with one row per added item and shows it under the anchor, with the
 * activity's block layer dimmed behind it. The base dismiss listener hides that layer again.
 */
package com.jalvotec.researcher.popups;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a popup under the relative view. Add the items you want to display to the list.
 * When clicking an item at the pop up, it'll trigger the onClickListener you gave for the item
 */
public class SettingsPopup extends BasePopupWindow {

    private static final Logger log = Logger.getLogger(SettingsPopup.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    private LinearLayout content;
    private List<ContextualSettingsItem> items = new ArrayList<>();

    public SettingsPopup(BaseActivity activity, View relativeView) {
        super(activity, R.layout.popup_settings, relativeView, WindowManager.LayoutParams.WRAP_CONTENT);
        content = (LinearLayout) viewById(R.id.content);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Replaces the centred base show: the block layer is shown and tinted first, then the popup
     * drops down from the anchor.
     */
    @Override
    public void show() {

        getActivity().showBlockContent(true, false, true);
        View view = getActivity().findViewById(R.id.lytBlockContent);
        view.setBackgroundColor(getResources().getColor(R.color.contextual_settings_opacity));

        showAsDropDown(getRelativeView());
    }

    /**
     * A row click dismisses first, then runs the item's listener. Disabled rows lose the listener
     * and turn grey, but are still stored and counted by hasItems.
     */
    public void addItem(final ContextualSettingsItem item, boolean divider) {
        View contentView = View.inflate(getContext(), R.layout.view_context_settings, null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                item.onClickListener.onClick(v);
            }
        });

        ((TextView) contentView.findViewById(R.id.text)).setText(item.name);
        ((ImageView) contentView.findViewById(R.id.image)).setImageResource(item.icon);

        if (!item.isEnabled) {
            contentView.setOnClickListener(null);
            contentView.setBackgroundColor(getResources().getColor(R.color.grey_disabled));
        }

        content.addView(contentView);
        if (divider) {
            // Using the container as parent without attaching gives the divider LinearLayout
            // parameters from its XML before it is added.
            View divider1 = getActivity().getLayoutInflater().inflate(R.layout.popup_settings_divider, content, false);
            content.addView(divider1);
        }
        items.add(item);
    }

    /**
     * Empties both the row views and the list, so hasItems returns false afterwards.
     */
    public void clear() {
        items.clear();
        content.removeAllViews();
    }
}
