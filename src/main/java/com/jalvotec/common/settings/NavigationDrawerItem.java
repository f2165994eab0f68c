/*
 * Abstract base for navigation drawer entries. Public fields hold the icon, label, click listener,
 * optional right-side view, view-load callback, layout and color. Each subclass states its kind
 * through getType. Constructors fill only the fields they take, and the rest keep their defaults.
 */
package com.jalvotec.common.settings;

import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.view.View;

@SuppressWarnings("SameParameterValue")
public abstract class NavigationDrawerItem {

    public int icon;
    public String name;
    public View.OnClickListener onClickListener;
    public int backgroundDrawable;
    public boolean isNetworkConnectionSensitive = false;
    public View customRightView;
    public OnViewLoadListener onViewLoadListener;
    @LayoutRes
    public int customView;
    @ColorRes
    public int color = Integer.MIN_VALUE;

    public interface OnViewLoadListener{
        void onViewLoad(View view);
    }

    public NavigationDrawerItem(int icon, String name) {
        super();
        this.icon = icon;
        this.name = name;
    }

    /**
     * Leaves icon at 0 and the listener null.
     */
    public NavigationDrawerItem(String name) {
        super();
        this.name = name;
    }

    public NavigationDrawerItem(int icon, String name, View.OnClickListener onClickListener) {
        super();
        this.icon = icon;
        this.name = name;
        this.onClickListener = onClickListener;
    }

    public NavigationDrawerItem(int icon, String name, android.view.View.OnClickListener onClickListener,
                                View customRightView, OnViewLoadListener onViewLoadListener) {
        super();
        this.icon = icon;
        this.name = name;
        this.onClickListener = onClickListener;
        this.customRightView = customRightView;
        this.onViewLoadListener = onViewLoadListener;
    }

    /**
     * Each concrete subclass reports which Type it is.
     */
    public abstract Type getType();


    public static enum Type {
        PROFILE, REGULAR, SELECTABLE, TITLE, SECTION_SEPARATOR, ITEM_SEPARATOR, CUSTOM, FULL_CUSTOM
    }
}
