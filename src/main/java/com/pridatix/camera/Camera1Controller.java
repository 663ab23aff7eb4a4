/*
 * Runs the camera preview through the older android.hardware.Camera API. The constructor records
 * the first back and front camera ids. open picks one of them by the inherited facing and falls
 * back to the other side, then opens and configures it. It then streams NV21 frames into one
 * reused buffer, which onPreviewFrame passes to the engine and gives back to the camera. release
 * stops the callbacks and the preview before freeing the device, and camera errors are passed on
 * to the listener.
 */
package com.pridatix.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Camera1Controller extends CameraPreview implements Camera.ErrorCallback, Camera.PreviewCallback {

    Engine engine;
    /**
     * Slot 0 holds the first back-facing camera id and slot 1 the first front-facing one. -1 means
     * none was found. Both slots are indexed by facing.
     */
    int[] cameraIdsByFacing = { -1, -1 };
    int currentCameraId = -1;
    Camera camera;
    int previewFormat;

    protected Camera1Controller(Context context) {
        super(context);
        findCameras();
    }

    /**
     * Walks every camera id and keeps only the first one of each facing. With ids 0 back, 1 front
     * and 2 back, the slots end as {0, 1}, and other facings are ignored.
     */
    private void findCameras() {
        int cameraCount = Camera.getNumberOfCameras();
        for (int id = 0; id < cameraCount; id++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraIdsByFacing[0] < 0)
                cameraIdsByFacing[0] = id;
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraIdsByFacing[1] < 0)
                cameraIdsByFacing[1] = id;
        }
    }

    /**
     * Prefers continuous video focus, then auto focus, and leaves the focus mode alone when
     * neither is offered or the list is null. It also sets previewSize, which open uses to size
     * the frame buffer and onPreviewFrame reports to the engine, so it must run before either of
     * them.
     */
    private void configureParameters() {
        Camera.Parameters params = camera.getParameters();

        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes != null) {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // The inherited selector chooses among the supported sizes, and its result is both stored
        // in the field and written into the parameters.
        previewSize = selectPreviewSize(toPreviewSizes(params.getSupportedPreviewSizes()));
        params.setPreviewSize(previewSize.width, previewSize.height);

        previewFormat = ImageFormat.NV21;
        params.setPreviewFormat(previewFormat);
        camera.setParameters(params);
    }

    @Override
    int open(SurfaceTexture surface, int width, int height) {
        super.open(surface, width, height);
        apiVersion = 1;

        int rc = 0;
        // A camera count of 0 means no back or front camera. Return codes are -1 for no camera,
        // -2 when open failed, -3 when the preview could not start, and 0 for success.
        if (getCameraCount() == 0) {
            rc = -1;
        } else {
            // For example, a phone with only a front camera has slots {-1, 0}. Facing 0 yields -1,
            // so facing flips to 1 and id 0 is used. Because the count is not zero, the flipped
            // slot is always set, and the new facing stays in the field.
            currentCameraId = cameraIdsByFacing[facing];
            if (currentCameraId < 0) {
                facing = (facing == 0) ? 1 : 0;
                currentCameraId = cameraIdsByFacing[facing];
            }

            boolean success = false;
            try {
                camera = Camera.open(currentCameraId);
                success = true;
            } catch (Exception e) {
                Log.e("Camera1", "Camera.open", e);
            }
            if (!success) {
                rc = -2;
            } else {

                configureParameters();
                try {
                    // One NV21 frame buffer, handed back to the camera by onPreviewFrame.
                    engine = Engine.get(context);
                    camera.setPreviewCallbackWithBuffer(this);
                    // Size in bytes is width times height times bits per pixel over 8. NV21 has 12
                    // bits per pixel, so 640x480 gives 460800 bytes.
                    camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height
                            * ImageFormat.getBitsPerPixel(previewFormat) / 8]);
                    camera.setPreviewTexture(texture);
                    camera.startPreview();
                } catch (Exception e) {
                    Log.e("Camera1", "Unable to start camera preview", e);
                    rc = -3;
                }
                // The error callback and the running flag are set only once the preview has
                // actually started.
                if (rc == 0) {
                    camera.setErrorCallback(this);
                    setRunning(true);
                }
            }
        }
        return rc;
    }

    @Override
    void release() {
        // Clears the frame callback before stopping the preview and freeing the device. Nulling
        // the field makes a repeated release skip this block.
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.release();
    }

    List<Size2> toPreviewSizes(List<Camera.Size> sizes) {
        List<Size2> supportedList = new ArrayList<>(sizes.size());
        for (Camera.Size pz : sizes)
            supportedList.add(new Size2(pz.width, pz.height));
        return supportedList;
    }

    @Override
    int getDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Needs open to have set currentCameraId. A camera mounted at 180 or 270 degrees gives
        // 270, and one at 0 or 90 gives 90.
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        return (cameraInfo.orientation == 270 ||
                cameraInfo.orientation == 180) ? 270 : 90;
    }

    @Override
    int getCameraCount() {
        int cameraCount = 0;
        if (cameraIdsByFacing[0] >= 0)
            cameraCount++;
        if (cameraIdsByFacing[1] >= 0)
            cameraCount++;
        return cameraCount;
    }

    @Override
    public void onError(int error, Camera camera) {
        listener.onCameraError(error);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer is handed back only after the engine returns, so the engine must be done with
        // data by then. With a single buffer, the camera has nothing to fill until this line runs.
        engine.frame(data, previewSize.width, previewSize.height);
        camera.addCallbackBuffer(data);
    }
}
