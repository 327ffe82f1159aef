// Stand-in for Google Mobile Ads: banner events; the methods do nothing unless overridden.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdListener, this has no opened, closed, clicked or impression events.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
