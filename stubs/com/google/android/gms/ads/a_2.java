// Stand-in for the ad SDK's ad listener (not served here): the callbacks that g and AdView make,
// all empty. a(): loaded, b(): opened, c(): closed, d(): left the app.
package com.google.android.gms.ads;

public abstract class a_2 {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
