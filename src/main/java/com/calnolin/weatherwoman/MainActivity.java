/*
 * Shows one TempSelectionFragment in the content view and lets it handle back presses first.
 */
package com.calnolin.weatherwoman;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    private TempSelectionFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so it is looked up rather
        // than added a second time.
        if (savedInstanceState == null) {
            mFragment = new TempSelectionFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        } else {
            mFragment = (TempSelectionFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // True from the fragment means it used the press.
        if (mFragment == null || !mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
