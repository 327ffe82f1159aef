// Stand-in for Google Mobile Ads: initialisation completes at once, reported on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static volatile InitializationStatus status;

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) throw new IllegalArgumentException("context is null");
        synchronized (MobileAds.class) {
            // This stub starts no SDK or adapter work; the status only holds a timestamp.
            if (status == null) status = new InitializationStatus(System.currentTimeMillis());
        }
        if (listener != null) {
            InitializationStatus done = status;
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(done));
        }
    }
}
