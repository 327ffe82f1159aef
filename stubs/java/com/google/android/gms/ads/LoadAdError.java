// Stand-in for Google Mobile Ads: a failed ad load; the stand-in service always answers NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) { super(code, message, domain); }

    static LoadAdError noFill() { return new LoadAdError(NO_FILL, "No fill.", DOMAIN); }
}
