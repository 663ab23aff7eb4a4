/*
 * Checks the camera screen one job per test: opening the camera and recycling preview buffers, the
 * permission flow with its explanation and settings dialogs, keeping the effect and slider
 * choices, switching cameras and modes, recovering from camera errors, choosing the camera2 path,
 * and the rate and interstitial prompts. Each test starts from CameraHost.newProcess so no
 * singleton state carries over from an earlier test. Where a ready screen is needed,
 * CameraHost.readyCamScreen registers the cameras, grants the permissions and plays the GL
 * thread's renderer calls. The helpers find dialogs by fragment tag, so a test can assert that a
 * prompt is absent or press one of its buttons and then drain the main looper.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pridatix.fisheye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The camera screen's jobs, the test granting permissions and acting as the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

    @Before
    public void setUp() {
        CameraHost.newProcess();
    }

    /**
     * Returns null when no fragment has the tag, so callers can assert that a prompt is absent;
     * the casts assume the fragment is a DialogFragment that holds an AlertDialog.
     */
    static AlertDialog dialog(CamActivity cam, String tag) {
        DialogFragment fragment = (DialogFragment) cam.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Throws NullPointerException when the dialog is not up; the idle runs whatever the button
     * posted, such as a dismissal or a follow-up dialog.
     */
    static void click(CamActivity cam, String tag, int button) {
        dialog(cam, tag).getButton(button).performClick();
        CameraHost.idle();
    }

    @Test
    public void cameraOpensIntoTheRendererTextureAndGetsReady() {
        CamActivity cam = CameraHost.readyCamScreen().get();
        assertEquals(CamActivity.STATE_CAM_READY, cam.state);
        assertSame(cam.recorder.cameraTexture, cam.camera.texture);
        // Only legacy cameras are registered through ShadowCamera here, so the legacy controller
        // is the one chosen.
        assertTrue(cam.camera instanceof Camera1Controller);
        assertEquals(480, cam.camera.getPreviewSize().height);
        assertTrue(cam.findViewById(R.id.shoot).isEnabled());

        // Preview frames reach the engine, and each buffer goes back to the camera.
        ShadowCamera camera = shadowOf(((Camera1Controller) cam.camera).camera);
        byte[] frame = camera.getAddedCallbackBuffers().get(0);
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 12-bit-per-pixel YUV 4:2:0 frame at
        // the 640x480 preview size.
        assertEquals(640 * 480 * 3 / 2, frame.length);
        camera.invokePreviewCallback(frame);
        // After the callback the same array is added back as the next buffer, so the camera does
        // not run out of buffers.
        assertSame(frame, camera.getAddedCallbackBuffers().get(1));
    }

    @Test
    public void missingPermissionsAreAskedFor() {
        CamActivity cam = Robolectric.buildActivity(CamActivity.class).setup().get();
        // Without any grants, setup asks for all three of CameraHost.PERMISSIONS, and no engine is
        // created yet.
        assertEquals(3, shadowOf(cam).getLastRequestedPermission().requestedPermissions.length);
        assertNull(cam.engine);
    }

    @Test
    public void rationaleShowsTheExplanationOnceThenTheSettingsDialog() {
        // A rationale for CAMERA makes the explanation dialog come first instead of a direct
        // request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        CamActivity cam = controller.get();
        assertNotNull(dialog(cam, "dlgPermExplain"));
        click(cam, "dlgPermExplain", AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(cam).getLastRequestedPermission());

        // A resume without a grant stands for a denial that has come back; since the explanation
        // has been shown once, the settings dialog comes up instead, and its positive button
        // finishes the screen.
        controller.pause().resume();
        assertNotNull(dialog(cam, "dlgPermError"));
        click(cam, "dlgPermError", AlertDialog.BUTTON_POSITIVE);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void thirdDenialShowsTheSettingsDialog() {
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        // Setup makes the first request and this resume the second, which shows no dialog; the
        // next resume is the third and brings up the settings dialog.
        controller.pause().resume();
        assertNull(dialog(controller.get(), "dlgPermError"));
        controller.pause().resume();
        assertNotNull(dialog(controller.get(), "dlgPermError"));
    }

    @Test
    public void effectMenuSelectsAndKeepsTheChoice() {
        ActivityController<CamActivity> controller = CameraHost.readyCamScreen();
        CamActivity cam = controller.get();
        LinearLayout menu = (LinearLayout) cam.findViewById(R.id.menu);
        // The menu holds eight effect items; selecting item 3 clears the selection of item 0.
        assertEquals(8, menu.getChildCount());

        menu.getChildAt(3).performClick();
        assertTrue(menu.getChildAt(3).isSelected());
        assertFalse(menu.getChildAt(0).isSelected());
        assertEquals(3, cam.effect);

        // the engine draws the chosen effect: a photo comes out in effect 3's colour
        cam.mode = 1;
        cam.findViewById(R.id.shoot).performClick();
        cam.recorder.onDrawFrame(null);
        CameraHost.idle();
        String path = shadowOf(cam).getNextStartedActivity().getStringExtra("path");
        assertEquals(0xFF43A047, android.graphics.BitmapFactory.decodeFile(path).getPixel(5, 5));

        // The effect survives a recreate, and also a full destroy followed by a new activity, so
        // the choice is kept outside the instance state and the menu item is reselected on start.
        controller.recreate();
        assertEquals(3, controller.get().effect);
        controller.pause().stop().destroy();
        CamActivity restarted = Robolectric.buildActivity(CamActivity.class).setup().get();
        assertEquals(3, restarted.effect);
        assertTrue(((LinearLayout) restarted.findViewById(R.id.menu)).getChildAt(3).isSelected());
    }

    @Test
    public void sliderChangeGoesToTheEngineAndIsKept() {
        ActivityController<CamActivity> controller = CameraHost.readyCamScreen();
        CamActivity cam = controller.get();
        View slider = cam.findViewById(R.id.value);
        // One right key press on the slider brings the effect value to 51, and a new activity
        // built after destroy reads the same value.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(51, cam.effectValue);
        controller.pause().stop().destroy();
        assertEquals(51, Robolectric.buildActivity(CamActivity.class).setup().get().effectValue);
    }

    @Test
    public void switchCameraReopensOnTheOtherCamera() {
        CamActivity cam = CameraHost.readyCamScreen().get();
        // With two cameras, switching moves from index 0 to index 1, the front camera, whose image
        // is flipped, and the screen gets ready again.
        cam.findViewById(R.id.switchcam).performClick();
        assertEquals(1, cam.camIx);
        assertTrue(cam.camera.isFlipped());
        assertEquals(CamActivity.STATE_CAM_READY, cam.state);
    }

    @Test
    public void switchCameraWithOneCameraDoesNothing() {
        // Only camera 0 is registered, so the switch has no other index to move to and the screen
        // stays ready on camera 0.
        CameraHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraHost.grantPermissions();
        CamActivity cam = Robolectric.buildActivity(CamActivity.class).setup().get();
        CameraHost.surfaceReady(cam);
        cam.findViewById(R.id.switchcam).performClick();
        assertEquals(0, cam.camIx);
        assertEquals(CamActivity.STATE_CAM_READY, cam.state);
    }

    @Test
    public void modeButtonTogglesPhotoAndVideo() {
        CamActivity cam = CameraHost.readyCamScreen().get();
        View shoot = cam.findViewById(R.id.shoot);
        // The default mode 0 shows the record drawable on the shoot button; after one toggle the
        // mode is 1, the shoot drawable shows, and the mode button shows camcorder_sel.
        assertEquals(R.drawable.record, shadowOf(shoot.getBackground()).getCreatedFromResId());
        cam.findViewById(R.id.mode).performClick();
        assertEquals(1, cam.mode);
        assertEquals(R.drawable.shoot, shadowOf(shoot.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.camcorder_sel, shadowOf(cam.findViewById(R.id.mode).getBackground()).getCreatedFromResId());
        cam.findViewById(R.id.mode).performClick();
        assertEquals(0, cam.mode);
    }

    @Test
    public void cameraErrorRestartsOnceThenCloses() {
        CamActivity cam = CameraHost.readyCamScreen().get();
        Camera1Controller camera = (Camera1Controller) cam.camera;
        // CAMERA_ERROR_SERVER_DIED is 100; the first error reopens the camera and logs an
        // analytics error event, which reaches ShadowLog under the FirebaseAnalytics tag.
        camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera.camera);
        assertFalse(cam.isFinishing());
        assertEquals(CamActivity.STATE_CAM_READY, cam.state);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("name=error") && log.msg.contains("value=camera_100_1_0")));

        // A second error on the same screen is not retried, so the activity finishes.
        camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera.camera);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void camera2IsChosenAboveLegacyAndGetsReady() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // A FULL hardware level device is registered through the camera2 service, so
        // Camera2Controller is picked over the legacy path.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_AUTO });
        StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build();
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        CameraHost.grantPermissions();

        CamActivity cam = Robolectric.buildActivity(CamActivity.class).setup().get();
        CameraHost.surfaceReady(cam);
        assertTrue(cam.camera instanceof Camera2Controller);
        // Of the two output sizes, 1280x720 and 640x480, the preview uses 1280x720, as its height
        // of 720 shows.
        assertEquals(720, cam.camera.getPreviewSize().height);
        assertEquals(CamActivity.STATE_CAM_READY, cam.state);
    }

    /**
     * Writes the launch count straight into the user preferences with commit, which saves
     * synchronously, so the value is in place before the activity reads it.
     */
    static void storeLaunchCount(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putInt("launchCount", count).commit();
    }

    @Test
    public void rateDialogComesEvery20thLaunchWhileUnrated() {
        // A count of 20 brings up the rate dialog on a ready screen; the test below shows that 21
        // does not.
        storeLaunchCount(20);
        CamActivity cam = CameraHost.readyCamScreen().get();
        assertNotNull(dialog(cam, "dlgRate"));
    }

    @Test
    public void otherLaunchesAskForAnInterstitialWhenDue() {
        storeLaunchCount(21);
        ActivityController<CamActivity> controller = CameraHost.readyCamScreen();
        CamActivity cam = controller.get();
        assertNull(dialog(cam, "dlgRate"));
        // the first request came back with no ad
        assertNull(cam.interstitialAd);
        cam.markAdShown();
        controller.pause().resume();
        assertNotNull(cam.interstitialAd);
    }

    /**
     * Calls the private static computeMenuSlots by reflection; full is an out-parameter whose
     * first element is set by the call.
     */
    static int menuSlots(int menuDim, int itemDim, int count, boolean[] full) {
        return ReflectionHelpers.callStaticMethod(CamActivity.class, "computeMenuSlots",
                ClassParameter.from(int.class, menuDim), ClassParameter.from(int.class, itemDim),
                ClassParameter.from(int.class, count), ClassParameter.from(boolean[].class, full));
    }

    @Test
    public void menuMarginsSpreadWhenAllFitAndCutTheEdgeItemOtherwise() {
        boolean[] full = new boolean[1];
        // Five items of 100 in 1080 all fit, giving 27 and setting full; eight items of 100 in 720
        // do not fit, giving 4 and clearing full.
        assertEquals(27, menuSlots(1080, 100, 5, full));
        assertTrue(full[0]);
        assertEquals(4, menuSlots(720, 100, 8, full));
        assertFalse(full[0]);
    }
}
