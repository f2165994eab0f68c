/*
 * Message popup shown while the Bluetooth device named in preferences is not connected, with a
 * working animation running until it is dismissed.
 */
package com.jalvotec.researcher.popups;

import android.view.View;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

public class WaitingForScioPopup extends MessagePopup {

	public WaitingForScioPopup( final BaseActivity activity, final View relativeView) {
		super(activity, Type.OK, relativeView);

		// The device name from preferences fills the placeholder in the message string.
		String msg = activity.getString(R.string.error_device_sleep_not_connected_message, getPrefs().getBTDeviceName());
		setTitle(R.string.error_device_not_connected_title);
		setMessage(msg);
		setCancelOnClick(ONCLICK_EMPTY);
		setOkOnClick(null);
		setShowWorking( true );
		startWorkingAnimation();
		// Registers "scioconnected" as an extra dismiss reason for this popup.
		addRequestDismissExtras( "scioconnected" );
	}

	@Override
	protected void onDismissApproved( String reason )
	{
		super.onDismissApproved( reason );

		String msg = getActivity().getString(R.string.toast_scio_connected, getPrefs().getBTDeviceName());
	}
}
