// Stand-in for Google Play services: names of the OAuth scopes the program asks for.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";

    private Scopes() {}
}
