/*
 * Keeps the Bluetooth devices found by a scan and shows them as rows with name, address, signal
 * strength and a mark on the device whose name matches the one saved in Prefs. Devices are keyed
 * by address in a map to catch repeats, while a second list keeps the order of first discovery,
 * which rows and positions follow. A repeat sighting updates the stored device's signal and time
 * and counts toward a threshold; once it is reached, getView resets the signal of any device not
 * seen for more than a second.
 */
package com.jalvotec.researcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.Prefs;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class LeDevicesListAdapter extends android.widget.BaseAdapter {

	/**
	 * Number of repeat sightings needed before stale signals are reset; the counter stops rising
	 * at this value.
	 */
	private static final int SUPPORT_UPDATE_RSSI_THRESHOLD = 5;
	private static Logger log = Logger.getLogger(LeDevicesListAdapter.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
	private LayoutInflater inflater;
	/**
	 * Used only to detect repeats and to find the stored instance; rows are read from
	 * mLeDevicesOrder.
	 */
	private TreeMap<String, SCiOBluetoothDevice> mLeDevices = new TreeMap<String, SCiOBluetoothDevice>();
	private ArrayList<SCiOBluetoothDevice> mLeDevicesOrder = new ArrayList<SCiOBluetoothDevice>();
	private int supportUpdateRssi = 0;
	private String currDeviceName;

	public LeDevicesListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Read once, so a name saved later is not marked until a new adapter is built.
		currDeviceName = new Prefs(context).getBTDeviceName();
	}

	public void addDevice(SCiOBluetoothDevice device) {
		log.d("add device: " + device);
		// On a first sighting the device goes into both collections, keeping them in step.
		if (!mLeDevices.containsKey(device.getAddress())) {
			mLeDevices.put(device.getAddress(), device);
			mLeDevicesOrder.add(device);
		} else {
			// On a repeat, the instance stored first is updated in place, so its position does not
			// change and the new device object is dropped.
			SCiOBluetoothDevice oldDevice = mLeDevices.get(device.getAddress());
			oldDevice.setRssi(device.getRssi());
			oldDevice.setDiscoveredOn(System.currentTimeMillis());
			// Counts 0, 1, ... 5 and then holds at 5; nothing here lowers it again, clear
			// included.
			supportUpdateRssi = supportUpdateRssi < SUPPORT_UPDATE_RSSI_THRESHOLD ? supportUpdateRssi + 1 : supportUpdateRssi;
		}
	}

	public SCiOBluetoothDevice getDevice(int position) {
		return mLeDevicesOrder.get(position);
	}

	/**
	 * Neither collection change here triggers a refresh of the list.
	 */
	public void clear() {
		mLeDevices.clear();
		mLeDevicesOrder.clear();
	}

	@Override
	public int getCount() {
		return mLeDevicesOrder.size();
	}

	@Override
	public Object getItem(int position) {
		return mLeDevicesOrder.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// General ListView optimization code.
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_device, null);
			holder = new ViewHolder();
			holder.deviceAddress = (TextView) ViewUtils.viewById(view, R.id.device_address);
			holder.deviceName = (TextView) ViewUtils.viewById(view, R.id.device_name);
			holder.deviceRssi = (TextView) ViewUtils.viewById(view, R.id.device_rssi);
			holder.imgRssi = (ImageView) ViewUtils.viewById(view, R.id.img_rssi);
			holder.imgV = (ImageView) ViewUtils.viewById(view, R.id.imgV);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SCiOBluetoothDevice device = mLeDevicesOrder.get(position);
		// Once the counter reaches the threshold, a device not seen for over a second has its RSSI
		// reset here.
		if ((supportUpdateRssi>=SUPPORT_UPDATE_RSSI_THRESHOLD) && (System.currentTimeMillis() - device.getDiscoveredOn()>1000)) {
			// -1000 is written into the stored device, so the reset lasts until the next sighting
			// sets a new value.
			device.setRssi(-1000);
		}
		String deviceName = device.getName();
		// A null or empty name falls back to the unknown-device string.
		if (deviceName != null && deviceName.length() > 0)
			holder.deviceName.setText(deviceName);
		else
			holder.deviceName.setText(R.string.unknown_device);
		// Matching is by name, so any device sharing the saved name also gets the mark.
		if (currDeviceName != null && currDeviceName.equals(deviceName)) {
			holder.imgV.setVisibility(View.VISIBLE);
		} else {
			holder.imgV.setVisibility(View.INVISIBLE);
		}

		holder.deviceAddress.setText(device.getAddress());
		holder.deviceRssi.setText("" + device.getRssi());
		// The same signal value drives both the number shown and the image chosen by
		// ViewUtils.getRSSIImage.
		holder.imgRssi.setImageResource(ViewUtils.getRSSIImage(device.getRssi()));

		return view;
	}

	private static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceRssi;
		ImageView imgRssi, imgV;
	}
}
