// Stand-in for Google Sign-In: the account chooser is an Intent that the host answers.
//
// Sign-in Intent (from GoogleSignInClient.getSignInIntent()):
//   action  "com.google.android.gms.auth.GOOGLE_SIGN_IN"  (ACTION_SIGN_IN)
//   extras  "serverClientId" (String, the id given to requestServerAuthCode, or absent),
//           "scopes" (String[]), "requestEmail" (boolean)
// Result Intent (what the host returns with RESULT_OK to onActivityResult):
//   extras  "authAccount"    (String, the picked account's email; required)
//           "displayName"    (String, optional)
//           "serverAuthCode" (String, optional)
// No result Intent, or one without "authAccount", fails with ApiException 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "authAccount";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty())
            return Task.failed(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
        return Task.succeeded(new GoogleSignInAccount(email,
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}
