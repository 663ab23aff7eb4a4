// Stand-in for the SDK's wrapper of video lifecycle callbacks (not served here).
package com.google.android.gms.internal;

import com.google.android.gms.ads.h;

public final class ans {

    private final h.a callbacks;

    public ans(h.a callbacks) {
        this.callbacks = callbacks;
    }
}
