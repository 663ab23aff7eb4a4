// Stand-in for the SDK's interstitial ad manager behind InterstitialAd (not served here). The ad
// service is not rebuilt: every load is answered "no ad" (onAdFailedToLoad with no fill) later on
// the main thread, no ad is ever loaded, and a show shows nothing.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.b;

public final class anh {

    /** The SDK's error code for a request that found no ad. */
    static final int ERROR_CODE_NO_FILL = 3;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private akp clickListener;
    private b rewardListener;
    private String adUnitId;

    public anh(Context context) {
        this.context = context;
    }

    public final void a(AdListener listener) {
        this.listener = listener;
    }

    public final void a(akp clickListener) {
        this.clickListener = clickListener;
    }

    public final void a(b rewardListener) {
        this.rewardListener = rewardListener;
    }

    public final void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public final void a(boolean enabled) {
    }

    public final void b(boolean immersive) {
    }

    /** Loads: answered with no fill on the main thread. */
    public final void a(and request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Is an ad loaded: never. */
    public final boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public final void b() {
    }
}
