package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.b;
import com.google.android.gms.internal.and;
import com.google.android.gms.internal.ane;

import java.util.Date;

public final class c_2 {

    private final and a_4;

    private c_2(a builder) {
        this.a_4 = new and(builder.a);
    }

    public final and a() {
        return this.a_4;
    }

    public static final class a {

        private final ane a = new ane();

        public a() {
            this.a.b("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        public final a a(int value) {
            this.a.a(value);
            return this;
        }

        public final a a(Location location) {
            this.a.a(location);
            return this;
        }

        public final a a(Class<? extends b> adapterClass, Bundle extras) {
            this.a.a(adapterClass, extras);
            // The equals call throws if adapterClass is null. Only for AdMobAdapter, extras must
            // be non-null. A missing key reads as false.
            if (adapterClass.equals(AdMobAdapter.class) && extras.getBoolean("_emulatorLiveAds")) {
                this.a.c("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            return this;
        }

        public final a a(String value) {
            this.a.a(value);
            return this;
        }

        public final a a(Date date) {
            this.a.a(date);
            return this;
        }

        public final a a(boolean enabled) {
            this.a.a(enabled);
            return this;
        }

        /**
         * Each call builds a new c_2 whose and is made from this builder's ane.
         */
        public final c_2 a() {
            return new c_2(this);
        }

        public final a b(String value) {
            this.a.b(value);
            return this;
        }

        public final a b(boolean enabled) {
            this.a.b(enabled);
            return this;
        }
    }
}
