/*
 * Runs the camera screen: once the camera, microphone and storage permissions are granted,
 * onResume builds the effect engine, the rendering view, the recorder and the camera, and controls
 * unlock only after both the camera and the effect menu report ready. The int state drives
 * updateButtons through initializing, ready, shooting or recording, stopping and saving, and
 * callbacks that touch views are posted to the main-thread handler. Camera index, effect, effect
 * value and mode live in fields, go to the instance bundle and to shared preferences on stop, and
 * reach the engine through setArgs. A finished capture arrives in onCaptureFinished, which scans
 * the file and opens the viewer.
 */
package com.pridatix.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridatix.fisheye.R;

import java.util.ArrayList;
import java.util.List;

public class CamActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener,
        MediaScannerConnection.OnScanCompletedListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, RotationListener, CameraEvents, RateDialog.RateObserver {

    final static String TAG = "CamActivity";

    // camera state enumeration
    final static int STATE_INITIALIZING = 0;
    final static int STATE_CAM_READY = 1;
    final static int STATE_SWITCHING = 2;
    final static int STATE_SHOOTING = 3;
    final static int STATE_RECORDING = 4;
    final static int STATE_STOPPING = 5;
    final static int STATE_SAVING = 6;

    ViewGroup previewBox;
    CameraSurfaceView preview;
    CameraPreview camera;
    RecordingRenderer recorder;
    Engine engine;

    SharedPreferences prefs;

    Handler handler = new Handler();
    /**
     * Holds one of the STATE_ constants; after initialization it is assigned only in setState, so
     * the buttons follow every change.
     */
    int state = STATE_INITIALIZING;
    /**
     * mode is 1 for photo and 0 for video, as onShootClick and updateButtons read it. launchCount
     * decides the rate prompt, and previewSize is the shorter screen side, used for both preview
     * dimensions.
     */
    int mode, launchCount, previewSize;

    // menu
    View selectedView;
    /**
     * Paired with cameraReady (declared further down); loadMenuThumbs and onCameraStarted each set
     * their own flag and check the other.
     */
    boolean menuReady;

    View recordingView;
    TextView recordingText;
    ProgressBar videoProgress;
    ObjectAnimator progressAnimator;
    SeekBar valueBar;
    /**
     * recordStart is the wall-clock start that updateTimer subtracts from; frameCount counts
     * preview frames so the timer refreshes on every fifth one.
     */
    long recordStart;
    int frameCount;

    /**
     * rateAsked limits the rate dialog to once per activity instance; askedExplain makes a second
     * needed rationale go to the error dialog instead.
     */
    boolean rateAsked;
    boolean askedExplain;
    /**
     * permissionDenials counts resumes without every permission, and the third opens the error
     * dialog; errorCount allows one camera restart.
     */
    int permissionDenials;
    int errorCount;

    // camera state
    int camIx = 0;
    int effect = 0;
    /**
     * Position of the value bar, 50 unless restored from the bundle or preferences.
     */
    int effectValue = 50;

    // shortcuts
    Button modeButton;
    Button shootButton;
    Button switchCamButton;
    Button albumButton;
    Button infoButton;

    /**
     * Builds one menu item for each thumbnail the engine can fill, sets the margins and scrolls
     * the current effect into view. STATE_CAM_READY is reached only when both the menu and the
     * camera are ready: this method and onCameraStarted each check the other flag, so whichever
     * finishes last sets it.
     */
    void loadMenuThumbs() {
        int dim, width;
        LayoutInflater inflater;
        LinearLayout menu = findViewById(R.id.menu);
        Resources res = getResources();

        int imageSize = Math.round(res.getDimension(R.dimen.menu_img_dim));
        int itemDim = Math.round(res.getDimension(R.dimen.menu_item_dim));

        Bitmap thumbnail;
        ArrayList<View> views = new ArrayList<>();

        // The loop has no bound: the engine sets the item count by returning false for the first
        // index it cannot fill, and that last bitmap is dropped.
        for(int i = 0; ; i++) {
            thumbnail = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            if(!engine.loadThumb(i, thumbnail))
                break;
            BitmapDrawable drawable = new BitmapDrawable(getResources(), thumbnail);
            inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.menu_item, menu, false);
            ImageView image = view.findViewById(R.id.menu_image);
            image.setImageDrawable(drawable);
            views.add(view);
        }
        int count = views.size();
        int menuDim = Math.min(metrics.widthPixels, metrics.heightPixels);
        // A one-element array so computeMenuSlots can return the margin and also report whether
        // every item fits.
        boolean[] full = new boolean[1];
        dim = computeMenuSlots(menuDim, itemDim, count, full);

        for(int i = 0; i < count; i++) {
            View view = views.get(i);
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) view.getLayoutParams();
            lparams.rightMargin = lparams.leftMargin = dim;
            // In the full case the edge items get no outer margin; otherwise it is doubled.
            if(i == 0)
                lparams.leftMargin = full[0] ? 0 : dim * 2;
            else
            if(i == count - 1)
                lparams.rightMargin = full[0] ? 0 : dim * 2;
            view.setLayoutParams(lparams);
            view.setOnClickListener(menuClickListener);
            // The tag holds the item index, which menuClickListener reads back as the new effect.
            view.setTag(i);
            if(i == effect)
                selectedView = view;
            view.setSelected(i == effect);
            menu.addView(view);
        }
        if((selectedView != null) && !full[0]) {
            // put selected item in the middle of the screen (if possible)
            final HorizontalScrollView scroll = findViewById(R.id.menu_scroll);
            ViewTreeObserver observer = scroll.getViewTreeObserver();
            if((observer != null) && observer.isAlive()) {
                // Left offset of the selected item when every slot is itemDim plus two margins
                // wide. Centering applies only if that item starts past the first screenful.
                // Example: effect 10, dim 6, itemDim 100, menuDim 1080 gives width 1120 ≥ 974, so
                // scrollX = 1120 − 540 + 50 + 12 = 642.
                width = effect * (dim * 2 + itemDim);
                if(width >= menuDim - itemDim - dim) {
                    final int scrollX = width - menuDim / 2 + itemDim / 2 + dim * 2;
                    // The scroll range is known only after layout. The listener removes itself
                    // after scrolling once, so later layouts do not snap the menu back.
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            scroll.scrollTo(scrollX, 0);
                            ViewTreeObserver observer = scroll.getViewTreeObserver();
                            if((observer != null) && observer.isAlive()) {
                                try {
                                    observer.removeOnGlobalLayoutListener(this);
                                }
                                catch(Exception ex) {
                                    Log.e(TAG, "removeOnGlobalLayoutListener", ex);
                                }
                            }
                        }
                    });
                }
            }
        }
        menuReady = true;
        if(cameraReady)
            setState(STATE_CAM_READY);
    }

    /**
     * Returns the per-side item margin and sets full[0]. Items are taken as itemDim plus 4 each.
     * If they don't fit in menuDim minus 4, it searches for a margin that leaves a fractional item
     * at the edge. Otherwise it spreads the free space.
     */
    private static int computeMenuSlots(int menuDim, int itemDim, int count, boolean[] full) {
        int dim = 2, total = (itemDim + 4) * count;
        if(menuDim - 4 <= total) {
            // items don't all fit: look for a margin that leaves an item about half visible at the edge
            full[0] = false;
            // Example: menuDim 1080, itemDim 100. dim 3 gives 10.13 items, 4 gives 9.93 and 5
            // gives 9.73; dim 6 gives 9.54 and is kept. If no margin up to itemDim/2 qualifies,
            // the loop ends one past that bound.
            for(dim = 3; dim <= itemDim / 2; dim++) {
                float pos = (float)(menuDim - dim * 2) / (dim * 2 + itemDim);
                float decimal = pos - (int) pos;
                if((decimal > 0.4f) && (decimal < 0.6))
                    break;
            }
        }
        else {
            // all items fit: spread the free space over the margins
            full[0] = true;
            // Example: menuDim 1080, itemDim 100, 5 items: total 520, (1076 − 520) / 10 / 2 = 27
            // with integer division; the result never drops below 2.
            dim = Math.max((menuDim - 4 - total) / (count * 2) / 2, 2);
        }
        return dim;
    }

    /**
     * Keys match the instance-bundle keys; current field values serve as defaults when a key is
     * absent.
     */
    void restorePrefs() {
        camIx = prefs.getInt("camIx", camIx);
        effect = prefs.getInt("fx", effect);
        effectValue = prefs.getInt("value", effectValue);
        mode = prefs.getInt("mode", mode);
    }

    void savePrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("camIx", camIx);
        editor.putInt("fx", effect);
        editor.putInt("value", effectValue);
        editor.putInt("mode", mode);

        editor.apply();
    }

    /**
     * Receives the "callback" local broadcasts sent by Engine.callback, reading each extra with -1
     * as the default for the ints.
     */
    BroadcastReceiver procReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);
            int arg0 = intent.getIntExtra("intArg0", -1);
            int arg1 = intent.getIntExtra("intArg1", -1);
            String str0 = intent.getStringExtra("strArg0"), str1 = intent.getStringExtra("strArg1");
        }
    };

    /**
     * Returns false at the first of the three permissions not granted; onResume builds the camera
     * only when all are granted.
     */
    boolean hasPermissions() {
        String [] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        for(String s : permissions) {
            if(!hasPermission(s))
                return false;
        }
        return true;
    }

    void requestPermissions() {

        String [] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        List<String> list = new ArrayList<>(3);
        for(String s : permissions) {
            if(!hasPermission(s))
                list.add(s);
        }
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    /**
     * True if the platform asks for an explanation for any of the three permissions.
     */
    boolean shouldShowRationale() {
        String [] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        for(String s : permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, s))
                return true;
        }
        return false;
    }

    void showExplainDialog() {
        showMessage("dlgPermExplain", R.string.msg_err_perm_explain);
    }

    void showErrorDialog() {
        showMessageWithSettings("dlgPermError", R.string.msg_err_perm_error);
    }

    /**
     * Releases any open camera before opening on the new texture. The listener routes every frame
     * to onFrameAvailable, and the same previewSize is passed for both dimensions.
     */
    void startPreview(SurfaceTexture surface) {
        camera.release();
        surface.setOnFrameAvailableListener(this);
        camera.open(surface, previewSize, previewSize);
    }

    boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSurfaceTextureReady(final SurfaceTexture texture) {
        // Posting runs startPreview on the handler's thread, the main thread that created this
        // activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startPreview(texture);
            }
        });
    }

    /**
     * Every button found this way reports to onClick, which dispatches by view id.
     */
    Button findButton(int id) {
        Button button = findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Moves to STATE_SAVING so the buttons stay off while ViewActivity opens. The media scan
     * reports back to onScanCompleted, and duration is logged with the capture.
     */
    void openSavedFile(String filename, int duration) {

        progressAnimator.cancel();
        setState(STATE_SAVING);
        MediaScannerConnection.scanFile(this, new String[] { filename }, null, this);
        logCaptureStats(duration);
        Intent intent = new Intent(this, ViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", filename);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    void setState(int newState) {
        state = newState;
        updateButtons();
    }

    @Override
    void onDialogCancelled(String tag) {
        super.onDialogCancelled(tag);
        if(tag == "dlgPermError")
            finish();
        else
        if(tag == "dlgPermExplain")
            requestPermissions();
    }

    @Override
    public void onCaptureFinished(final String path, final int duration) {
        // Posted so openSavedFile, which changes views and starts an activity, runs on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                openSavedFile(path, duration);
            }
        });
    }

    /**
     * Disables the buttons and stops the engine drawing camera frames until onCameraStarted reports
     * the camera back and calls setReady(true).
     */
    void switchCamera(int facing) {
        setState(STATE_SWITCHING);
        engine.setReady(false);
        preview.requestRender();
        camera.setFacing(facing);
    }

    void logCaptureStats(int captureDuration) {
        // Fields are API version, camera index, mode, effect, value, preview width x height and
        // duration, e.g. "a:2-c:0-m:1-f:3-v:50-s:1280x720-d:0".
        String fmt = "a:%d-c:%d-m:%d-f:%d-v:%d-s:%dx%d-d:%d";
        int apiVersion = camera.getApiVersion();
        CameraPreview.Size2 size = camera.getPreviewSize();

        logEvent("media", String.format(fmt, apiVersion, camIx, mode, effect, effectValue, size.width, size.height, captureDuration));

        StatusMessage msg = StatusMessage.getInstance();
        // The status message is logged only while it is still unread.
        if(!msg.isMessageRead())
            logEvent("gl", msg.fetchMessage());
    }

    @Override
    public void onCameraStarted(int facing) {
        if(!StorageUtils.isMainThread())
            throw new RuntimeException("Wrong thread");

        // The reported facing becomes camIx, so toggleCamera flips from it and it is saved with
        // the other settings.
        camIx = facing;

        int orientation = camera.getDisplayOrientation();
        boolean flipped = camera.isFlipped();
        CameraPreview.Size2 size = camera.getPreviewSize();
        // The engine receives size, orientation and flip before setReady(true) lets it draw camera
        // frames again.
        engine.setPreview(size.width, size.height, orientation, flipped);
        recorder.setPreviewSize(size.width, size.height);
        engine.setReady(true);

        cameraReady = true;

        if(menuReady)
            setState(STATE_CAM_READY);
    }

    @Override
    public void onCameraError(int error) {

        int apiVersion = camera.getApiVersion();
        Log.e(TAG, String.format("Camera error %d", error));
        // errorCount is logged before it is incremented, so the first error logs 0. The first
        // error restarts the camera, since ++ gives 1, and any later one finishes the activity.
        logError(String.format("camera_%d_%d_%d", error, apiVersion, errorCount));
        if(++errorCount <= 1)
            restartCamera();
        else
            finish();
    }

    @Override
    public void onRateChosen(int choice) {
        // 1 marks rated and opens the market link, 2 only logs, so a later launch can ask again,
        // and 3 marks rated without opening anything.
        switch(choice) {
            case 1:
                settings.setRated(true);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_url))));

                logButton("rate_yes");
                break;

            case 2:
                logButton("rate_no");
                break;

            case 3:
                settings.setRated(true);
                logButton("rate_never");
                break;
        }
    }

    void setUpPreview() {

        // The engine is built first with the current effect, because loadMenuThumbs fills
        // thumbnails from it. The camera is created after the recorder exists, since
        // onCameraStarted passes the preview size to both.
        engine = Engine.get(this);
        engine.setArgs(effect, effectValue);
        preview = new CameraSurfaceView(this);
        recorder = new RecordingRenderer(this, preview, this);

        preview.startRendering(recorder);
        previewBox.addView(preview);
        previewSize = Math.min(metrics.widthPixels, metrics.heightPixels);

        loadMenuThumbs();
        camera = CameraPreview.create(this, this, camIx);

        loadInterstitialAd();
        loadBannerAd();
    }

    void updateButtons() {
        // In photo mode the shoot button works only when ready. In video mode it also stays on
        // while recording so it can stop, and the recording overlay is shown.
        if(mode == 1) {
            shootButton.setEnabled(state == STATE_CAM_READY);
            modeButton.setBackgroundResource(R.drawable.camcorder_sel);
            shootButton.setBackgroundResource(R.drawable.shoot);

        }
        else {
            shootButton.setEnabled((state == STATE_CAM_READY) || (state == STATE_RECORDING));
            modeButton.setBackgroundResource(R.drawable.camera_sel);
            if(state == STATE_RECORDING) {
                shootButton.setBackgroundResource(R.drawable.stop);
                recordingView.setVisibility(View.VISIBLE);
            }
            else {
                shootButton.setBackgroundResource(R.drawable.record);
                recordingView.setVisibility(View.INVISIBLE);
            }
        }

        // The other controls need the ready state; the value bar also stays usable while
        // recording.
        valueBar.setEnabled((state == STATE_CAM_READY) || (state == STATE_RECORDING));
        albumButton.setEnabled(state == STATE_CAM_READY);
        modeButton.setEnabled(state == STATE_CAM_READY);
        shootButton.setEnabled((state == STATE_CAM_READY) || (state == STATE_RECORDING));
        switchCamButton.setEnabled(state == STATE_CAM_READY);
        infoButton.setEnabled(state == STATE_CAM_READY);
    }

    // view.OnClickListener
    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.album:
                openAlbum();
                break;

            case R.id.switchcam:
                toggleCamera();
                break;

            case R.id.shoot:
                onShootClick();
                break;

            case R.id.mode:
                toggleMode();
                break;

            case R.id.info:
                AboutDialog.showAboutDialog(this);
                break;
        }
    }

    void toggleCamera() {
        // Only indexes 0 and 1 are used, and with one camera the click does nothing.
        int cameraCount = camera.getCameraCount();
        if(cameraCount >= 2)
            switchCamera(camIx == 0 ? 1 : 0);
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Effect changes are accepted only while ready or recording; the tag set in
            // loadMenuThumbs gives the index.
            if((state == STATE_CAM_READY) || (state == STATE_RECORDING)) {
                if(selectedView != null)
                    selectedView.setSelected(false);
                view.setSelected(true);
                selectedView = view;
                effect = (Integer) view.getTag();
                engine.setArgs(effect, effectValue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("camera", MODE_PRIVATE);
        // A saved instance bundle takes precedence over the stored preferences.
        if(savedInstanceState != null) {
            camIx = savedInstanceState.getInt("camIx");
            effect = savedInstanceState.getInt("fx");
            effectValue = savedInstanceState.getInt("value");
            mode = savedInstanceState.getInt("mode");
        }
        else
            restorePrefs();

        setContentView(R.layout.activity_cam);

        infoButton = findButton(R.id.info);
        switchCamButton = findButton(R.id.switchcam);
        albumButton = findButton(R.id.album);
        modeButton = findButton(R.id.mode);
        shootButton = findButton(R.id.shoot);

        previewBox = findViewById(R.id.preview_box);
        valueBar = findViewById(R.id.value);
        valueBar.setOnSeekBarChangeListener(this);
        valueBar.setProgress(effectValue);
        valueBar.setVisibility(View.VISIBLE);

        videoProgress = findViewById(R.id.video_progress);
        // Fills the progress bar from 0 to its maximum at a constant rate over the set duration.
        // It is started for videos in onShootClick and cancelled on stop, pause and save.
        progressAnimator = ObjectAnimator.ofInt(videoProgress, "progress", 0, videoProgress.getMax());
        progressAnimator.setDuration(3599800L);
        progressAnimator.setInterpolator(new LinearInterpolator());
        recordingView = findViewById(R.id.recording_view);
        recordingText = findViewById(R.id.recording_text);
        // Receives Engine's broadcasts; the registration is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(procReceiver, new IntentFilter("callback"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(procReceiver);
        previewBox.removeView(preview);
    }

    // SurfaceTexture.OnFrameAvailableListener
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Every frame triggers a redraw, but the timer is posted only on frames 5, 10, 15 and so
        // on, which limits main-thread updates.
        preview.requestRender();

        if(++frameCount % 5 == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTimer();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // resumed is set only after onResume passes the permission checks; before that the
        // recorder, camera and preview it would stop are not built.
        if(!resumed) {
            super.onPause();
            return;
        }
        // The animator and recorder stop before the camera is released and the engine paused; the
        // screen may then turn off again.
        progressAnimator.cancel();
        recorder.shutdown();
        super.onPause();

        camera.release();
        preview.onPause();
        engine.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return;
    }

    boolean resumed, cameraReady;

    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags reach the engine; the setProgress in onCreate runs before the engine
        // exists and reports fromUser as false.
        if(fromUser) {
            effectValue = progress;
            engine.setArgs(effect, effectValue);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume without permissions counts as a denial. The third opens the error dialog, a
        // rationale is shown once and a second one opens the error dialog, and otherwise the
        // system request is made again.
        if(!hasPermissions()) {
            if(++permissionDenials >= 3) {
                logError("err_perm_1");
                showErrorDialog();
                return;
            }

            if(shouldShowRationale()) {
                if(askedExplain) {
                    logError("err_perm_2");
                    showErrorDialog();
                    return;
                }
                showExplainDialog();
                askedExplain = true;
                return;
            }
            requestPermissions();
            return;
        }

        resumed = true;
        // The engine is null only on the first resume that passes the checks, so setup runs once
        // per instance and later resumes reuse it.
        if(engine == null)
            setUpPreview();
        setState(STATE_INITIALIZING);
        videoProgress.setProgress(0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        engine.resume();
        preview.onResume();
        recorder.startCapture();

        // The rate dialog appears when launchCount is a multiple of 20 (e.g. 40), the app is not
        // yet rated and the dialog was not shown in this instance. Otherwise the interstitial path
        // runs.
        if(rateAsked || settings.isRated() || launchCount % 20 != 0) {
            showInterstitialIfDue();
            return;
        }
        rateAsked = true;
        RateDialog.showRateDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("camIx", camIx);
        outState.putInt("fx", effect);
        outState.putInt("value", effectValue);
        outState.putInt("mode", mode);
    }

    @Override
    public void onScanCompleted(final String path, Uri uri) {

        // The media lookup runs on its own thread, one per completed scan. Paths ending in ".jpg"
        // pass 1 to getThumbnail and all others pass 0.
        Thread thread = new Thread() {
            @Override
            public void run() {
                int id = MediaUtils.getIdByPath(CamActivity.this, path);
                if(id > 0)
                    MediaUtils.getThumbnail(CamActivity.this, id, path.endsWith(".jpg") ? 1 : 0);
            }
        };
        thread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        launchCount = settings.getLaunchCount();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists camera, effect, value and mode so the next launch starts with them.
        savePrefs();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    void restartCamera() {
        // Reopens the same camera through the switch path, including the switching state and
        // engine not-ready.
        switchCamera(camIx);
    }

    void openAlbum() {
        // The saving state disables the controls while the album opens.
        setState(STATE_SAVING);
        startActivity(new Intent(this, AlbumActivity.class));
    }

    void toggleMode() {
        // XOR flips between 0 and 1; updateButtons then swaps the icons.
        mode ^= 1;
        updateButtons();
    }

    void resetTimer() {
        recordingText.setText("00:00");
        frameCount = 0;
    }

    void updateTimer() {
        // Example: 125000 ms elapsed gives 125 seconds, so 2 minutes and 5 seconds, shown as
        // "02:05".
        int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000L);
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        String text = String.format("%02d:%02d", minutes, seconds);
        recordingText.setText(text);
    }

    void onShootClick() {

        if(state == STATE_CAM_READY) {

            // From ready, photo mode moves to shooting and video mode to recording. The recorder
            // writes to a new path, and the timer restarts from the current time.
            setState(mode == 1 ? STATE_SHOOTING : STATE_RECORDING);

            String path = mode == 1 ? StorageUtils.newPhotoPath(this) : StorageUtils.newVideoPath(this);

            recorder.beginRecording(mode, path);
            recordStart = System.currentTimeMillis();
            resetTimer();
            if(mode == 0)
                progressAnimator.start();
            videoProgress.setProgress(videoProgress.getMax());
        }
        else
        if(state == STATE_RECORDING) {
            // From recording, the animator stops and the state becomes stopping until
            // onCaptureFinished moves it to saving.
            progressAnimator.cancel();

            setState(STATE_STOPPING);

            recorder.stopRecording();
        }
    }
}
