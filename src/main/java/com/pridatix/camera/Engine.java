/*
 * Holds the single link to the native effect library, whose shared libraries load when the class
 * is first used. get creates the instance on the first call with the application context, so no
 * activity is kept, and passes the assets and files directory to native create. The native methods
 * handle preview setup, effect arguments, drawing and thumbnails. callback turns native events
 * into a local "callback" broadcast that CamActivity receives.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.ByteBuffer;

public class Engine {

    private Context context;
    private static Engine instance;

    private Engine() {
    }

    public static Engine get(Context context) {
        if(instance == null) {
            // The application context outlives any activity that passes its own context in.
            Context appContext = context.getApplicationContext();
            instance = new Engine();
            instance.context = appContext;
            instance.create(appContext, appContext.getAssets(), StorageUtils.getFilesDirPath(appContext));
        }
        return instance;
    }

    native void create(Context context, Object assets, String path);
    native void surface(int w, int h);
    native void frame(byte[] data, int width, int height);
    native void release();
    native void pause();
    native void resume();
    native int draw();
    native void setReady(boolean ready);
    native void setPreview(int width, int height, int orientation, boolean flip);
    native void setArgs(int fx, int value);
    native int save(String path);
    native void blit();
    native void frame2(ByteBuffer buf, int width, int height, int stride);
    native int context(String vertex);
    native boolean loadThumb(int index, Bitmap bitmap);

    static {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("Pridatix");
    }

    // forwards the event as a local broadcast
    public void callback(int type, int arg0, int arg1, String str0, String str1) {
        // The action and extra names match the filter and reads in CamActivity's procReceiver.
        Intent intent = new Intent("callback");
        intent.putExtra("type", type);
        intent.putExtra("intArg0", arg0);
        intent.putExtra("intArg1", arg1);
        intent.putExtra("strArg0", str0);
        intent.putExtra("strArg1", str1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
