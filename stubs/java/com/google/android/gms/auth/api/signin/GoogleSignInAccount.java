// Stand-in for Google Sign-In: the account picked in the chooser (see GoogleSignIn for the extras).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email, displayName, serverAuthCode;

    GoogleSignInAccount(String email, String displayName, String serverAuthCode) {
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getServerAuthCode() { return serverAuthCode; }

    @Override
    public String toString() { return "GoogleSignInAccount(" + email + ")"; }
}
