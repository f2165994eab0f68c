/*
 * Pages through attribute tips, with one TipFragment for each non-empty tip string. The fragments
 * are built once in the constructor from five string resources and kept in a list. getItem hands
 * out the stored instance for a position after resetting it, and getCount reports how many tips
 * passed the empty check.
 */
package com.jalvotec.researcher.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.fragments.TipFragment;

import java.util.ArrayList;
import java.util.List;

public class TipsPagerAdapter extends FragmentStatePagerAdapter {

    private List<TipFragment> tipFragments;

    public TipsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        tipFragments = new ArrayList<TipFragment>();

        List<String> tips = new ArrayList<String>();

        tips.add(context.getString(R.string.add_attribute_tip_1));
        tips.add(context.getString(R.string.add_attribute_tip_2));
        tips.add(context.getString(R.string.add_attribute_tip_3));
        tips.add(context.getString(R.string.add_attribute_tip_4));
        tips.add(context.getString(R.string.add_attribute_tip_5));


        for (String tipText : tips) {
            // Empty strings are skipped, so there can be fewer than five pages and the later tips
            // move up to fill the gaps.
            if (StringUtils.isEmpty(tipText)) {
                continue;
            }

            TipFragment tipFragment = new TipFragment();
            tipFragment.setText(context, tipText);
            tipFragments.add(tipFragment);
        }
    }

    @Override
    public Fragment getItem(int i) {
        // The pager calls this when it needs a fragment for a position. The same stored instance
        // is handed out each time, with reset() run on it first.
        TipFragment fragment =  tipFragments.get(i);
        fragment.reset();
        return fragment;
    }

    @Override
    public int getCount() {
        return tipFragments.size();
    }
}
