/*
 * Drives one cold start end to end and prints what a user would see. A launcher intent builds
 * StartActivity, the main looper is drained, and the intent that StartActivity started is used to
 * build CamActivity. CamActivity's permission request is answered with every permission granted,
 * the screen is paused and resumed, and the renderer is taken through its first surface and frame.
 * Then the state, camera, preview size, menu and mode are printed. Fake cameras, grants and looper
 * work all go through CameraHost, and the cameras must be registered before the first activity is
 * built.
 */
package com.pridatix.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.pridatix.fisheye.R;

/**
 * Starts the app under Robolectric as a phone would (README: the start command), not a test. The
 * host's part: the launcher's intent, a back and a front camera, a user who grants the
 * permissions, and the GL thread's renderer calls. Prints each screen and the ready camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static void print(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() {
        CameraHost.addBackAndFrontCameras();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        Activity screen = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        print("screen " + screen.getClass().getSimpleName());
        // Runs the work StartActivity posted to the main looper; next is used without a null
        // check, so the start of the camera screen must have happened by this point.
        CameraHost.idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        print("finished " + screen.isFinishing() + ", opens " + next.getComponent().getShortClassName());

        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class, next).setup();
        CamActivity cam = controller.get();
        print("screen " + cam.getClass().getSimpleName());
        ShadowActivity.PermissionsRequest request = shadowOf(cam).getLastRequestedPermission();
        print("asks for " + String.join(", ", request.requestedPermissions));
        // Later permission checks read the grants held by the shadow application; the results
        // array below only reaches the callback, so both are set.
        CameraHost.grantPermissions();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The request code is echoed from the recorded request, so the activity receives the same
        // code it asked with.
        cam.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // the permission dialog covered the screen: it comes back
        controller.pause().resume();
        CameraHost.surfaceReady(cam);

        LinearLayout menu = (LinearLayout) cam.findViewById(R.id.menu);
        CameraPreview.Size2 size = cam.camera.getPreviewSize();
        print("camera screen state " + cam.state + (cam.state == CamActivity.STATE_CAM_READY ? " (ready)" : ""));
        print("camera " + cam.camera.getClass().getSimpleName() + " #" + cam.camIx + ", preview " + size.width + "x" + size.height);
        print("effects in the menu " + menu.getChildCount() + ", selected " + cam.effect + ", value " + cam.effectValue);
        // A mode of 1 prints as photo and any other value as video.
        print("mode " + (cam.mode == 1 ? "photo" : "video"));
    }
}
