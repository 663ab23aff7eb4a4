package com.pridatix.camera;

/**
 * Callbacks from CameraPreview. onCameraStarted fires each time the preview starts running.
 */
public interface RotationListener {
	public void onCameraStarted(int facing);

	public void onCameraError(int error);
}
