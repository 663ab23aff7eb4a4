/*
 * Queries the external MediaStore Files table for the app's captures. listMedia filters by MIME
 * prefix and folder, and the id and path lookups share queryColumn. deleteMedia combines one
 * lookup with removing the file and its row. Read failures are logged and come back as null, or as
 * 0 for a missing id.
 */
package com.pridatix.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's photos and videos as the MediaStore lists them.
 */
public class MediaUtils {

	static final String TAG = "MediaUtils";

	static Uri filesUri() {
		return MediaStore.Files.getContentUri("external");
	}

	/**
	 * The photos and videos in the app's folder, newest first. Null when the store can't be read.
	 */
	static List<MediaItem> listMedia(Context context) {
		String[] projection = { FileColumns._ID, FileColumns.MIME_TYPE };
		// The parentheses matter: AND binds tighter than OR, so without them any image anywhere in
		// the store would match.
		String selection = "(" + FileColumns.MIME_TYPE + " LIKE ? OR " + FileColumns.MIME_TYPE + " LIKE ?) AND "
				+ FileColumns.DATA + " LIKE ?";
		// The folder path ends with a separator before the wildcard, so a sibling folder whose
		// name starts with the same letters is not matched.
		String[] args = { "image/%", "video/%", StorageUtils.getMediaDir().getPath() + File.separator + "%" };
		// Newest addition comes first, and the id breaks ties between files added in the same
		// second, so the order is stable.
		try (Cursor cursor = context.getContentResolver().query(filesUri(), projection, selection, args,
				FileColumns.DATE_ADDED + " DESC, " + FileColumns._ID + " DESC")) {
			if (cursor == null)
				return null;
			List<MediaItem> items = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				// Only the image/ prefix gives 1; every other row passed the video/% filter and
				// gets 0.
				int kind = cursor.getString(1).startsWith("image/") ? 1 : 0;
				items.add(new MediaItem(cursor.getLong(0), kind));
			}
			return items;
		} catch (Exception e) {
			Log.e(TAG, "listMedia", e);
			return null;
		}
	}

	/**
	 * The store's id of the file at path, 0 when it is not listed.
	 */
	static int getIdByPath(Context context, String path) {
		String id = queryColumn(context, FileColumns._ID, FileColumns.DATA + "=?", path);
		return id == null ? 0 : Integer.parseInt(id);
	}

	/**
	 * The path of the file with this id, null when it is not listed.
	 */
	static String getPathById(Context context, int id) {
		return queryColumn(context, FileColumns.DATA, FileColumns._ID + "=?", String.valueOf(id));
	}

	private static String queryColumn(Context context, String column, String selection, String arg) {
		try (Cursor cursor = context.getContentResolver().query(filesUri(), new String[] { column },
				selection, new String[] { arg }, null)) {
			// A null cursor and an empty result both give null.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			Log.e(TAG, "query " + column, e);
			return null;
		}
	}

	/**
	 * The store's thumbnail of the photo (kind 1) or video (kind 0) with this id, null when there
	 * is none.
	 */
	static Bitmap getThumbnail(Context context, int id, int kind) {
		ContentResolver resolver = context.getContentResolver();
		try {
			// Any kind other than 1 is asked for as a video.
			return kind == 1
					? MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
					: MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			Log.e(TAG, "getThumbnail", e);
			return null;
		}
	}

	/**
	 * Deletes the file and its entry in the store.
	 */
	static void deleteMedia(Context context, String path) {
		// A path with no row gives 0, and then only the file is removed.
		int id = getIdByPath(context, path);
		new File(path).delete();
		if (id > 0)
			context.getContentResolver().delete(ContentUris.withAppendedId(filesUri(), id), null, null);
	}
}
