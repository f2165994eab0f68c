/*
 * Shows a help screen for a device that won't power on. Its text view carries a blue action text
 * whose click opens the online help link in a browser through an ACTION_VIEW intent.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.researcher.R;

public class ScioWontTurnOnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_scio_wont_turn_on);
        getTitleBarView();
        handleOnlineHelpText();
    }
    
    private void handleOnlineHelpText() {
        LinkableTextView textView = (LinkableTextView) viewById(R.id.txtLinkToInfo);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource, parsed into a Uri on each click.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_help_link)));
                startActivity(browserIntent);
            }
        };
        
        // The displayed wording and the opened address come from two separate string resources, so
        // each can be edited independently.
        textView.setActionText(getString(R.string.scio_not_listed_try_help_link), getResources().getColor(R.color.blue), listener);
        
    }

}
