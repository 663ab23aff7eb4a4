/*
 * The fields are mutable; MediaUtils.listMedia sets kind from the MIME type prefix.
 */
package com.pridatix.camera;

/**
 * One photo or video of the album: its MediaStore id and its kind (1 photo, 0 video).
 */
public class MediaItem {

	MediaItem(long id, int kind) {
		this.id = id;
		this.kind = kind;
	}

	long id;
	int kind;
}
