/*
 * Runs AlbumActivity under Robolectric against the shadow MediaStore. External storage is set to
 * the media folder's grandparent, because the media folder is the root, then DCIM, then the app
 * folder. Each test fills or replaces the store, starts the activity, and waits until the album
 * either shows its message or lists items, so the list need not be ready when setup returns. The
 * assertions then check the grid, the thumbnails, a tap that opens ViewActivity, and the empty and
 * error messages.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pridatix.fisheye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The album grid over the host's MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        CameraHost.newProcess();
        // the store's files lie where the public DCIM directory is
        ShadowEnvironment.setExternalStorageDirectory(StorageUtils.getMediaDir().getParentFile().getParentFile().toPath());
    }

    /** Inserts a file of the app's folder into the store; returns its path. */
    static String addMedia(Uri collection, String name, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The relative path places the file in the folder that listMedia filters on.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + StorageUtils.FOLDER);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        // The store chooses the absolute path. It is read back from the DATA column so the test
        // can compare it with the viewer's path extra.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Runs at most 300 rounds, each advancing the main looper by 20 ms and sleeping 10 ms of
        // real time. A condition still false after that returns silently, and the next assertion
        // fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static TextView message(AlbumActivity album) {
        TextView message = (TextView) album.findViewById(R.id.message);
        waitFor(() -> message.getVisibility() == View.VISIBLE || album.adapter.getItemCount() > 0);
        return message;
    }

    @Test
    public void listsItemsWithThumbnailsAndTapOpensTheViewer() {
        // Every thumbnail query returns this 8 by 8 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        String photo = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "20260101_100000.jpg", "image/jpeg");
        // The video row is inserted second and gets the larger id. If both rows share a date-added
        // value, newest-first order puts the video at position 0 and the photo at 1.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "20260101_110000.mp4", "video/mp4");

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals(View.GONE, message(album).getVisibility());
        assertEquals(2, album.adapter.getItemCount());
        // Waits until the holder at position 1 is bound and its thumbnail is set.
        waitFor(() -> album.grid.findViewHolderForAdapterPosition(1) != null
                && ((AlbumAdapter.AlbumViewHolder) album.grid.findViewHolderForAdapterPosition(1)).thumb.getDrawable() != null);
        AlbumAdapter.AlbumViewHolder holder = (AlbumAdapter.AlbumViewHolder) album.grid.findViewHolderForAdapterPosition(1);
        assertNotNull(holder.thumb.getDrawable());
        assertEquals(1, album.adapter.items.get(1).kind);

        View item = holder.itemView;
        // The item's centre in the grid's coordinates, since its left and top are relative to the
        // grid.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        // A down and then an up at the same point, 10 ms apart, make a tap.
        album.grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        album.grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets the same path the store reported when the photo was inserted.
        assertEquals(photo, intent.getStringExtra("path"));
    }

    @Test
    public void emptyAlbumShowsTheEmptyMessage() {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals(album.getString(R.string.msg_album_empty), message(album).getText().toString());
    }

    /** A store that can't be read. */
    public static class UnreadableStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * listMedia turns a null cursor into null, which is the error case.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void unreadableStoreShowsTheErrorMessage() {
        // Replaces the store for MediaStore.AUTHORITY, so every query the album makes gets this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new UnreadableStore());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals(album.getString(R.string.msg_album_error), message(album).getText().toString());
    }
}
