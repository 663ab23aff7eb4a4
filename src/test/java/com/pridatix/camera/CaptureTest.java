/*
 * Takes a photo and records videos through a ready camera screen, with the test drawing frames as
 * the GL thread would. Each test starts from a ready screen in video mode. openedPath drains the
 * looper and then reads the path from the ViewActivity intent that the screen started, which lets
 * it check both the file type and its contents. startRecording presses shoot in video mode and
 * feeds five drawn frames with frame-available calls, so the recording has content before it is
 * stopped either by the button or by a pause.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridatix.fisheye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Photo and video capture through the camera screen, the test acting as the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    ActivityController<CamActivity> controller;
    CamActivity cam;

    @Before
    public void setUp() {
        CameraHost.newProcess();
        controller = CameraHost.readyCamScreen();
        cam = controller.get();
    }

    /**
     * Fails unless the next started activity is the viewer; the idle lets the save finish and the
     * start happen first.
     */
    String openedPath() {
        CameraHost.idle();
        Intent intent = shadowOf(cam).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("path");
    }

    @Test
    public void photoIsSavedAndOpened() {
        // The mode starts at 0, video, so one click switches to photo before shooting.
        cam.findViewById(R.id.mode).performClick();
        cam.findViewById(R.id.shoot).performClick();
        assertEquals(CamActivity.STATE_SHOOTING, cam.state);

        // The frame drawn while shooting is the one captured; it is saved at 640 pixels wide, and
        // the state is still SAVING once the viewer has opened.
        cam.recorder.onDrawFrame(null);
        String path = openedPath();
        assertTrue(path.endsWith(".jpg"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(640, photo.getWidth());
        assertEquals(CamActivity.STATE_SAVING, cam.state);
    }

    void startRecording() {
        assertEquals(0, cam.mode);
        cam.findViewById(R.id.shoot).performClick();
        assertEquals(CamActivity.STATE_RECORDING, cam.state);
        assertTrue(cam.progressAnimator.isStarted());
        for (int i = 0; i < 5; i++) {
            // Each drawn frame is followed by a frame-available call, so the recorder gets new
            // camera frames to encode.
            cam.recorder.onDrawFrame(null);
            cam.onFrameAvailable(null);
        }
    }

    @Test
    public void videoRecordsWithTimerAndStops() {
        startRecording();
        assertEquals(R.drawable.stop, shadowOf(cam.findViewById(R.id.shoot).getBackground()).getCreatedFromResId());
        // Moving recordStart back by 65000 ms makes the elapsed time 65 s, which the timer update
        // run by the idle shows as 01:05.
        cam.recordStart -= 65000;
        CameraHost.idle();
        assertEquals("01:05", cam.recordingText.getText().toString());

        cam.findViewById(R.id.shoot).performClick();
        String path = openedPath();
        assertTrue(path.endsWith(".mp4"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void pausingFinishesTheRecording() {
        startRecording();
        // A pause alone ends the recording and opens the viewer on the mp4.
        controller.pause();
        assertTrue(openedPath().endsWith(".mp4"));
    }
}
