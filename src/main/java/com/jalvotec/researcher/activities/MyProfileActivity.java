/*
 * Shows the stored user name and email, and handles the change-password and logout clicks.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.widgets.CapsLetterSpacingTextView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.Utils;

public class MyProfileActivity extends BaseScioAwareActivity {

    private TextView name;
    private TextView email;
    private CapsLetterSpacingTextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        title = viewById(R.id.title);
        name = viewById(R.id.name);
        email = viewById(R.id.email);

        name.setText(getPrefs().getUserName());
        email.setText(getPrefs().getUserEmail());
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                // The early return keeps the base handler from also seeing this click. Logout and
                // any other id fall through to super.clickHandler.
                startActivity(new Intent(MyProfileActivity.this, ChangePasswordActivity.class));
                return;
            case R.id.logout:
                Utils.performLogout(MyProfileActivity.this);
                break;
        }
        super.clickHandler(v);
    }

}
