package com.jalvotec.researcher.activities;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.researcher.R;

/**
 * Shown over the sign-in screen when the server knows the account but gives it no access to this
 * app. Closing it returns to sign-in.
 */
public class NoAccessPermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_access_permission);
        // This screen has no title bar.
        getTitleBarView().setVisibility(View.GONE);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Closing it shows the sign-in screen again, since this one sits on top of it.
                finish();
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }
}
