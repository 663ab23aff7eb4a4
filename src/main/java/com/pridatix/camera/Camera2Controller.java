/*
 * Runs the camera preview through the camera2 API. The constructor records the first back and
 * front camera ids with their sensor orientations. open picks one by facing, reads its focus modes
 * and sizes, takes a one-permit semaphore, starts a background handler thread and asks the camera
 * manager to open the device. The device callback releases the permit and builds a capture session
 * on the preview texture, and the session callback starts a repeating preview request. release
 * takes the same permit, closes the session, device and image reader, then stops the thread.
 * Device errors are posted to the listener.
 */
package com.pridatix.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Controller of all Android version 2 Camera API operations
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller extends CameraPreview {

    /**
     * Id of the thread that last called open.
     */
    long threadId;
    /**
     * Id of the background thread while it runs, and 0 once it has been stopped.
     */
    long backgroundThreadId;
    Engine engine;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;

    String[] cameraIds = { null, null };
    /**
     * Indexed like cameraIds: slot 0 is back and slot 1 is front. Each holds the sensor
     * orientation in degrees, or 90 when no camera filled that slot.
     */
    int[] cameraOrientations = { 90, 90 };
    String currentCameraId = null;
    /**
     * Held from the open request until the first device callback, and again during release, so
     * teardown waits for an open that is still in flight.
     */
    Semaphore cameraLock = new Semaphore(1);

    HandlerThread backgroundThread;
    Handler backgroundHandler;
    ImageReader imageReader;
    CaptureRequest.Builder requestBuilder;
    CaptureRequest previewRequest;
    boolean autoFocusSupported;
    boolean continuousFocusSupported;
    int hardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;

    Camera2Controller(Context context) {
        super(context);
        findCameras();
    }

    /**
     * Builds a throwaway controller only to run findCameras. That loop overwrites hardwareLevel
     * for every id, so the result is the level of the last camera listed, or LEGACY when the list
     * is empty or the first lookup threw.
     */
    static int getHardwareLevel(Context context) {
        Camera2Controller controller = new Camera2Controller(context);
        return controller.hardwareLevel;
    }

    private void findCameras() {
        CameraManager manager = (CameraManager) context
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager
                        .getCameraCharacteristics(cameraId);

                hardwareLevel = characteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // Only the first camera of each facing is kept, together with its orientation.
                // Later cameras of the same facing and external ones are skipped.
                if (facing == CameraMetadata.LENS_FACING_BACK && cameraIds[0] == null) {
                    cameraIds[0] = cameraId;
                    cameraOrientations[0] = sensorOrientation;
                } else  if (facing == CameraMetadata.LENS_FACING_FRONT && cameraIds[1] == null) {
                    cameraIds[1] = cameraId;
                    cameraOrientations[1] = sensorOrientation;
                }
            }
        } catch (Exception e) {
            Log.e("Camera2", "findCameras", e);
        }
    }

    /**
     * Reads the focus modes and stream sizes of currentCameraId. It returns false when any lookup
     * throws, and open then reports -2.
     */
    private boolean prepareCamera() {
        CameraManager manager = (CameraManager) context
                .getSystemService(Context.CAMERA_SERVICE);

        boolean success = true;
        try {
            CameraCharacteristics characteristics
                    = manager.getCameraCharacteristics(currentCameraId);

            // Both flags are reset first, so reopening on another camera does not keep the
            // previous camera's modes.
            autoFocusSupported = continuousFocusSupported = false;
            int[] availableAfModes = characteristics
                    .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for (int i = 0; i < availableAfModes.length; i++) {
                if (availableAfModes[i] == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    continuousFocusSupported = true;
                else if (availableAfModes[i] == CameraMetadata.CONTROL_AF_MODE_AUTO)
                    autoFocusSupported = true;
            }

            StreamConfigurationMap scaler = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Sizes are those offered for a SurfaceTexture output, which is the same kind of
            // target the preview renders into.
            selectPreviewSize(toPreviewSizes(scaler.getOutputSizes(SurfaceTexture.class)));

        } catch (Exception e) {
            Log.e("Camera2", "preConfig", e);
            success = false;
        }
        return success;
    }

    @Override
    int open(SurfaceTexture surface, int width, int height) {
        super.open(surface, width, height);
        apiVersion = 2;

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        threadId = Thread.currentThread().getId();

        int rc = 0;
        if (getCameraCount() == 0) {
            rc = -1;
        } else {
            currentCameraId = cameraIds[facing];
            if (currentCameraId == null) {
                facing = (facing == 0) ? 1 : 0;
                currentCameraId = cameraIds[facing];
            }

            if (!prepareCamera()) {
                rc = -2;
            } else {
                try {
                    // Waits up to 2.5 seconds for the permit. If an earlier open or a release
                    // still holds it, the timeout ends as -3.
                    if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
                        throw new RuntimeException("camera timeout");
                    // The device callbacks run on the background thread, so it starts first.
                    startBackgroundThread();
                    try {
                        manager.openCamera(currentCameraId, deviceStateCallback, backgroundHandler);
                    } catch (Exception e) {
                        // No device callback follows a failed open, so the permit is given back here.
                        cameraLock.release();
                        throw e;
                    }

                } catch (SecurityException e) {
                    rc = -3;
                    Log.e("Camera2", "open", e);
                } catch (Exception e) {
                    rc = -3;
                    Log.e("Camera2", "open", e);
                }
                // A result of 0 means only that the open was requested. The device and the session
                // arrive later on the background thread.
                if (rc == 0) {
                    setRunning(true);
                }
            }
        }
        return rc;
    }

    List<Size2> toPreviewSizes(Size[] sizes) {
        List<Size2> supportedList = new ArrayList<>(sizes.length);
        for (int i = 0; i < sizes.length; i++)
            supportedList.add(new Size2(sizes[i].getWidth(), sizes[i].getHeight()));
        return supportedList;
    }

    @Override
    void release() {
        try {
            // Blocks until any open in progress has delivered its first callback, so these fields
            // are not being set at the same moment. The session is closed before the device that
            // owns it.
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }

        // The thread is stopped only after the device is closed, because device callbacks are
        // delivered on its handler.
        if (backgroundThread != null)
            stopBackgroundThread();
        super.release();
    }

    /**
     * Moves the report onto the inherited handler's thread. Code 0 forwards error to the listener,
     * while any other code posts a task that does nothing.
     */
    void postError(int code, int error, byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                 switch (code) {
                    case 0:
                        listener.onCameraError(error);
                        break;
                }
            }
        });
    }

    /**
     * The first outcome of an open releases the permit taken there; a disconnect or error after
     * onOpened finds the field set and the permit already given back. On disconnect or error the
     * device is closed and the field cleared, and a disconnect is reported as -1.
     */
    final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            if (Camera2Controller.this.cameraDevice == null)
                cameraLock.release();
            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;
            postError(0, -1, null);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            if (Camera2Controller.this.cameraDevice == null)
                cameraLock.release();
            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;
            postError(0, error, null);
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            cameraLock.release();
            Camera2Controller.this.cameraDevice = cameraDevice;
            createCaptureSession();
        }
    };

    final CameraCaptureSession.StateCallback sessionStateCallback
            = new CameraCaptureSession.StateCallback() {

        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e("Camera2", "onConfigureFailed");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Returns early when the device was closed after the session was requested. Otherwise
            // it keeps the session and repeats a request built from the builder prepared in
            // createCaptureSession, with results on the background handler.
            if (cameraDevice == null)
                return;
            captureSession = session;
            try {
                applyCaptureSettings();
                previewRequest = requestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
            } catch (Exception e) {
                Log.e("Camera2", "onConfigured", e);
            }
        }
    };


    /**
     * Accepts only images whose size equals pictureSize. The first plane goes to the engine along
     * with its row stride, which can exceed the width: 1000 pixels wide with a 1024 stride leaves
     * 24 padding bytes per row for the engine to skip. A pixel stride above 1 closes the image and
     * throws.
     */
    final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            if (imageWidth != pictureSize.width || imageHeight != pictureSize.height) {
                Log.e("Camera2", "Wrong size buffer received");
                image.close();
            } else {
                if (planes.length < 0)
                    Log.e("Camera2", "Invalid buffer received, planes " + planes.length);
                else {
                    int rowStride = planes[0].getRowStride();
                    int pixelStride = planes[0].getPixelStride();
                    if (pixelStride > 1) {
                        image.close();
                        throw new RuntimeException("Unexpected pixel stride "+pixelStride);
                    }

                    engine.frame2(planes[0].getBuffer(), imageWidth, imageHeight, rowStride);
                    image.close();
                }
            }
        }
    };

    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request, CaptureFailure failure) {
            // Only failed requests are logged; completions and sequence ends are not handled.
            Log.e("Camera2", "Preview: request failed " + request);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                               int sequenceId, long frameNumber) {
        }
    };

    /**
     * Starts a background thread and its Handler.
     */
    void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThreadId = backgroundThread.getId();
        backgroundThread.start();
        // The handler is created after start, because getLooper waits for the started thread to
        // have its looper ready.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its Handler.
     */
    void stopBackgroundThread() {
        backgroundThreadId = 0;
        // quitSafely lets messages that are already due run before the looper exits, and join
        // waits for that. An interruption is only logged, and the fields are cleared either way.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Log.e("Camera2", "stopBackgroundThread", e);
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    @Override
    int getDisplayOrientation() {
        // Uses the slot for the current facing. A mount of 180 or 270 gives 270, anything
        // else gives 90.
        int cameraOrientation = cameraOrientations[facing];
        return (cameraOrientation == 270 || cameraOrientation == 180) ? 270 : 90;
    }

    @Override
    int getCameraCount() {
        int cnt = 0;
        if (cameraIds[0] != null)
            cnt++;
        if (cameraIds[1] != null)
            cnt++;
        return cnt;
    }

    void createCaptureSession() {
        try {

            // The texture buffer is set to previewSize so that the camera writes frames at that
            // size. previewSize must already be set at this point.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height);
            Surface previewSurface = new Surface(texture);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            final List<Surface> surfaces = new ArrayList<>(3);
            surfaces.add(previewSurface);
            // A null handler makes the session callbacks run on the calling thread's looper. This
            // method is called from onOpened, so that is the background thread.
            cameraDevice.createCaptureSession(surfaces, sessionStateCallback, null);

        } catch (Exception e) {
            Log.e("Camera2", "createCaptureSession", e);
        }
    }

    /**
     * Continuous video focus is requested only when the camera lists it. Auto exposure is always
     * turned on.
     */
    void applyCaptureSettings() {
        if (continuousFocusSupported)
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
    }
}
