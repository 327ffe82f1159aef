// Stand-in for Google Mobile Ads: a banner View; every load answers "no fill" (code 3) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdSize(AdSize size) {
        if (adSize != null) throw new IllegalStateException("The ad size can only be set once on AdView.");
        adSize = size;
    }

    public void setAdUnitId(String id) {
        if (adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) { adListener = listener; }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        // This stub never loads an ad: every request ends in onAdFailedToLoad with no fill, where
        // the library fetches one.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = adListener;
            if (l != null) l.onAdFailedToLoad(LoadAdError.noFill());
        });
    }
}
