// Stand-in for Google Mobile Ads: the outcome of MobileAds.initialize (complete, with its time).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    private final long completedAtMillis;

    public InitializationStatus(long completedAtMillis) { this.completedAtMillis = completedAtMillis; }

    @Override public String toString() { return "InitializationStatus(complete at " + completedAtMillis + ")"; }
}
