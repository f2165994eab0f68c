/*
 * A title bar, inflated from view_titlebar, that shows a title or a logo, a back button or a
 * placeholder, a hamburger button, a contextual settings button backed by SettingsPopup, status
 * alerts, and extra icons added at runtime. Its context must be a BaseActivity, because
 * construction casts it to build the popup and to check navigation items, and clicks call back
 * into that activity. The fixed buttons share one listener path: enableClick forwards to
 * onClickInView, which dispatches on view id. Most setters return the view so calls can be
 * chained.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.activities.CalibrateActivity;
import com.jalvotec.researcher.activities.SelectDeviceActivity;
import com.jalvotec.researcher.config.C;
import com.jalvotec.researcher.popups.SettingsPopup;
import com.jalvotec.researcher.utils.Prefs;

public class TitleBarView extends LinearLayout {
	private static final Logger log = Logger.getLogger(TitleBarView.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

	/**
	 * A null or empty title means the logo is shown instead, if showLogoIfNoTitle allows it.
	 */
	private String title = null;

	/**
	 * A placeholder that setBackEnabled always shows in the opposite state to the back button.
	 */
	private View insteadOfBack;
	
	private ImageButton back;

	private TextView txtTitle;

	private ImageView alertNoBat;

	private ImageButton alertNoScio;

	private ImageButton alertNoWr;
	
    private ImageButton btnHamburger;
	
    private boolean showLogoIfNoTitle = true;

	private View lytBlockContent;

	private SettingsPopup contexualSettings;

	private ImageButton btnContextualSettings;

	private Prefs prefs;

	private ImageView imgLogo;
	
	public TitleBarView setShowLogoIfNoTitle(boolean showLogoIfNoTitle) {
		this.showLogoIfNoTitle = showLogoIfNoTitle;
		handleTitle();
		
		return this;
	}

	/**
	 * Adding an item reveals the settings button and hides the spacer; clearContexualSettings does
	 * not hide them again.
	 */
	public void addContexualSettingsItem(ContextualSettingsItem item, boolean extra) {
		contexualSettings.addItem(item, extra);
		findViewById(R.id.btnContextualSettings).setVisibility(View.VISIBLE);
		findViewById(R.id.spacer).setVisibility(View.GONE);
	}
	
	public void clearContexualSettings() {
		contexualSettings.clear();
	}

	/**
	 * Each call appends a new button to the extra container. The button is padded 10.67 dp on each
	 * side and paddingTop dp above and below, and MaxWidthImageButton caps its width at 42 dp.
	 */
	public void addExtraIcon(int resId, OnClickListener listener, int paddingTop) {
		MaxWidthImageButton extraIcon = new MaxWidthImageButton(getContext());

		extraIcon.setBackgroundResource(R.drawable.transparent_bg);
		extraIcon.setMinimumHeight(dpToPx(48));
		extraIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		extraIcon.setImageResource(resId);
		extraIcon.setOnClickListener(listener);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		extraIcon.setLayoutParams(params);
		extraIcon.setPadding(dpToPx(10.67f), dpToPx(paddingTop), dpToPx(10.67f), dpToPx(paddingTop));
		
		LinearLayout lytExtra = (LinearLayout) findViewById(R.id.extra);
		lytExtra.addView(extraIcon);
		requestLayout();
	}

	public TitleBarView(Context context) {
		super(context);
		init(null, 0);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Must come first, because every id lookup below searches the inflated children.
		inflate(getContext(), R.layout.view_titlebar, this);

		txtTitle = ViewUtils.viewById(this, R.id.txtTitle);
		imgLogo = ViewUtils.viewById(this, R.id.imgLogo);
		alertNoBat = ViewUtils.viewById(this, R.id.alertNoBat);
		alertNoScio = ViewUtils.viewById(this, R.id.alertNoScio);
		enableClick(alertNoScio);
		alertNoWr = ViewUtils.viewById(this, R.id.alertWr);
		enableClick(alertNoWr);
		lytBlockContent = ViewUtils.viewById(this, R.id.lytBlockContent_TitleBar);
		lytBlockContent.setVisibility(View.GONE);
		
		insteadOfBack = ViewUtils.viewById(this, R.id.insteadOfBack);
		
		back = ViewUtils.viewById(this, R.id.back);
		enableClick(back);
		
        btnHamburger = ViewUtils.viewById(this, R.id.btnHamburger);
		btnContextualSettings = ViewUtils.viewById(this, R.id.btnContextualSettings);
		// getActivity casts the context, so a context that is not a BaseActivity fails here with a
		// ClassCastException.
		contexualSettings = new SettingsPopup(getActivity(), btnContextualSettings);
		enableClick(btnHamburger);
		enableClick(btnContextualSettings);

        // With no navigation items the hamburger is hidden from the start, and showHamburger keeps
        // it hidden later.
        if (getActivity().getNavigationItems().size() == 0) {
        	showHamburger(false);
        }

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.text, R.attr.back }, defStyle, 0);
		if (a.hasValue(0)) {
			title = a.getString(0);
		}

		if (a.hasValue(1)) {
			// Called only when the attribute is present; otherwise the back button and the
			// placeholder keep the visibility set in the layout.
			setBackEnabled(a.getBoolean(1, false));
		}

		a.recycle();

		// Runs after the attributes are read, so an XML title decides between logo and text.
		handleTitle();

		prefs = new Prefs(getContext());
	}

	private TitleBarView enableClick(final View view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickInView(v);
			}
		});

		return this;
	}

	private void onClickInView(View v) {
		if (v == null) {
			return;
		}

		// Ids that match no case are ignored.
		switch (v.getId()) {
		case R.id.alertWr: 
			startCalibrateActivity();
			break;
			
		case R.id.alertNoScio: 
			handleClickOnScio(); 
			break;
			
		case R.id.back:
			getActivity().onBackPressed();
			break;
			
		case R.id.btnHamburger:
			getActivity().openNavigationDrawer();
			break;

		case R.id.btnContextualSettings:
			performOpenContexualSettings();
			break;
		}
	}

	private int dpToPx(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	private void handleClickOnScio() {
		final Intent intent = new Intent(getActivity(), SelectDeviceActivity.class);
		intent.putExtra("from.inapp", true);
		// The result comes back to the activity's onActivityResult under C.REQ_SELECT_DEVICE.
		getActivity().startActivityForResult(intent, C.REQ_SELECT_DEVICE);
	}

	private void startCalibrateActivity() {
		Intent intent = new Intent(getActivity(), CalibrateActivity.class);
		intent.putExtra("analytics.from.screen", "settings_menu");
		intent.putExtra("reason", CalibrateStatus.USER);
		// The result comes back to the activity's onActivityResult under C.REQ_CALIBRATE.
		getActivity().startActivityForResult(intent, C.REQ_CALIBRATE);
	}

	/**
	 * Shows the popup only when it has items, but returns it in every case so callers can add to
	 * it or query it.
	 */
	public SettingsPopup performOpenContexualSettings() {
		if (contexualSettings != null && contexualSettings.hasItems()) {
			contexualSettings.show();
		}

		return contexualSettings;
	}

	private BaseActivity getActivity() {
		return (BaseActivity) getContext();
	}

	// Title;
	public TitleBarView setTitle(CharSequence title) {
		// Converted to a String so that handleTitle can compare it with the empty string.
		this.title = "" + title;

		handleTitle();

		return this;
	}

	private void handleTitle() {
		if (title == null || "".equals(title)) {
			imgLogo.setVisibility(showLogoIfNoTitle? View.VISIBLE : View.GONE);			
			// The text view stays visible with empty text in the no-title case.
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText("");
		} else {
			imgLogo.setVisibility(View.GONE);			
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
		}
	}

	public TitleBarView showNoScio(boolean visible) {
		ViewUtils.setVisibility(alertNoScio, visible);
		requestLayout();
		
		return this;
	}

	public TitleBarView showNoBat(boolean visible) {
		ViewUtils.setVisibility(alertNoBat, visible);
		requestLayout();
		
		return this;
	}

	/**
	 * Invalidating as well means every relayout triggered by a visibility change here also redraws
	 * the bar.
	 */
	@Override
	public void requestLayout() {
		super.requestLayout();
		invalidate();
	}

	public TitleBarView showNeedCalibrate(boolean visible, boolean doShowHelp) {
		ViewUtils.setVisibility(8, alertNoWr);
		requestLayout();

		return this;
	}

	public TitleBarView setBackEnabled(boolean enabled) {
		back.setVisibility(enabled? View.VISIBLE : View.GONE);
		insteadOfBack.setVisibility(enabled? View.GONE : View.VISIBLE);

		return this;
	}

	public TitleBarView setBlockContent(boolean block) {
		lytBlockContent.setVisibility(block? View.VISIBLE : View.GONE);

		return this;
	}
	
	public TitleBarView setBlockContentColor(int color) {
		lytBlockContent.setBackgroundColor(color);

		return this;
	}

	public TitleBarView showHamburger(boolean show) {
		// Overrides the caller, so the button never appears when the activity has no navigation
		// items to open.
		if (getActivity().getNavigationItems().size() == 0) {
			show = false;
		}

        btnHamburger.setVisibility(show ? View.VISIBLE : View.GONE);

		return this;
	}

	public TitleBarView showCalibrate(boolean show) {
		// This only hides the alert; passing true leaves its current visibility unchanged.
		if (!show) {
			alertNoWr.setVisibility(View.GONE);
		}

		return this;
	}

	public TitleBarView showLoading(boolean show) {

		return this;
	}

	public void setScreenOrientation(int screenOrientation) {
		// Landscape uses INVISIBLE so the wrapper keeps its space, whereas
		// disableScioAwernessButton uses GONE to remove it from layout; a later portrait call
		// makes it visible again in either case.
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewUtils.viewById(this, R.id.lytButtonsWrapper).setVisibility(View.VISIBLE);
		} else {
			ViewUtils.viewById(this, R.id.lytButtonsWrapper).setVisibility(View.INVISIBLE);
		}
	}

	public void disableScioAwernessButton() {
		ViewUtils.viewById(this, R.id.lytButtonsWrapper).setVisibility(View.GONE);
	}
}
