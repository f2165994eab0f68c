/*
 * Entry screen offering four actions by view id: help for a device that won't turn on, opening the
 * buy link, skipping with a confirmation popup, or selecting a device. Device selection comes back
 * through onActivityResult, which moves on to CollectionsActivity when selection succeeded or a
 * Bluetooth device address is already stored. In the skip popup it is the cancel button that moves
 * on to the home screen.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.popups.MessagePopup;

public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getTitleBarView().setVisibility(View.GONE);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.wontTurnOn:
                startActivity(new Intent(this, ScioWontTurnOnActivity.class));
                break;
            case R.id.buy:
                // Opens the buy_scio_link string resource with whatever app handles ACTION_VIEW
                // for that address.
                Intent buyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_scio_link)));
                startActivity(buyIntent);
                break;
            case R.id.skip:
                // The popup reverses the usual roles: cancel proceeds to the home screen, while
                // the OK listener is empty and runs no action of its own.
                final MessagePopup messagePopup = new MessagePopup(this, MessagePopup.Type.ERROR, getBaseView());
                messagePopup.setTitle(getString(R.string.welcome_skip_title));
                messagePopup.setTitleColor(getResources().getColor(R.color.blue));
                messagePopup.setIcon(R.drawable.welcome_scio_illustration);
                messagePopup.setMessage(R.string.welcome_skip_message);
                messagePopup.setCancelButtonText(getString(R.string.welcome_skip_cancel_button));
                messagePopup.setCancelOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // launch home activity
                        startHomeActivity();
                    }
                });
                messagePopup.setOkButtonText(getString(R.string.welcome_skip_ok_button));
                messagePopup.setOkOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                messagePopup.show();
                break;
            case R.id.btnHaveScio:
                Intent intent = new Intent(getApplicationContext(), SelectDeviceActivity.class);
                // Marks the selection as started from inside the app; its result comes back under
                // C.REQ_SELECT_DEVICE.
                intent.putExtra("from.inapp", true);
                startActivityForResult(intent, C.REQ_SELECT_DEVICE);
                break;
            default:
                super.clickHandler(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result, even a cancel or another request code, proceeds when a device address is
        // already saved; the superclass handles it only when neither condition holds.
        if ((requestCode == C.REQ_SELECT_DEVICE && resultCode == RESULT_OK) ||
                getPrefs().getBTDeviceAddress() != null) {
            startHomeActivity();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishing after the start removes the welcome screen from the back stack, so back from
     * CollectionsActivity does not return here.
     */
    private void startHomeActivity() {
        startActivity(new Intent(this, CollectionsActivity.class));
        finish();
    }

}
