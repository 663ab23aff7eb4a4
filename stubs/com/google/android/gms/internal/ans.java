// Stand-in for the SDK's wrapper of video lifecycle callbacks (not served here).
package com.google.android.gms.internal;

import com.google.android.gms.ads.VideoController;

public final class ans {

    private final VideoController.VideoLifecycleCallbacks callbacks;

    public ans(VideoController.VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
