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
        assertEquals(screen.getHeight(), bar.getBottom());
        assertTrue(app.get().findViewById(R.id.connectionStatusIcon).getBackground() instanceof AnimationDrawable);
        app.pause().stop().destroy();
    }
}
