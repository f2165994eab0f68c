/*
 * Shows a static weak-signal screen from its layout, with a blank title and the title bar's
 * hamburger hidden.
 */
package com.jalvotec.researcher.activities;

import android.os.Bundle;

import com.jalvotec.researcher.R;

public class WeakSignalActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weak_signal);
        setTitle(" ");
        getTitleBarView().showHamburger(false);
    }
}
