/*
 * Generic base for list adapters holding one data object of type T. setData stores it through the
 * subclass's setInternalData and then, unless notify is false, calls notifyDataSetChanged. Item
 * ids are simply positions.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter{

	private Context context;
	private LayoutInflater layoutInflater;
	
	/**
	 * This constructor leaves context and inflater null, so getLayoutInflater returns null in
	 * subclasses built this way.
	 */
	public BaseAdapter(){
	    
	}
	
	public BaseAdapter(Activity activity){
		this.context=activity.getApplicationContext();
		this.layoutInflater = activity.getLayoutInflater();
	}
	
	protected abstract void setInternalData(T data);
	public abstract T getData();
	
	public final void setData(T data){
		setData(data, true);
	}
	
	public final void setData(T data,boolean notify){
		setInternalData(data);
		if(notify) notifyDataSetChanged();
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
