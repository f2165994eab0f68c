/*
 * Builds the items of the contextual settings menu, each pairing an icon, a localized label and a
 * click action that starts another activity. The feedback item first captures the current screen
 * to an image file and passes along whether that worked. The help item opens a web view on the
 * help address.
 */
package com.jalvotec.researcher.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.activities.FeedbackActivity;
import com.jalvotec.researcher.activities.ScioWebViewActivity;

public class ContextualSettingsFactory {

    public static ContextualSettingsItem getFeedbackItem(final BaseActivity context) {
        return new ContextualSettingsItem(R.drawable.menu_icon_feedback, context.getString(R.string.contexual_settings_feedback), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The screenshot is taken at click time, before the feedback activity starts, so
                // it shows the screen the user was on rather than the feedback screen.
                Bitmap shot = ViewUtils.toBitmap(context, context.getRootView());
                boolean saveSuccessful = ViewUtils.toBitmapFile(context, shot, "feedback.png");
                Intent feedback = new Intent(context, FeedbackActivity.class);
                // Tells the feedback activity whether feedback.png was written, so it can leave
                // the image out when the save failed.
                feedback.putExtra("include.image", saveSuccessful);
                feedback.putExtra("last.screen.name", context.getAnalyticsScreenName());
                feedback.putExtra("analytics.from.screen", "beta_button");
                context.startActivity(feedback);
            }
        });
    }

    

    public static ContextualSettingsItem getHelpItem(final Context context) {
        return new ContextualSettingsItem(R.drawable.menu_icon_help, context.getString(R.string.contexual_settings_help), new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ScioWebViewActivity.class);
                // The address goes under the key extra.utl as it stands, so the web view activity
                // must read that exact key.
                intent.putExtra("extra.utl", context.getString(R.string.settings_help_url));
                intent.putExtra("extra.help", true);
                context.startActivity(intent);
            }
        });
    }

}
