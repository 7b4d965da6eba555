// Stand-in for a signed-in Google account (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    /** The Android account. */
    public Account getAccount() {
        return new Account(name, "com.google");
    }
}
