// Stand-in for the SDK's marker annotation (not served here).
package com.google.android.gms.internal;

public @interface baw {
}
