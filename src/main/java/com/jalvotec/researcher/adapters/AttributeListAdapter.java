/*
 * Shows a list of collection attributes, one row per model, with name, type, optional numeric unit
 * and a required marker. The list arrives through the base class setData, which stores it here
 * through setInternalData and then refreshes the list; getView reads each row straight from that
 * stored list.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.researcher.R;

import java.util.ArrayList;

public class AttributeListAdapter extends BaseAdapter<ArrayList<CollectionAttributeModel>> {
	
	private static final Logger log = Logger.getLogger(AttributeListAdapter.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
	private ArrayList<CollectionAttributeModel> attributeModels;
	public AttributeListAdapter(Activity activity) {
		super(activity);
	}
	@Override
	public ArrayList<CollectionAttributeModel> getData() {
		return attributeModels;
	}
	@Override
	protected void setInternalData(ArrayList<CollectionAttributeModel> data) {
		this.attributeModels=data;
		
	}
	@Override
	public int getCount() {
		// There is no null check, so setData must have supplied a list before the list asks for a
		// count.
		return attributeModels.size();
	}

	@Override
	public CollectionAttributeModel getItem(int position) {
		return attributeModels.get(position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so visibility changes
		// made below never carry over from another item's row.
		View v = getLayoutInflater().inflate(R.layout.list_item_attribute, parent,false);
		CollectionAttributeModel item = getItem(position);
		
		TextView txtName = (TextView)v.findViewById(R.id.name);
		TextView txtType = (TextView)v.findViewById(R.id.type);
		TextView txtValue = (TextView)v.findViewById(R.id.value);
		View valueWrapper = v.findViewById(R.id.valueWrapper);
		TextView txtRequired = (TextView)v.findViewById(R.id.required);
		txtName.setText(item.getName());
		txtType.setText(item.getType());
        // The unit counts as absent when it is null or the literal text "null"; either way the
        // whole value area is hidden rather than left blank.
        if(item.getNumericUnit()!=null && !item.getNumericUnit().equals("null")){
            txtValue.setText(item.getNumericUnit());
        }
		else{
            valueWrapper.setVisibility(View.GONE);
        }
		// Each row is newly inflated, so only the mandatory case is set; otherwise the marker
		// keeps the visibility its layout gives it.
		if(item.isMandatory()) txtRequired.setVisibility(View.VISIBLE);
		
		return v;		
	}
}
