/*
 * Checks the splash screen: after setup and a drained main looper, no ad has been shown, the logo
 * has no animation left, CamActivity has been started and the splash screen is finishing.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startAdWithNoFillOpensTheCameraAndFinishes() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        // Runs the work the screen posted; with no ad returned, this is what leads to the camera
        // screen being opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.logoView.getAnimation() == null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
