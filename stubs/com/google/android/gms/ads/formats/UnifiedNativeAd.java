package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Google Mobile Ads SDK's unified native ad (com.google.android.gms.ads.formats.UnifiedNativeAd).
 * The SDK is not available here and no ad is ever served, so no instance exists.
 */
public abstract class UnifiedNativeAd {
}
