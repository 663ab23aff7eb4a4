package com.pridatix.camera;

import android.graphics.SurfaceTexture;

/**
 * Notifications for when the preview texture is ready and for camera errors, which carry a message
 * and a code.
 */
public interface CameraEvents {

    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    void onCameraError(String error, int errorCode);
}
