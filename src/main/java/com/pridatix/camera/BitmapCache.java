/*
 * An LruCache whose sizeOf is not overridden, so each bitmap counts as one entry whatever its
 * pixel size; count is an entry limit.
 */
package com.pridatix.camera;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by media id. Holds at most count of them and drops the least recently used first.
 */
public class BitmapCache {

	private final LruCache<Integer, Bitmap> cache;

	BitmapCache(int count) {
		cache = new LruCache<>(count);
	}

	Bitmap getBitmap(int id) {
		return cache.get(id);
	}

	void putBitmap(int id, Bitmap bitmap) {
		cache.put(id, bitmap);
	}

	void clear() {
		cache.evictAll();
	}
}
