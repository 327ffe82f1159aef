// Stand-in for Google Sign-In: what a sign-in asks for (server auth code, scopes, email).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * This stub asks only for the profile scope; the library's default also asks for the user's
     * ID.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(null, Collections.singletonList(new Scope(Scopes.PROFILE)), false);

    final String serverClientId;
    final List<Scope> scopes;
    final boolean requestEmail;

    private GoogleSignInOptions(String serverClientId, List<Scope> scopes, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private String serverClientId;
        private final List<Scope> scopes = new ArrayList<>();
        private boolean requestEmail;

        public Builder(GoogleSignInOptions base) {
            serverClientId = base.serverClientId;
            scopes.addAll(base.scopes);
            requestEmail = base.requestEmail;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty())
                throw new IllegalArgumentException("server client id must not be empty");
            // In this stub a second id simply replaces the first, where the library rejects two
            // different server client ids.
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            addScope(scope);
            for (Scope s : more) addScope(s);
            return this;
        }

        private void addScope(Scope s) {
            if (!scopes.contains(s)) scopes.add(s);
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, scopes, requestEmail);
        }
    }
}
