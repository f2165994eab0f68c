/*
 * Plain data holder for one contextual settings row: an int icon, a label, a click listener and
 * flags, all public and read or set directly by callers.
 */
package com.jalvotec.common.settings;

import android.graphics.Color;
import android.view.View;

public class ContextualSettingsItem {

	
	public int icon;
	public String name;
	public android.view.View.OnClickListener onClickListener;
	
	public boolean isEnabled = true;
	
	
	public int textColor = Color.WHITE;
	public boolean isTextColorChanged = false;
	
	public boolean isAddDivider = false;
	
	public boolean isNetworkConnectionSensitive = false;
	
	
	public ContextualSettingsItem(int icon, String name,
			android.view.View.OnClickListener onClickListener) {
		super();
		this.icon = icon;
		this.name = name;
		this.onClickListener = onClickListener;
	}
	
	
	public ContextualSettingsItem(int icon, String name,
			android.view.View.OnClickListener onClickListener, boolean isEnabled) {
		super();
		this.icon = icon;
		this.name = name;
		this.onClickListener = onClickListener;
		this.isEnabled = isEnabled;
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	/**
	 * Besides storing the color, marks it as explicitly set, so a reader can tell a chosen white
	 * from the white default.
	 */
	public void setTextColor(int textColor){
		this.textColor = textColor;
		isTextColorChanged = true;
	}
	
	
	
	
}
