// Stand-in for the SDK's ad request builder data (not served here): keeps what AdRequest.Builder
// sets.
package com.google.android.gms.internal;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.b;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds request settings in plain fields: gender stays -1 until set, keyword and test-device sets
 * drop duplicates, and extras keep one bundle per adapter class.
 */
public final class ane {

    final Set<String> testDevices = new HashSet<>();
    final Set<String> keywords = new HashSet<>();
    final Map<Class<? extends b>, Bundle> networkExtras = new HashMap<>();
    int gender = -1;
    Location location;
    Date birthday;
    boolean childDirected;
    boolean designedForFamilies;

    public final void a(int gender) {
        this.gender = gender;
    }

    public final void a(Location location) {
        this.location = location;
    }

    public final void a(Class<? extends b> adapterClass, Bundle extras) {
        networkExtras.put(adapterClass, extras);
    }

    public final void a(String keyword) {
        keywords.add(keyword);
    }

    public final void a(Date birthday) {
        this.birthday = birthday;
    }

    public final void a(boolean childDirected) {
        this.childDirected = childDirected;
    }

    public final void b(String testDevice) {
        testDevices.add(testDevice);
    }

    public final void b(boolean designedForFamilies) {
        this.designedForFamilies = designedForFamilies;
    }

    /** Drops a test device again. */
    public final void c(String testDevice) {
        testDevices.remove(testDevice);
    }
}
