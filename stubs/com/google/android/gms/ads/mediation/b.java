// Stand-in for the ad SDK's mediation adapter type (not served here): only the type is used.
package com.google.android.gms.ads.mediation;

public interface b {
}
