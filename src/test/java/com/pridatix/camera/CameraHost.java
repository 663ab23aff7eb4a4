/*
 * Supplies the host's side for the tests and the start run. It registers legacy cameras with
 * ShadowCamera, grants the app's permissions on the shadow application, drains the main looper,
 * and calls the camera screen's renderer the way the GL thread would. newProcess clears the app's
 * singletons so that every test starts as a fresh launch. readyCamScreen combines the other
 * helpers in the order the screen needs: first cameras and grants, then setup, then the surface.
 */
package com.pridatix.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part for the tests and the start: cameras, granted permissions, the main looper, and
 * the GL thread that calls the camera screen's renderer.
 */
class CameraHost {

    /**
     * These are the three permissions CamActivity asks for; granting fewer would leave a request
     * pending at setup.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /** A new process: the app's process-wide singletons start again. */
    static void newProcess() {
        // With the instance cleared, the next getInstance reads the stored preferences again and
        // counts a new launch, as DialogsTest shows.
        UserPrefs.instance = null;
        AdTimer.getInstance().setAdShown(false);
        AdTimer.getInstance().setLastAdTime(0);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report a sensor orientation of 90.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void addBackAndFrontCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the GL thread once the GL view has its surface: created, changed, then a first frame. */
    static void surfaceReady(CamActivity activity) {
        RecordingRenderer renderer = activity.recorder;
        renderer.onSurfaceCreated(null, null);
        // previewSize is passed as both the width and the height of the surface; the idle then
        // runs what the callbacks posted to the main thread, before the first frame is drawn.
        renderer.onSurfaceChanged(null, activity.previewSize, activity.previewSize);
        idle();
        renderer.onDrawFrame(null);
    }

    /** A camera screen with both cameras and all permissions, run until ready. */
    static ActivityController<CamActivity> readyCamScreen() {
        // The cameras and grants must be in place before setup, or the screen asks for permissions
        // instead of opening a camera.
        addBackAndFrontCameras();
        grantPermissions();
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        surfaceReady(controller.get());
        return controller;
    }
}
