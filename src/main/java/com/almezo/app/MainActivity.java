/*
 * Inflates the main layout and, on a first creation only, adds a ConnectionBarFragment to the
 * activityBackground container. The fragment gets the main view's id in its arguments under
 * "viewid".
 */
package com.almezo.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // A recreated activity gets its connection bar back from the saved fragment state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The bar gives this view a bottom margin equal to its own height; without "viewid"
            // the margin is left alone.
            args.putInt("viewid", R.id.mainView);
            ConnectionBarFragment connectionBar = new ConnectionBarFragment();
            connectionBar.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.activityBackground, connectionBar).commit();
        }
    }
}
