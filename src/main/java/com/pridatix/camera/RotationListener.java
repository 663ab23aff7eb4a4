package com.pridatix.camera;

/**
 * Callbacks from CameraPreview. onOrientation fires each time the preview starts running.
 */
public interface RotationListener {
	public void onOrientation(int orientation);

	public void onFlip(int angle);
}
