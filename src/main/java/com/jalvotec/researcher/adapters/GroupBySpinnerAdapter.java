/*
 * Feeds a spinner from a list of strings: the closed spinner shows the chosen string, and the
 * dropdown lists every string with a check image on the position last passed to
 * setCurrentSelectedPosition. The list comes in through setData; a null list gives zero items.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.util.List;

/**
 * Adapter for the group-by spinner
 */
public class GroupBySpinnerAdapter extends BaseAdapter<List<String>> {

    private LayoutInflater layoutInflater;
    private List<String> attributesList;
    /**
     * -1 matches no position, so no dropdown row shows the check image until a selection is set.
     */
    private int currentSelectedPosition = -1;

    public GroupBySpinnerAdapter(Activity activity) {
        super(activity);
        layoutInflater = activity.getLayoutInflater();
    }

    /**
     * No refresh is triggered here; the new mark appears when dropdown rows are next bound.
     */
    public void setCurrentSelectedPosition(int currentSelectedPosition) {
        this.currentSelectedPosition = currentSelectedPosition;
    }

    @Override
    public List<String> getData() {
        return attributesList;
    }

    @Override
    protected void setInternalData(List<String> data) {
        attributesList = data;
    }

    @Override
    public int getCount() {
        if (attributesList == null) return 0;
        return attributesList.size();
    }

    @Override
    public Object getItem(int i) {
        return attributesList.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The closed view reuses its row through a holder kept in the row's tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.list_item_group_by, null);
            holder.t = (TextView) ViewUtils.viewById(convertView, R.id.txtName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = (String) getItem(position);
        holder.t.setText(item);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Dropdown rows have no holder; both child views are looked up again on each bind.
        if (null == convertView) {
            convertView = layoutInflater.inflate(R.layout.list_item_group_by_dropdown, null);
        }
        String item = (String) getItem(position);
        TextView t = (TextView) ViewUtils.viewById(convertView, R.id.txtName);
        ImageView imgSelected = (ImageView) ViewUtils.viewById(convertView, R.id.imgSelected);
        t.setText(item);
        // Both branches set visibility because a recycled dropdown row may carry the check from
        // another position; INVISIBLE keeps the image's space, so the text does not shift between
        // rows.
        if (position == currentSelectedPosition) {
            imgSelected.setVisibility(View.VISIBLE);
        } else {
            imgSelected.setVisibility(View.INVISIBLE);

        }
        return convertView;
    }

    class ViewHolder {
        TextView t;
    }

}
