/*
 * Checks the stored user settings and the two dialogs of the camera screen. The launch count and
 * the rated flag are read through UserPrefs, and CameraHost.newProcess stands for a restart, so
 * every getInstance after it counts one more launch. The rate dialog's three buttons are pressed
 * in turn, and the test checks what each one does to the rated flag and which activity it starts.
 * The about dialog test first answers the rate dialog, which is up on a first launch, and then
 * opens the privacy page from the info button.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.pridatix.fisheye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate and about dialogs of the camera screen, and the settings behind the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void setUp() {
        CameraHost.newProcess();
    }

    @Test
    public void launchCountAndRatedFlagLastAcrossRestarts() {
        // The first instance reads a count of 0; each simulated restart adds one, giving 1 and
        // then 2.
        assertEquals(0, UserPrefs.getInstance(RuntimeEnvironment.getApplication()).getLaunchCount());
        CameraHost.newProcess();
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, prefs.getLaunchCount());
        assertFalse(prefs.isRated());
        prefs.setRated(true);
        CameraHost.newProcess();
        prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getLaunchCount());
        assertTrue(prefs.isRated());
    }

    @Test
    public void rateDialogAnswersLaterNeverAndRateNow() {
        // the first launch, unrated: the dialog is up
        CamActivity cam = CameraHost.readyCamScreen().get();
        // The neutral button answers later, which leaves the flag unset, so the dialog can come
        // back.
        CamActivityTest.click(cam, "dlgRate", AlertDialog.BUTTON_NEUTRAL);
        assertFalse(cam.settings.isRated());

        // The dialog is shown again directly; the idle lets its fragment be added before the
        // button is looked up.
        RateDialog.showRateDialog(cam);
        CameraHost.idle();
        // The negative button answers never, which sets the rated flag without opening any
        // activity.
        CamActivityTest.click(cam, "dlgRate", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cam.settings.isRated());
        assertNull(shadowOf(cam).getNextStartedActivity());

        cam.settings.setRated(false);
        RateDialog.showRateDialog(cam);
        CameraHost.idle();
        // The positive button sets the flag and opens the market_url string as the intent's data.
        CamActivityTest.click(cam, "dlgRate", AlertDialog.BUTTON_POSITIVE);
        assertTrue(cam.settings.isRated());
        Intent store = shadowOf(cam).getNextStartedActivity();
        assertEquals(cam.getString(R.string.market_url), store.getDataString());
    }

    @Test
    public void aboutDialogOpensThePrivacyPage() {
        CamActivity cam = CameraHost.readyCamScreen().get();
        // The rate dialog is up on this first launch, so it is answered first and only the about
        // dialog remains.
        CamActivityTest.click(cam, "dlgRate", AlertDialog.BUTTON_NEUTRAL);
        cam.findViewById(R.id.info).performClick();
        CameraHost.idle();
        CamActivityTest.click(cam, "dlgInfo", AlertDialog.BUTTON_NEUTRAL);
        Intent page = shadowOf(cam).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(cam.getString(R.string.url_privacy), page.getDataString());
    }
}
