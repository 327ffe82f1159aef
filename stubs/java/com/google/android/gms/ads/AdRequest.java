// Stand-in for Google Mobile Ads: an ad request (carries nothing the stand-in service uses).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
