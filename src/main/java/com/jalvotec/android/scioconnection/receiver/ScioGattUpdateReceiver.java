/*
 * Turns in-process broadcasts about the device connection into calls on a GattUpdateReceiver
 * callback. getIntentFilter lists the six actions that onReceive checks, and registerReceiver and
 * unregisterReceiver use LocalBroadcastManager, so only broadcasts sent through it within this app
 * reach onReceive. Connection, disconnection, connect failure and service discovery results each
 * map to one callback. A data-available broadcast is reported only as a button press, and only
 * when its UUID extra matches one fixed characteristic UUID; other data broadcasts are ignored.
 */
package com.jalvotec.android.scioconnection.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ScioGattUpdateReceiver extends BroadcastReceiver {
	private GattUpdateReceiver receiver;
	
	public ScioGattUpdateReceiver(GattUpdateReceiver receiver) {
		this.receiver = receiver;
	}
	
	/**
	 * Adding an action here without a matching branch in onReceive delivers it but ignores it, and
	 * a branch without an action here never fires.
	 */
	public static IntentFilter getIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED");
        
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE");
        return intentFilter;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED".equals(action)) {
        	receiver.onScioConnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED".equals(action)) {
        	receiver.onScioDisconnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED".equals(action)) {
        	receiver.onScioConnectFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        	receiver.onScioServicesDiscovered();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED".equals(action)) {
        	receiver.onScioServicesDiscoveredFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE".equals(action)){
            String uuid = intent.getStringExtra("com.jalvotec.android.scioconnection.EXTRA_UUID");
            // Comparing with the constant on the left means a missing UUID extra (null) simply
            // falls through without a callback.
            if ("00003493-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            	receiver.onScioButtonPressed();
            }
    	}
	}
	
	public static void registerReceiver(Context context, ScioGattUpdateReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ScioGattUpdateReceiver.getIntentFilter());
	}
	
	/**
	 * Must be given the same instance that was registered, or the callback stays registered.
	 */
	public static void unregisterReceiver(Context context, ScioGattUpdateReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
	
	/**
	 * Callback contract implemented by the caller; each method corresponds to one broadcast branch
	 * in onReceive.
	 */
	public interface GattUpdateReceiver {
		public void onScioConnected();
		public void onScioDisconnected();
		public void onScioConnectFailed();
		public void onScioServicesDiscovered();
		public void onScioServicesDiscoveredFailed();
		public void onScioButtonPressed();
	}
	
}
