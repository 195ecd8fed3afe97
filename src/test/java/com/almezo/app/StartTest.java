/*
 * Starts MainActivity under Robolectric and checks that the connection bar is shown with its
 * bottom edge at the bottom of the activityBackground container. It also checks that the
 * connection status icon's background is an AnimationDrawable, which the bar's pulse runs.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void activityOpensWithTheConnectionBarAtItsBottom() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        View bar = app.get().findViewById(R.id.connectionBar);
        View screen = app.get().findViewById(R.id.activityBackground);
        assertTrue(bar.isShown());
        int[] barAt = new int[2];
        int[] screenAt = new int[2];
        bar.getLocationInWindow(barAt);
        screen.getLocationInWindow(screenAt);
        // Each view's top in window coordinates plus its height gives its bottom edge, and the two
        // bottoms must match.
        assertEquals(screenAt[1] + screen.getHeight(), barAt[1] + bar.getHeight());
        assertTrue(app.get().findViewById(R.id.connectionStatusIcon).getBackground() instanceof AnimationDrawable);
        app.pause().stop().destroy();
    }
}
