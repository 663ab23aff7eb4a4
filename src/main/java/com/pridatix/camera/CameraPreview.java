/*
 * Base for camera controllers. create picks Camera2Controller on API 21+ unless the device reports
 * legacy hardware, otherwise Camera1Controller, then sets the listener and facing. The class keeps
 * the surface texture and size, chooses a preview size from the supported list, and reports each
 * start through setRunning. Switching facing runs release and then open with the saved texture and
 * size.
 */
package com.pridatix.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Handler;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview {

	public class Size2 {
		Size2(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Width-to-height ratio times 100 by integer division; for example, 1920×1080 gives 177.
		 */
		int aspectRatio() {
			return width * 100 / height;
		}

		int width, height;
	}

	static class SizeComparator implements Comparator<Size2> {

		@Override
		public int compare(Size2 one, Size2 another) {
			// Sorts the tallest sizes first.
			return Integer.signum(another.height - one.height);
		}
	}

	/**
	 * Takes the tallest size no higher than maxHeight with a ratio of at least 130. Among sizes of
	 * that same height it takes the one closest to defaultRatio, keeping the earlier one on a tie.
	 * For example, with ratio 177 and sizes 1920×1080, 1440×1080 and 1280×720: 1920×1080 (diff 0)
	 * beats 1440×1080 (diff 44), and 720 stops the loop. With no match it falls back to the
	 * tallest size; an empty list throws.
	 */
	private static Size2 chooseSize(List<Size2> list, int maxHeight, int defaultRatio) {
		Collections.sort(list, new SizeComparator());
		Size2 size2 = null;
		for(Size2 s : list){
			if(s.aspectRatio() >= 130 && s.height <= maxHeight) {
				if (size2 == null){
					size2 = s;
				} else if(s.height < size2.height){
					break;
				} else	{
					int ratio0 = size2.width * 100 / size2.height;
					int ratio1 = s.width * 100 / s.height;
					if(Math.abs(defaultRatio - ratio0) <= Math.abs(defaultRatio - ratio1)){
						s = size2;
					}
					size2 = s;
				}
			}
		}
		return size2 != null ? size2 : list.get(0);
	}

	int getCameraCount(){
		return 0;
	}

	int getDisplayOrientation(){

		return 90;
	}

	int getApiVersion(){
		return apiVersion;
	}

	boolean isFlipped() {
		return facing == 1;
	}

	protected CameraPreview(Context context) {
		this.context = context;
	}

	static CameraPreview create(Context context, RotationListener listener, int facing) {
		CameraPreview cameraPreview = null;
		if(Build.VERSION.SDK_INT >= 21){
			if(Camera2Controller.getHardwareLevel(context) != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY){
				cameraPreview = new Camera2Controller(context);
			}
		}
		if(cameraPreview == null){
			cameraPreview = new Camera1Controller(context);
		}
		cameraPreview.listener = listener;
		cameraPreview.facing = facing;
		return cameraPreview;
	}

	int open(SurfaceTexture texture, int width, int height) {
		setRunning(false);
		this.texture = texture;
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		return -1;
	}

	Size2 getPreviewSize() {
		return previewSize;
	}

	void setFacing(int facing) {
		this.facing = facing;
		restart();
	}

	void restart(){
		// Saved first because release clears the texture field.
		SurfaceTexture texture = this.texture;
		release();
		open(texture, surfaceWidth, surfaceHeight);
	}

	Size2 selectPreviewSize(List<Size2> sizes) {
		// Surface width times 100 over height is compared with each size's ratio; 1080 caps the
		// preview height.
		int surfaceRatio = surfaceWidth * 100 / surfaceHeight;
		previewSize = chooseSize(sizes, 1080, surfaceRatio);
		return previewSize;
	}

	void release(){
		texture = null;
	}

	/**
	 * Each switch to running reports the current facing, so listener must be set; create does
	 * this.
	 */
	protected void setRunning(boolean isRunning) {
		running = isRunning;
		if(isRunning){
			listener.onCameraStarted(facing);
		}
	}

	SurfaceTexture texture;
	Handler handler = new Handler();
	int facing;
	int surfaceWidth, surfaceHeight;
	int apiVersion = -1;
	boolean running;
	Size2 pictureSize, previewSize;

	protected Context context;

	RotationListener listener;
}
