// Stand-in for Google Mobile Ads: interstitials. Every load answers "no fill" (code 3) on the
// main looper, so no instance is ever handed out; show() would open and close at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        if (context == null || adUnitId == null || request == null || loadCallback == null)
            throw new IllegalArgumentException("context, ad unit id, request and callback are required");
        // Every load fails with no fill, so onAdLoaded is never called.
        new Handler(Looper.getMainLooper()).post(() ->
                loadCallback.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL, "No fill.", AdError.DOMAIN)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback c = callback;
            if (c == null) return;
            if (again) {
                c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", AdError.DOMAIN));
                return;
            }
            // This stub displays nothing: dismissal follows at once, where the library waits for
            // the user to close the ad.
            c.onAdShowedFullScreenContent();
            c.onAdImpression();
            c.onAdDismissedFullScreenContent();
        });
    }
}
