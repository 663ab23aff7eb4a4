/*
 * Provides a square GL view for the preview. It asks for an OpenGL ES 2.0 context, chooses its own
 * EGL config, and draws only on request once a recording renderer is attached.
 */
package com.pridatix.camera;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A square GLSurfaceView using an OpenGL ES 2.0 context and a
 * recordable RGBA8888 EGL config.
 */
class CameraSurfaceView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser {

    public CameraSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser( this );
    }

    /**
     * The render mode is set after setRenderer, because GLSurfaceView has no render thread to
     * accept it before a renderer exists.
     */
    public void startRendering(RecordingRenderer rdr) {
        super.setRenderer(rdr);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        // Asks for 8 bits per RGBA channel, no depth or stencil, ES 2 rendering and the recordable
        // flag. Only one matching config is fetched, and the method throws when none matches.
        int[] configAttribs =
                {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 0,
                        EGL10.EGL_STENCIL_SIZE, 0,
                        EGL10.EGL_RENDERABLE_TYPE,
                        EGL14.EGL_OPENGL_ES2_BIT,
                        RecordingRenderer.EGL_RECORDABLE_ANDROID, 1,
                        EGL10.EGL_NONE
                };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        if (!egl.eglChooseConfig(display, configAttribs, configs, configs.length,
                numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("Unable to find requested EGLConfig");
        }
        return configs[0];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set view to be square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // Height is forced to the measured width, so a slot 1080 pixels wide yields a 1080x1080
        // view whatever height was offered.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
