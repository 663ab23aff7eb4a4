// Stand-in for the ad SDK's banner view (not served here): the ad service is not rebuilt, so a
// load shows no ad and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request; no ad comes back, so nothing is shown. */
    public final void loadAd(AdRequest request) {
        // No ad size or unit ID is needed here; the real AdView throws IllegalStateException when
        // loadAd is called while either one is unset.
        removeAllViews();
    }

    /** Destroys the banner. */
    public final void destroy() {
        removeAllViews();
    }
}
