// Stand-in for Google Sign-In: builds the account chooser Intent from the options (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        // The host app answers this action; the library's Intent opens the Play services account
        // chooser.
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra("callingPackage", context.getPackageName());
        if (options.serverClientId != null)
            intent.putExtra("serverClientId", options.serverClientId);
        String[] scopes = new String[options.scopes.size()];
        for (int i = 0; i < scopes.length; i++)
            scopes[i] = options.scopes.get(i).toString();
        intent.putExtra("scopes", scopes);
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }
}
