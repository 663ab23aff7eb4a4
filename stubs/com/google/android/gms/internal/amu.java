// Stand-in for the SDK's video controller (not served here): the ad service is not rebuilt, and
// nothing here makes one, so only the call that VideoController makes is declared.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface amu {
    void a(ans callbacks) throws RemoteException;
}
