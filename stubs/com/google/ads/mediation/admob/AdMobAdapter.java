// Stand-in for the ad SDK's own mediation adapter (not served here): only the class is used.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.b;

public final class AdMobAdapter implements b {
}
