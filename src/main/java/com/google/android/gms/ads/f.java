/*
 * Wraps one alk value and hands it out through a getter.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.alk;
import com.google.android.gms.internal.baw;

@baw
public final class f {

    private alk a;

    public final alk a() {
        return this.a;
    }
}
