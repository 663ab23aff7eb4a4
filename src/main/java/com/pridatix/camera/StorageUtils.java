/*
 * Builds file locations for the app: its private files folder, and new capture paths in the shared
 * media folder, the same folder MediaUtils.listMedia filters by.
 */
package com.pridatix.camera;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.Date;

public class StorageUtils {

	/**
	 * The app's own folder under the public DCIM directory, where photos and videos are saved.
	 */
	static final String FOLDER = "Fisheye";

	static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	static boolean isMainThread() {
		// A thread with no Looper gets null from myLooper, so it does not count as the main
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static File getMediaDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
	}

	static String newPhotoPath(Context context) {
		return newMediaPath(".jpg");
	}

	static String newVideoPath(Context context) {
		return newMediaPath(".mp4");
	}

	/**
	 * A name from the current time, so names sort in time order. Makes the folder when missing.
	 */
	private static String newMediaPath(String extension) {
		File dir = getMediaDir();
		dir.mkdirs();
		// Photo and video names differ only by extension.
		return new File(dir, CaptureNaming.dateFormat.format(new Date()) + extension).getPath();
	}
}
