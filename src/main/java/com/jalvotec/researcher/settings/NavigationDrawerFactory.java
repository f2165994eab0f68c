/*
 * Builds the navigation drawer entries: regular entries that open the profile, about or device
 * settings screen, and separator entries with no icon, label or action. Each entry is an anonymous
 * subclass whose getType tells the drawer how to render it. The device settings entry also carries
 * a battery view. Once that view is loaded, it refreshes itself every two seconds from values
 * cached on the Bluetooth service.
 */
package com.jalvotec.researcher.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.widgets.BatteryLevelView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.AboutActivity;
import com.jalvotec.researcher.activities.BaseScioAwareActivity;
import com.jalvotec.researcher.activities.MyProfileActivity;
import com.jalvotec.researcher.activities.ScioSettingsActivity;

public class NavigationDrawerFactory {

	 public static NavigationDrawerItem getScioSettingsItem(final BaseScioAwareActivity context) {
	        // Created once per item and captured by both the load listener and the refresh loop,
	        // so every update targets the same view that is handed to the item.
	        final BatteryLevelView batteryLevelView = new BatteryLevelView(context);
	        return new NavigationDrawerItem(R.drawable.menu_settings, context.getString(R.string.navigation_scio_settings), new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                context.startActivity(new Intent(context, ScioSettingsActivity.class));
	            }
	        }, batteryLevelView, new NavigationDrawerItem.OnViewLoadListener() {

	            @Override
	            public void onViewLoad(View view) {
	                updateBattery();
	            }

	            // Reads battery values only while a device is present and connected; otherwise the
	            // view is updated with -1 and no battery. It then reposts itself on the view after
	            // 2000 ms, so after the first onViewLoad the refresh keeps running on the view's
	            // thread with no further trigger.
	            private void updateBattery() {
	                if (context.getScioDevice() != null && context.getScioDevice().isConnected()) {
	                    // Battery data comes from static caches on SCiOBLeService, not from a
	                    // fresh device query, so the view shows whatever the service last stored.
	                    ScioInternalBattery battery = new ScioInternalBattery(SCiOBLeService.chargePercentCache, SCiOBLeService.healthPercentCache, SCiOBLeService.healthStatusCache, SCiOBLeService.chargingStatusCache, SCiOBLeService.voltageCache);
	                    batteryLevelView.updateView(context.getPrefs().getDeviceFWVersion(), battery);
	                } else {
	                    batteryLevelView.updateView(-1, null);
	                }
	                batteryLevelView.postDelayed(new Runnable() {

	                    @Override
	                    public void run() {
	                        updateBattery();

	                    }
	                }, 2000);

	            }
	        }) {

	            @Override
	            public Type getType() {
	                return Type.CUSTOM;
	            }
	        };
	    }
	 
	 public static NavigationDrawerItem getSectionDividerItem() {
	        // Separators pass -1 as icon and a null label and listener; getType alone marks each
	        // as a section or an item separator.
	        return new NavigationDrawerItem(-1, null, null) {

	            @Override
	            public Type getType() {
	                return Type.SECTION_SEPARATOR;
	            }
	        };
	    }


	    public static NavigationDrawerItem getItemDividerItem() {
	        return new NavigationDrawerItem(-1, null, null) {

	            @Override
	            public Type getType() {
	                return Type.ITEM_SEPARATOR;
	            }
	        };
	    }
	    
	    public static NavigationDrawerItem getMyProfileItem(final Context context) {
	        return new NavigationDrawerItem(R.drawable.menu_my_profile, context.getString(R.string.navigation_my_profile), new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                context.startActivity(new Intent(context, MyProfileActivity.class));
	            }
	        }) {

	            @Override
	            public Type getType() {
	                return Type.REGULAR;
	            }
	        };
	    }
	    
	    public static NavigationDrawerItem getAboutItem(final Context context) {
	        return new NavigationDrawerItem(R.drawable.menu_about, context.getString(R.string.navigation_about), new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                context.startActivity(new Intent(context, AboutActivity.class));
	            }
	        }) {

	            @Override
	            public Type getType() {
	                return Type.REGULAR;
	            }
	        };
	    }
}
