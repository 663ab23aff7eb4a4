/*
 * Forwards each interstitial call to one anh made from the given context: listeners, the ad unit
 * id, loading an AdRequest's and, and showing. isLoaded returns whatever anh's a() reports.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b;
import com.google.android.gms.common.internal.y;
import com.google.android.gms.internal.akp;
import com.google.android.gms.internal.anh;

public final class InterstitialAd {

    private final anh a;

    public InterstitialAd(Context context) {
        this.a = new anh(context);
        // The anh has already been built from context when this call runs.
        y.a(context, "Context cannot be null");
    }

    /**
     * The listener always goes to a(AdListener), and also goes as akp when it implements akp. Null
     * clears the akp slot. A non-null listener that is not an akp leaves the earlier akp in place.
     */
    public final void setAdListener(AdListener listener) {
        this.a.a(listener);
        if (listener != null && (listener instanceof akp)) {
            this.a.a((akp) listener);
        } else if (listener == null) {
            this.a.a((akp) null);
        }
    }

    /**
     * request must be non-null; its and is passed as built.
     */
    public final void loadAd(AdRequest request) {
        this.a.a(request.a());
    }

    public final void setRewardedVideoAdListener(b listener) {
        this.a.a(listener);
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }

    /**
     * a(boolean) and b(boolean) pass their flag straight to the anh overloads of the same names.
     */
    public final void a(boolean enabled) {
        this.a.a(enabled);
    }

    public final boolean isLoaded() {
        return this.a.a();
    }

    public final void show() {
        this.a.b();
    }

    public final void b(boolean enabled) {
        this.a.b(enabled);
    }
}
