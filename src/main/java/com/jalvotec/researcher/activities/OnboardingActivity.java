/*
 * Shows an HTML onboarding text whose links open a video player for .mp4 targets and a web view
 * for anything else. The link handler sets flags that onDestroy reads, along with the screen the
 * user came from, to build one analytics event.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.widgets.CustomLinkMovementMethod;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.BaseAnalyticsEvent;
import com.jalvotec.researcher.utils.AnalyticsPrefs;

public class OnboardingActivity extends BaseScioAwareActivity {

    /**
     * Written by the link handler and read in onDestroy. Each flag stays true once set.
     */
    boolean isVideoPressed = false;
    boolean isPdfPressed = false;
    String cameFrom;
    AnalyticsPrefs analyticsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsPrefs = new AnalyticsPrefs(this);
        // getStringExtra returns null when the extra is absent, and that null is passed on as
        // came_from.
        cameFrom = getIntent().getStringExtra("analytics.from.screen");
        setContentView(R.layout.activity_onboarding);
        getTitleBarView().setVisibility(View.GONE);

        TextView body = viewById(R.id.body);
        body.setText(Html.fromHtml(getString(R.string.onboarding_body)));
        body.setMovementMethod(new CustomLinkMovementMethod() {

            @Override
            public void onLinkClick(String url) {
                // Links are classified by suffix only. For example, "clip.mp4" opens the video
                // player, while "guide.pdf" or a page link opens the web view.
                if (url.endsWith(".mp4")) {
                    isVideoPressed = true;
                    Intent i = new Intent(OnboardingActivity.this, VideoViewActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                } else {
                    isPdfPressed = true;
                    Intent intent = new Intent(OnboardingActivity.this, ScioWebViewActivity.class);
                    // The extra key is spelled "extra.utl", and the web view screen has to read
                    // that same key.
                    intent.putExtra("extra.utl", url);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void clickHandler(View v) {
        // Only the close button is handled. Other clicks are not passed to the base class.
        if (v.getId() == R.id.close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destruction, including recreation after a configuration change, so one
        // event is built per instance.
        sendAnalyticsEvent();
        super.onDestroy();
    }


    private void sendAnalyticsEvent() {
        BaseAnalyticsEvent onboardingScreenEvent = new BaseAnalyticsEvent("Onboarding Screen Event");
        onboardingScreenEvent.setValue("video_viewed", isVideoPressed ? "yes" : "no");
        onboardingScreenEvent.setValue("pdf_viewed", isPdfPressed ? "yes" : "no");
        onboardingScreenEvent.setValue("came_from", cameFrom);

        if (isVideoPressed) {
            // The watched duration comes from AnalyticsPrefs and is added only when a video link
            // was pressed.
            onboardingScreenEvent.setValue("video_watched_duration", analyticsPrefs.getOnboardingVideoWatchedDuration());
        }
    }
}
