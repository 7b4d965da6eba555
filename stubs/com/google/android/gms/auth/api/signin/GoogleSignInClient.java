// Stand-in for Google Sign-In's client (see GoogleSignIn for where the account is kept). With no
// sign-in screen here, getSignInIntent() signs the account in at once with the scopes of the
// options and gives an intent for the caller to start for its result (a test answers it).
// signOut() and revokeAccess() both forget the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in intent. */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.stub.SIGN_IN");
        if (Boolean.getBoolean("fontel.stub.google.decline"))
            return intent;
        String name = System.getProperty("fontel.stub.google.account", "user@localhost");
        File file = GoogleSignIn.accountFile();
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), (name + "\n" + String.join(" ", options.scopes) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return intent;
        }
        intent.putExtra("account", name);
        return intent;
    }

    /**
     * Returns nothing here; the real one gives a Task that finishes later.
     */
    public void signOut() {
        GoogleSignIn.accountFile().delete();
    }

    public void revokeAccess() {
        GoogleSignIn.accountFile().delete();
    }
}
