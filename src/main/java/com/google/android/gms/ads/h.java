package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.y;
import com.google.android.gms.internal.amu;
import com.google.android.gms.internal.ans;
import com.google.android.gms.internal.baw;
import com.google.android.gms.internal.if_;

@baw
public final class h {

    /**
     * Lock guarding both b and c. Callbacks set before any controller exists are kept and applied
     * when a(amu) supplies one.
     */
    private final Object a = new Object();
    private a c;
    private amu b;

    public static class a {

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
        amu controller;
        synchronized (this.a) {
            controller = this.b;
        }
        return controller;
    }

    public final void a(a callbacks) {
        // The callbacks are stored even without a controller. A RemoteException is logged, not
        // thrown, and the callbacks stay stored.
        y.a(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c = callbacks;
            if (this.b != null) {
                try {
                    this.b.a(new ans(callbacks));
                } catch (RemoteException e) {
                    if_.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
            }
        }
    }

    public final void a(amu controller) {
        synchronized (this.a) {
            this.b = controller;
            // Re-apply callbacks registered before the controller was available
            if (this.c != null) {
                // This re-enters the lock the thread already holds, which Java monitors allow.
                a(this.c);
            }
        }
    }
}
