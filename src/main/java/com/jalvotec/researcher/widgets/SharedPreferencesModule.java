/*
 * A debug drawer module that lists the entries of a SharedPreferences store as "key: value" text
 * lines, skipping keys named at construction. The lifecycle callbacks do nothing. All the work
 * happens in onCreateView, so the list shows the stored values at the moment the view is built.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.researcher.R;

import io.palaima.debugdrawer.base.DebugModule;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesModule implements DebugModule {

    SharedPreferences sp;

	/**
	 * Filled only in the constructor; onCreateView checks each key against it.
	 */
	HashSet<String> ignoreKeys = new HashSet<String>();
	
    public SharedPreferencesModule(Context context, SharedPreferences sp, String... keysToIgnore) {
        this.sp = sp;
        // The varargs array can be passed as an explicit null, and then no key is ignored; the
        // Context argument is not kept.
        if(keysToIgnore != null) {
        	for (String key : keysToIgnore) {
				ignoreKeys.add(key);
			}
        }
    }

    @Override public void onStart() {
    	
    }

    @Override public void onStop() {
    	
    }

    @Override public void onOpened() {
    	
    }

    @Override public void onClosed() {

    }

    @Override public void onResume() {

    }

    @Override public void onPause() {

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent) {

        LinearLayout linearLayout =
            (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_sp, parent, false);
        try {
			if (sp != null) {
				Map<String, ?> all = sp.getAll();
				Set<String> keys = all.keySet();

				for (String key : keys) {
					// Null keys are skipped before any string is built from them.
					if (key == null || ignoreKeys.contains(key)) {
						continue;
					}

					TextView item = (TextView) inflater.inflate(R.layout.debugdrawer_sp_item, linearLayout, false);
					// A null value throws here, and the catch below then ends the listing with
					// only the items added so far.
					item.setText(key + ": " + all.get(key).toString());
					linearLayout.addView(item);
				}
			}
        }  catch (Exception e) {
			e.printStackTrace();
		}
        
        return linearLayout;
    }
}
