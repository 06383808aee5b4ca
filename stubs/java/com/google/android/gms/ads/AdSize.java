// Stand-in for Google Mobile Ads' AdSize (the SDK is not served here): only what the app calls.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
