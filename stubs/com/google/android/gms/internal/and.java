// Stand-in for the SDK's built ad request (not served here): a copy of the builder's data.
package com.google.android.gms.internal;

import java.util.HashSet;
import java.util.Set;

public final class and {

    final Set<String> testDevices;
    final Set<String> keywords;

    public and(ane builder) {
        testDevices = new HashSet<>(builder.testDevices);
        keywords = new HashSet<>(builder.keywords);
    }
}
