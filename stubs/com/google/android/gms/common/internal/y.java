// Stand-in for the SDK's precondition helper (not served here).
package com.google.android.gms.common.internal;

public final class y {

    private y() {
    }

    /** Returns the reference, or throws NullPointerException with the message when it is null. */
    public static <T> T a(T reference, Object message) {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
