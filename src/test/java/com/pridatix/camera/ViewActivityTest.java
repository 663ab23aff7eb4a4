/*
 * Checks the viewer of one saved file, built with the file's path in the path extra. A .jpg path
 * is shown as an image and can be shared through a chooser or to Instagram. A .mp4 path is played
 * in the video view in a loop. Deleting asks a yes/no question through the dlgYesNo fragment,
 * which answer presses; the delete test also points external storage at the app's media folder and
 * registers the file in the media store, so both the file and its store entry can be removed.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pridatix.fisheye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The viewer of one saved photo or video. */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    @Before
    public void setUp() {
        CameraHost.newProcess();
    }

    /**
     * Writes a 40x30 JPEG at quality 90 and returns the path; the 40-pixel width is what later
     * proves the image came from the file.
     */
    static String savePhoto(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * The path travels in the path extra, the same key that the camera screen puts on the viewer's
     * intent.
     */
    static ViewActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class).putExtra("path", path);
        return Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePhotoAndSharesIt() throws IOException {
        String path = savePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"));
        ViewActivity view = open(path);
        ImageView image = (ImageView) view.findViewById(R.id.view_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // For a .jpg file, the video view is hidden and the image view is shown.
        assertEquals(View.GONE, view.findViewById(R.id.view_video).getVisibility());

        view.findViewById(R.id.share).performClick();
        // Sharing wraps the send intent in a chooser, so the file URI and the MIME type are read
        // from the inner intent; the press is logged as an analytics button event.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", share.getType());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("name=button") && log.msg.contains("value=share")));
    }

    @Test
    public void playsTheVideoInALoop() {
        // The mp4 file is never written; the viewer only needs the path to set the video URI and
        // start playing.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.mp4").getPath();
        ViewActivity view = open(path);
        ShadowVideoView video = shadowOf((VideoView) view.findViewById(R.id.view_video));
        assertEquals(Uri.fromFile(new File(path)).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        MediaPlayer player = new MediaPlayer();
        // The prepared callback is called by hand with a new player, since nothing prepares real
        // media here; the viewer's listener turns looping on.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
    }

    @Test
    public void shareToInstagramWithoutItShowsAToast() throws IOException {
        ViewActivity view = open(savePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.jpg")));
        // With no Instagram app installed in the test package manager, the share is not sent and a
        // toast says so.
        view.findViewById(R.id.shareig).performClick();
        assertEquals(view.getString(R.string.msg_no_instagram), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses delete, drains the looper so the dlgYesNo dialog is up, presses the given button,
     * and then drains the looper again so its result takes effect.
     */
    static void answer(ViewActivity view, int button) {
        view.findViewById(R.id.delete).performClick();
        CameraHost.idle();
        DialogFragment dialog = (DialogFragment) view.getFragmentManager().findFragmentByTag("dlgYesNo");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        CameraHost.idle();
    }

    @Test
    public void deleteAsksThenDeletesTheFileAndItsStoreEntry() throws IOException {
        // External storage is set two folders above the media folder, so the media folder sits
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(StorageUtils.getMediaDir().getParentFile().getParentFile().toPath());
        String path = AlbumActivityTest.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "d.jpg", "image/jpeg");
        // The store entry does not create the file, so its folder is made and a real JPEG is
        // written at that path.
        new File(path).getParentFile().mkdirs();
        savePhoto(new File(path));
        ViewActivity view = open(path);

        // The negative answer keeps the file and leaves the viewer open.
        answer(view, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(path).exists());
        assertFalse(view.isFinishing());

        answer(view, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        // An id of 0 or less means the media store no longer holds an entry for the path.
        assertTrue(MediaUtils.getIdByPath(view, path) <= 0);
        assertTrue(view.isFinishing());
    }
}
