/*
 * Collects ad request settings in a Builder and freezes them into an AdRequest. Every Builder
 * setter passes its value to one overload of the builder's ane and returns the same builder, so
 * calls chain. build then wraps that ane in a new and. The builder's ane is never reset, so later
 * setter calls also reach requests built after them.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.b;
import com.google.android.gms.internal.and;
import com.google.android.gms.internal.ane;

import java.util.Date;

public final class AdRequest {

    /**
     * Made once in the constructor and handed out unchanged by a().
     */
    private final and data;

    private AdRequest(Builder builder) {
        this.data = new and(builder.a);
    }

    public final and a() {
        return this.data;
    }

    public static final class Builder {

        private final ane a = new ane();

        public Builder() {
            // Every builder starts with this fixed string passed to ane's b, the same call
            // addTestDevice makes.
            this.a.b("B3EEABB8EE11C2BE770B684D95219ECB");
        }

        public final Builder setGender(int value) {
            this.a.a(value);
            return this;
        }

        public final Builder setLocation(Location location) {
            this.a.a(location);
            return this;
        }

        public final Builder addNetworkExtrasBundle(Class<? extends b> adapterClass, Bundle extras) {
            this.a.a(adapterClass, extras);
            // The equals call throws if adapterClass is null. Only for AdMobAdapter, extras must
            // be non-null. A missing key reads as false.
            if (adapterClass.equals(AdMobAdapter.class) && extras.getBoolean("_emulatorLiveAds")) {
                // The same fixed string from the constructor goes to ane's c here, and only when
                // that flag is true.
                this.a.c("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            return this;
        }

        public final Builder addKeyword(String value) {
            this.a.a(value);
            return this;
        }

        public final Builder setBirthday(Date date) {
            this.a.a(date);
            return this;
        }

        public final Builder tagForChildDirectedTreatment(boolean enabled) {
            this.a.a(enabled);
            return this;
        }

        /**
         * Each call builds a new AdRequest whose and is made from this builder's ane.
         */
        public final AdRequest build() {
            return new AdRequest(this);
        }

        public final Builder addTestDevice(String value) {
            this.a.b(value);
            return this;
        }

        public final Builder setIsDesignedForFamilies(boolean enabled) {
            this.a.b(enabled);
            return this;
        }
    }
}
