/*
 * Connects app-set video lifecycle callbacks to an amu controller that may arrive later. Whichever
 * of the two is set second triggers the hand-off, in which the callbacks are wrapped in a new ans
 * and passed to the controller's a. Both fields live under one lock, so storing a value and the
 * hand-off happen together.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.y;
import com.google.android.gms.internal.amu;
import com.google.android.gms.internal.ans;
import com.google.android.gms.internal.baw;
import com.google.android.gms.internal.if_;

@baw
public final class VideoController {

    /**
     * Lock guarding both controller and callbacks. Callbacks set before any controller exists are
     * kept and applied when a(amu) supplies one.
     */
    private final Object lock = new Object();
    private VideoLifecycleCallbacks callbacks;
    private amu controller;

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public static class VideoLifecycleCallbacks {

        public void a() {
        }

        public void a(boolean value) {
        }

        public void b() {
        }

        public void c() {
        }

        public void d() {
        }
    }

    /**
     * Returns null until a(amu) has supplied a controller.
     */
    public final amu a() {
        synchronized (this.lock) {
            return this.controller;
        }
    }

    public final void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        // The callbacks are stored even without a controller. A RemoteException is logged, not
        // thrown, and the callbacks stay stored.
        y.a(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.lock) {
            this.callbacks = callbacks;
            // Each call wraps the callbacks in a fresh ans.
            if (this.controller != null) {
                try {
                    this.controller.a(new ans(callbacks));
                } catch (RemoteException e) {
                    if_.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
            }
        }
    }

    /**
     * A null controller is stored as well, and the re-apply then skips the hand-off because
     * controller is null.
     */
    public final void a(amu controller) {
        synchronized (this.lock) {
            this.controller = controller;
            // Re-apply callbacks registered before the controller was available
            if (this.callbacks != null) {
                // This re-enters the lock the thread already holds, which Java monitors allow.
                setVideoLifecycleCallbacks(this.callbacks);
            }
        }
    }
}
