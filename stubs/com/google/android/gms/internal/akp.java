// Stand-in for the SDK's ad click listener type (not served here): only the type is used.
package com.google.android.gms.internal;

public interface akp {
}
