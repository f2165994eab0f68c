/*
 * Displays the URL passed in the intent inside a JavaScript-enabled WebView, and finishes at once
 * when no URL is given. URLs ending in "pdf" in any case are wrapped in the Google Docs viewer.
 * Help pages get a feedback item in the title bar's contextual settings, replacing any existing
 * items. A loader view is shown while each page loads and hidden when it finishes.
 */
package com.jalvotec.researcher.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.settings.ContextualSettingsFactory;

public class ScioWebViewActivity extends BaseScioAwareActivity {

	public static final String URL_EXTRA = "extra.utl";

	public static final String IS_HELP = "extra.help";
	
	private static final String GOOGLE_DOCS_PDF_VIEWER = "http://drive.google.com/viewerng/viewer?embedded=true&url=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		WebView wv = (WebView) viewById(R.id.web);

		wv.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(URL_EXTRA);
		if (url == null) {
			finish();
			return;
		}
		
		if (isPdf(url)) {
			// For example, a URL ending in manual.PDF becomes the viewer prefix followed by that
			// URL, unencoded.
			url = GOOGLE_DOCS_PDF_VIEWER + url;
		} 
		
		if (getIntent().getBooleanExtra(IS_HELP, false)) {
			// Existing contextual items are cleared first, so the feedback item is the only one.
			getTitleBarView().clearContexualSettings();
			getTitleBarView().addContexualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this), false);
		}
		
		
		wv.loadUrl(url);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				findViewById(R.id.loader).setVisibility(View.GONE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				findViewById(R.id.loader).setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	private boolean isPdf(String url) {
		// The check is case-insensitive because the URL is lowercased before the suffix test.
		return url != null && url.toLowerCase().endsWith("pdf");
	}
}
