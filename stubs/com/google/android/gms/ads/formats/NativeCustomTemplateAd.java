package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Google Mobile Ads SDK's native custom template ad
 * (com.google.android.gms.ads.formats.NativeCustomTemplateAd), with the members the app calls. The SDK is not
 * available here and no ad is ever served, so no instance exists.
 */
public interface NativeCustomTemplateAd {
    void performClick(String assetName);

    void destroy();
}
