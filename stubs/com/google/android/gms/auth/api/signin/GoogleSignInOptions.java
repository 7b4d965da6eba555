// Stand-in for Google Sign-In's options: the scopes the app asks the account for. DEFAULT_SIGN_IN
// asks for no extra scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    /** The default sign-in. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>(), false);

    final List<String> scopes;
    final boolean email;

    private GoogleSignInOptions(List<String> scopes, boolean email) {
        this.scopes = scopes;
        this.email = email;
    }

    public static final class Builder {
        private final List<String> scopes;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
        }

        /** Asks for a scope. */
        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.toString());
            for (Scope other : more)
                scopes.add(other.toString());
            return this;
        }

        /** Asks for the e-mail address. */
        public Builder requestEmail() {
            email = true;
            return this;
        }

        /** Builds the options. */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email);
        }
    }
}
