// Stand-in for an SDK type that f holds (not served here): only the type is used.
package com.google.android.gms.internal;

public interface alk {
}
