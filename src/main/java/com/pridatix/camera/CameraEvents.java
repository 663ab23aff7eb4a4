package com.pridatix.camera;

import android.graphics.SurfaceTexture;

/**
 * Notifications for when the preview texture is ready and for each finished capture, which carries
 * its file path and how long it took in milliseconds.
 */
public interface CameraEvents {

    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    void onCaptureFinished(String path, int duration);
}
