/*
 * Renders a list of navigation drawer items as rows whose layout and behaviour depend on each
 * item's type. getViewTypeCount and getItemViewType give the list one view type per Type value,
 * keyed by ordinal. getView inflates a fresh row for the item at the given position, wires its
 * click listener, greys out network-dependent rows while offline and finally passes the row to the
 * item's onViewLoadListener. The context has to be an Activity, because its layout inflater is
 * used.
 */
package com.jalvotec.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.common.R;
import com.jalvotec.common.settings.NavigationDrawerItem;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

	private final Context context;
	/**
	 * This is the same list passed to ArrayAdapter, so getView and the superclass read the same
	 * items.
	 */
	private List<NavigationDrawerItem> data;

	public NavigationDrawerAdapter(Context context, DrawerLayout mDrawerLayout, List<NavigationDrawerItem> data) {
		// Resource id 0 is passed because getView inflates every row itself.
		super(context, 0, data);
		this.context = context;
		this.data = data;
	}

	@Override
	public int getViewTypeCount() {
		// One recycling pool per Type value; the count must stay fixed while the adapter is
		// attached to a list.
		return NavigationDrawerItem.Type.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Ordinals run from 0 to count minus 1, the range ListView expects.
		return data.get(position).getType().ordinal();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The recycled view v is never reused; every call inflates a new row.
		final NavigationDrawerItem choice = data.get(position);
		View rootView = null;
		// This cast throws ClassCastException if the adapter was built with a context that is not
		// an Activity.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		switch (choice.getType()) {
		case PROFILE:
			rootView = handleProfile(context, parent, choice, inflater);
			break;
		case REGULAR:
			rootView = inflater.inflate(R.layout.drawer_list_item_regular, parent, false);
			rootView.setClickable(true);
			ImageView regularImage = (ImageView) rootView.findViewById(R.id.navDrawerImageView);
			TextView regulrText = (TextView) rootView.findViewById(R.id.navDrawerTextView);
			rootView.findViewById(R.id.details).setBackgroundColor(context.getResources().getColor(R.color.transparent));
			regularImage.setImageResource(choice.icon);
			regulrText.setText(choice.name);
			// REGULAR, FULL_CUSTOM and CUSTOM rows call the item's listener with no null check, so
			// those items need a listener.
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					choice.onClickListener.onClick(v);
				}
			});

			// Connectivity is read once, when the row is built; the row changes state only when
			// getView runs again, for example after notifyDataSetChanged.
			rootView.setEnabled(true);
			if (choice.isNetworkConnectionSensitive) {
				boolean networkConnect = NetworkUtils.isNetworkConnected(context);

				if (networkConnect) {
					rootView.setEnabled(true);
					regularImage.clearColorFilter();
					regulrText.setTextColor(getContext().getResources().getColor(R.color.black));
					rootView.findViewById(R.id.offline).setVisibility(View.GONE);
				} else {
					// A disabled row still takes the tap, but its click listener does not fire.
					rootView.setEnabled(false);
					regularImage.setColorFilter(context.getResources().getColor(R.color.grey_scale));
					regulrText.setTextColor(getContext().getResources().getColor(R.color.grey_scale));
					rootView.findViewById(R.id.offline).setVisibility(View.VISIBLE);
				}
			}

			break;
		case FULL_CUSTOM:
			rootView = inflater.inflate(choice.customView, parent, false);
			rootView.setClickable(true);

			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					choice.onClickListener.onClick(v);
				}
			});

			rootView.setEnabled(true);

			break;
		case CUSTOM:
			rootView = inflater.inflate(R.layout.drawer_list_item_custom, parent, false);

			rootView.setClickable(true);
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.custom);
			ImageView customImage = (ImageView) rootView.findViewById(R.id.navDrawerImageView);
			TextView customText = (TextView) rootView.findViewById(R.id.navDrawerTextView);
			// customRightView is one View shared across calls, and a View can have only one
			// parent, so it is detached from the previous row first; otherwise addView would throw
			// IllegalStateException.
			if (choice.customRightView.getParent() != null) {
				((ViewGroup) choice.customRightView.getParent()).removeView(choice.customRightView);
			}
			layout.addView(choice.customRightView);
			rootView.findViewById(R.id.details).setBackgroundColor(context.getResources().getColor(R.color.transparent));
			customImage.setImageResource(choice.icon);
			customText.setText(choice.name);
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					choice.onClickListener.onClick(v);
				}
			});

			break;
		case TITLE:
			rootView = inflater.inflate(R.layout.drawer_list_item_title, parent, false);

			// Titles and separators ignore taps.
			rootView.setClickable(false);
			rootView.setOnClickListener(null);

			break;
		case ITEM_SEPARATOR:
			rootView = inflater.inflate(R.layout.drawer_list_item_item_separator, parent, false);

			rootView.setClickable(false);
			rootView.setOnClickListener(null);

			// Integer.MIN_VALUE marks that no color was chosen, which keeps the layout's own
			// separator color.
			if (choice.color != Integer.MIN_VALUE) {
				rootView.findViewById(R.id.sep).setBackgroundColor(choice.color);
			}
			break;

		case SECTION_SEPARATOR:
			rootView = inflater.inflate(R.layout.drawer_list_item_section_separator, parent, false);

			rootView.setClickable(false);
			rootView.setOnClickListener(null);

			if (choice.color != Integer.MIN_VALUE) {
				rootView.findViewById(R.id.sep).setBackgroundColor(choice.color);
			}
			break;

		case SELECTABLE:
			rootView = inflater.inflate(R.layout.drawer_list_item_selectable, parent, false);
			ImageView selectableImage = (ImageView) rootView.findViewById(R.id.navDrawerImageView);
			TextView selectableText = (TextView) rootView.findViewById(R.id.navDrawerTextView);
			rootView.findViewById(R.id.details).setBackgroundColor(context.getResources().getColor(R.color.transparent));
			selectableImage.setImageResource(choice.icon);
			selectableText.setText(choice.name);
			// Without a listener, a selectable row is not clickable and gets the
			// button_blue_border drawable as its detail background.
			if (choice.onClickListener == null) {
				rootView.setClickable(false);
				rootView.setOnClickListener(null);
				rootView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
				// The getDrawable overload that takes a theme only exists from Lollipop on; older
				// versions use the one without a theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					rootView.findViewById(R.id.details).setBackground(context.getResources().getDrawable(R.drawable.button_blue_border, null));
				} else {
					rootView.findViewById(R.id.details).setBackground(context.getResources().getDrawable(R.drawable.button_blue_border));
				}
			} else {
				rootView.setClickable(true);
				rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						choice.onClickListener.onClick(v);
					}
				});
			}
			rootView.setEnabled(true);
			if (choice.isNetworkConnectionSensitive) {
				boolean networkConnect = NetworkUtils.isNetworkConnected(context);
				if (networkConnect) {
					rootView.setEnabled(true);
					selectableImage.clearColorFilter();
					selectableText.setTextColor(getContext().getResources().getColor(R.color.black));
					rootView.findViewById(R.id.offline).setVisibility(View.GONE);
				} else {
					rootView.setEnabled(false);
					selectableImage.setColorFilter(context.getResources().getColor(R.color.grey_scale));
					rootView.findViewById(R.id.offline).setVisibility(View.VISIBLE);
					selectableText.setTextColor(getContext().getResources().getColor(R.color.grey_scale));
				}
			}
			break;
		default:
			break;
		}

		// Runs last, after all type-specific setup, so changes the listener makes to the row are
		// not overwritten.
		if (choice.onViewLoadListener != null) {
			choice.onViewLoadListener.onViewLoad(rootView);
		}

		return rootView;
	}

	private static final class ViewHolder {

	}

	/**
	 * Subclasses can override this to change the profile row; only the clickme area, not the whole
	 * row, triggers the item's listener, which must be non-null.
	 */
	protected View handleProfile(Context context, ViewGroup parent, final NavigationDrawerItem choice, LayoutInflater inflater) {

		View rootView = inflater.inflate(R.layout.drawer_list_item_profile, parent, false);
		LinearLayout root = (LinearLayout) rootView.findViewById(R.id.root);

		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.clickme);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choice.onClickListener.onClick(v);
			}
		});

		root.setBackgroundResource(choice.backgroundDrawable);
		ImageView avatar = (ImageView) rootView.findViewById(R.id.profileImage);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		name.setText(choice.name);
		avatar.setImageResource(choice.icon);

		return rootView;
	}
}
