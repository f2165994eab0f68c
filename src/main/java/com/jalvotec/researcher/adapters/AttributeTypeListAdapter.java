package com.jalvotec.researcher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvotec.researcher.R;

import java.util.List;

/**
 * Adapter for displaying a list of attribute values.
 * We manually add an empty item as first item and this adapter displays a hint for this
 * item.
 */
public class AttributeTypeListAdapter extends ArrayAdapter<String> {

    String novalue;

    /**
     * Construct and fill list with ArrayAdapter super constructor, and add empty value if
     * this value not exists as first item in the list.
     */
    public AttributeTypeListAdapter(Context context, List<String> list) {
        // The same list object is handed to the superclass, so inserting into it below also
        // changes what the adapter shows.
        super(context, R.layout.spinner_item_record_attribute_value, list);
        // The list must allow insertion. Adding at most one blank
        // entry keeps a second construction over the same list from adding another.
        if (list.isEmpty() || !"".equals(list.get(0))) {
            list.add(0, "");
        }
        this.novalue = context.getResources().getString(R.string.field_value_hint);
    }

    /**
     * Return first item as the hint, and all other items as super
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView v = (TextView) super.getView(position, convertView, parent);

        // Position 0 always holds the blank entry, so the hint text replaces it on screen.
        if(position == 0){
            v.setText(novalue);
        }

        return v;
    }
}
