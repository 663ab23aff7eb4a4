/*
 * onSurfaceCreated and onDrawFrame run on the GL view's render thread, and each recording starts
 * its own drain thread. The synchronized methods and blocks let the remaining calls come from
 * another thread, with this object's monitor guarding the capture state. stopRecording gives up
 * the monitor while it waits for the drain thread, so frames keep flowing. setPreviewSize must
 * come before beginRecording, since the encoder size is fixed when it starts, and startCapture
 * must follow each resume before anything is drawn.
 */
package com.pridatix.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The camera screen's GL renderer. It makes the camera's SurfaceTexture in the GL view's context,
 * has the Engine draw each camera frame, saves a photo from the next frame, and records a video:
 * each frame drawn again into a video/avc encoder's input surface, the microphone through
 * AudioRecorder into an AAC encoder, both drained by a thread of their own into a MediaMuxer.
 * Each finished capture is reported once with events.onCaptureFinished(path, milliseconds taken).
 */
class RecordingRenderer implements GLSurfaceView.Renderer {

    final static String TAG = "RecordingRenderer";
    final static String VIDEO_MIME = "video/avc";
    final static String AUDIO_MIME = "audio/mp4a-latm";
    /**
     * The EGL_RECORDABLE_ANDROID attribute, which asks for a config whose surfaces can feed a
     * video encoder.
     */
    final static int EGL_RECORDABLE_ANDROID = 0x3142;
    /** How long a stopped encoder may take to end its stream before it is given up. */
    final static long END_TIMEOUT_MS = 1000;

    final Context context;
    final CameraSurfaceView view;
    final CameraEvents events;
    Engine engine;
    SurfaceTexture cameraTexture;
    int width = 640, height = 480;
    /**
     * Stays false from construction, and again after shutdown, until startCapture runs;
     * onDrawFrame draws nothing while it is false.
     */
    boolean capturing;

    // the GL view's own EGL objects, which the encoder surface shares
    EGLDisplay eglDisplay;
    EGLContext eglContext;

    // the capture in progress
    String path;
    long captureStart;
    boolean photoPending;
    boolean recording;
    MediaCodec videoCodec, audioCodec;
    AudioRecorder audioRecorder;
    EGLSurface encoderSurface;
    Surface inputSurface;
    MediaMuxer muxer;
    /**
     * Each stays -1 until the encoder of that track reports its output format.
     */
    int videoTrack, audioTrack;
    boolean muxerStarted;
    Thread drainThread;
    /**
     * Written by stopRecording and read by the drain thread, hence volatile; 0 means no deadline.
     */
    volatile long endDeadline;

    RecordingRenderer(Context context, CameraSurfaceView view, CameraEvents events) {
        this.context = context;
        this.view = view;
        this.events = events;
    }

    /**
     * The video size: the camera's preview size.
     */
    void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Runs again after each resume, when the GL view makes a new surface: the camera opens into
     * the new texture.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        engine = Engine.get(context);
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        StatusMessage status = StatusMessage.getInstance();
        // The GL renderer and vendor names are stored only when StatusMessage has none yet.
        if(!status.isMessageSet())
            status.setMessage(GLES20.glGetString(GLES20.GL_RENDERER), vendor);
        eglDisplay = EGL14.eglGetCurrentDisplay();
        eglContext = EGL14.eglGetCurrentContext();
        SurfaceTexture texture;
        // This runs under the monitor because onDrawFrame and shutdown use cameraTexture too. The
        // texture of an earlier surface is released before it is replaced.
        synchronized (this) {
            if(cameraTexture != null)
                cameraTexture.release();
            // engine.context returns the GL texture name that the SurfaceTexture streams camera
            // frames into.
            texture = cameraTexture = new SurfaceTexture(engine.context(vendor));
        }
        // Called outside the monitor, so whatever the listener does with the texture does not hold
        // it.
        events.onSurfaceTextureReady(texture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        engine.surface(width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if(!capturing || cameraTexture == null)
            return;
        // Latches the newest camera frame into the texture, which needs the GL context that is
        // current here.
        cameraTexture.updateTexImage();
        engine.draw();
        if(photoPending) {
            photoPending = false;
            // A nonzero result is taken as failure, yet the capture is still reported with the
            // same path.
            if(engine.save(path) != 0)
                Log.e(TAG, "Cannot save " + path);
            events.onCaptureFinished(path, elapsed());
        }
        else
        if(recording)
            drawToEncoder();
    }

    /**
     * Draws the frame again into the encoder's input surface, stamped with the camera frame's
     * time, then gives the GL view its own surface back.
     */
    void drawToEncoder() {
        // The GL view's surfaces are saved first, so the last eglMakeCurrent can restore them
        // before the next frame.
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGL14.eglMakeCurrent(eglDisplay, encoderSurface, encoderSurface, eglContext);
        // The encoder surface has the preview size, not the view's size, so the viewport is reset
        // for it.
        GLES20.glViewport(0, 0, width, height);
        engine.blit();
        // The camera frame's time, in nanoseconds, becomes the video frame's time, so playback
        // follows capture timing rather than drawing time.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, encoderSurface, cameraTexture.getTimestamp());
        EGL14.eglSwapBuffers(eglDisplay, encoderSurface);
        EGL14.eglMakeCurrent(eglDisplay, draw, read, eglContext);
    }

    int elapsed() {
        return (int) (System.currentTimeMillis() - captureStart);
    }

    /**
     * Lets frames flow again after a resume.
     */
    synchronized void startCapture() {
        capturing = true;
    }

    /**
     * Mode 1 saves the next frame as a photo at path; mode 0 records a video at path until
     * stopRecording.
     */
    synchronized void beginRecording(int mode, String path) {
        this.path = path;
        captureStart = System.currentTimeMillis();
        if(mode == 1) {
            photoPending = true;
            view.requestRender();
            return;
        }
        try {
            startEncoders();
            recording = true;
        } catch(Exception e) {
            Log.e(TAG, "Cannot start recording", e);
            // releaseEncoders checks every field for null, so it can undo a start that failed
            // halfway.
            releaseEncoders();
            // A failed start is still reported once, as a finished capture.
            events.onCaptureFinished(path, elapsed());
        }
    }

    void startEncoders() throws Exception {
        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Six bits per pixel per second: 640 x 480 gives 1,843,200 bit/s.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be made between configure and start. Frames drawn into it
        // become the encoder's input.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();

        MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, 44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioCodec.start();

        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoTrack = audioTrack = -1;
        muxerStarted = false;

        // RGBA 8888 for OpenGL ES 2, and recordable so the surface can be an encoder input.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if(!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, numConfigs, 0))
            throw new RuntimeException("No recordable EGL config");
        // Wraps the encoder's input Surface on the GL view's display, so swapping this surface
        // hands a frame to the video encoder.
        encoderSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[] { EGL14.EGL_NONE }, 0);
        if(encoderSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("Cannot make the encoder surface");

        audioRecorder = new AudioRecorder();
        audioRecorder.createAudioRecord();
        audioRecorder.start(audioCodec);

        // Cleared so the new drain loop runs with no deadline until stopRecording sets one.
        endDeadline = 0;
        drainThread = new Thread("EncoderDrain") {
            @Override
            public void run() {
                drainEncoders();
            }
        };
        drainThread.start();
    }

    /**
     * Moves the encoded samples of both encoders into the muxer until both streams end. The
     * muxer starts once both formats are known; audio that comes before that is dropped. After
     * stopRecording, an encoder that does not end its stream within END_TIMEOUT_MS (one that
     * never got a frame) is given up.
     */
    void drainEncoders() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean videoEnded = false, audioEnded = false;
        // The two encoders are polled in turn. Each poll waits up to 10 ms (10000 microseconds),
        // so neither encoder holds up the other for long.
        while(!(videoEnded && audioEnded)) {
            if(!videoEnded)
                videoEnded = drain(videoCodec, true, info);
            if(!audioEnded)
                audioEnded = drain(audioCodec, false, info);
            if(endDeadline != 0 && System.currentTimeMillis() > endDeadline) {
                Log.w(TAG, "Encoder stream did not end");
                break;
            }
        }
    }

    /**
     * Takes one output buffer of codec, waiting 10 ms at most. True at the end of its stream.
     */
    boolean drain(MediaCodec codec, boolean video, MediaCodec.BufferInfo info) {
        int index = codec.dequeueOutputBuffer(info, 10000);
        // Each encoder reports its format once, before its first data. MediaMuxer needs every
        // track added before start, so it starts on the second format.
        if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            int track = muxer.addTrack(codec.getOutputFormat());
            if(video)
                videoTrack = track;
            else
                audioTrack = track;
            if(videoTrack >= 0 && audioTrack >= 0) {
                muxer.start();
                muxerStarted = true;
            }
        }
        // Other negative codes, such as try again later, return false, and the loop polls again.
        if(index < 0)
            return false;
        ByteBuffer data = codec.getOutputBuffers()[index];
        // Codec config buffers are skipped because the track format added above carries them. Any
        // sample from either track that arrives before both formats are known is dropped.
        if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
            data.position(info.offset);
            // Limits the buffer to this sample's bytes.
            data.limit(info.offset + info.size);
            muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
        }
        codec.releaseOutputBuffer(index, false);
        // An end-of-stream buffer may still hold a sample; it is written above before true is
        // returned.
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Ends both streams, waits for them to be drained, closes the file and reports it.
     */
    void stopRecording() {
        synchronized (this) {
            // A second call, or a call with no recording, returns here, so shutdown can always
            // call this.
            if(!recording)
                return;
            // Cleared under the monitor, so onDrawFrame draws no more into the encoder surface
            // before its input ends.
            recording = false;
        }
        audioRecorder.stop();
        videoCodec.signalEndOfInputStream();
        endDeadline = System.currentTimeMillis() + END_TIMEOUT_MS;
        try {
            // Waits outside the monitor, so the GL thread can still take it in onDrawFrame during
            // the drain.
            drainThread.join();
        } catch(InterruptedException e) {
            Log.w(TAG, "drain join interrupted", e);
        }
        synchronized (this) {
            releaseEncoders();
        }
        events.onCaptureFinished(path, elapsed());
    }

    void releaseEncoders() {
        if(audioRecorder != null) {
            audioRecorder.releaseAudioRecord();
            audioRecorder = null;
        }
        if(muxer != null) {
            try {
                // stop runs only on a started muxer. Its errors are logged, so the codecs and
                // surfaces are still released.
                if(muxerStarted)
                    muxer.stop();
            } catch(Exception e) {
                Log.e(TAG, "muxer stop", e);
            }
            muxer.release();
            muxer = null;
        }
        for(MediaCodec codec : new MediaCodec[] { videoCodec, audioCodec }) {
            if(codec != null) {
                codec.stop();
                codec.release();
            }
        }
        videoCodec = audioCodec = null;
        if(encoderSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, encoderSurface);
            encoderSurface = null;
        }
        if(inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * On pause: finishes a recording in progress and releases the camera texture. Frames wait
     * for startCapture.
     */
    void shutdown() {
        stopRecording();
        synchronized (this) {
            capturing = false;
            // A photo that was asked for but not yet drawn is dropped without a report.
            photoPending = false;
            if(cameraTexture != null) {
                cameraTexture.release();
                cameraTexture = null;
            }
        }
    }
}
