// Stand-in for the SDK's logger (not served here): writes to the Android log.
package com.google.android.gms.internal;

import android.util.Log;

public final class if_ {

    private if_() {
    }

    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
