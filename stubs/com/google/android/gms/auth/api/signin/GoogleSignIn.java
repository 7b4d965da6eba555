// Stand-in for Google Sign-In. There is no Google account here: the signed-in account is a small
// file, .account, in the folder that stands for the user's Google Drive (the system property
// fontel.stub.googledrive.dir, or <java.io.tmpdir>/fontel-stub-googledrive when it is not set),
// holding the account name and the scopes granted to it. GoogleSignInClient.getSignInIntent()
// signs in and writes it, signOut() and revokeAccess() delete it, and the Drive stand-in refuses
// requests without it. Test hooks: the folder property; fontel.stub.google.account names the account
// (default "user@localhost"); fontel.stub.google.decline=true plays a user who declines.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        File file = accountFile();
        if (!file.isFile())
            return null;
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty() || lines.get(0).isEmpty())
                return null;
            return new GoogleSignInAccount(lines.get(0));
        } catch (IOException e) {
            return null;
        }
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    static File accountFile() {
        String dir = System.getProperty("fontel.stub.googledrive.dir");
        File root = (dir == null || dir.isEmpty())
                ? new File(System.getProperty("java.io.tmpdir"), "fontel-stub-googledrive") : new File(dir);
        return new File(root, ".account");
    }
}
