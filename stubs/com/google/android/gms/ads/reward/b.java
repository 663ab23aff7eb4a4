// Stand-in for the ad SDK's rewarded video listener (not served here): only the type is used.
package com.google.android.gms.ads.reward;

public interface b {
}
