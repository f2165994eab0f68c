/*
 * Popup telling the user that an app update exists, with buttons to open the store listing, read
 * the release notes or close. The constructor inflates the layout and wires each button. Callers
 * then set it up through setRequired, setUpgradePromotion and setOnCloseClicked.
 */
package com.jalvotec.researcher.popups;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

public class UpdateAvailablePopup extends BasePopupWindow {

	/**
	 * Release-note text for the what's-new button. It is read when the button is clicked, so it
	 * may be set any time before then, and it stays null if never set.
	 */
	private String upgradePromotion;

	private Button	appStoreButton;
	private TextView closeButton;
	private Button	whatsNewButton;
	
	public UpdateAvailablePopup(final BaseActivity activity, final View relativeView) {
		super(activity, R.layout.update_available_popup_message, relativeView);
	    
		appStoreButton = (Button)viewById(R.id.app_store);
		closeButton = (TextView)viewById(R.id.close);
		whatsNewButton = (Button)viewById(R.id.whats_new);
		
		appStoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The popup is dismissed before the store screen is launched.
				dismiss();
				openPlayStore(activity);
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		whatsNewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, relativeView);
				messagePopup.setTitle(getActivity().getString(R.string.upgrade_version_whats_new_button));
				messagePopup.setMessage(upgradePromotion);
				messagePopup.show();
			}
		});
	}

	/**
	 * Only true changes anything: the message switches to the required text, the close control is
	 * hidden and closing the popup is disabled. False leaves the current state as it is. Returns
	 * this for chaining.
	 */
	public UpdateAvailablePopup setRequired(boolean required) {
		if (required) {
			TextView msgView = ((TextView) viewById(R.id.txtMessage));
			msgView.setText(getContext().getString(R.string.upgrade_version_required_main_text));
			closeButton.setVisibility(View.GONE);
			disableClosePopup();    
		}

		return this;
	}
	
	/**
	 * Replaces the default listener, which dismisses the popup, so a replacement that should close
	 * the popup must dismiss it itself.
	 */
	public void setOnCloseClicked(View.OnClickListener listener)
	{
		closeButton.setOnClickListener(listener);
	}
	
	/**
	 * Tries the market scheme first. If no installed app handles it, the ActivityNotFoundException
	 * falls back to the web listing for the same package name.
	 */
	private void openPlayStore(final BaseActivity activity) {
		String appPackageName = AppUtils.getPackageInfo(getContext()).packageName; 
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public void setUpgradePromotion( String upgradePromotionParam )
	{
		upgradePromotion = upgradePromotionParam;
	}
}
