// Stand-in for a signed-in Google account (see GoogleSignIn); a() is getAccount().
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    /** The Android account. */
    public Account a() {
        return new Account(name, "com.google");
    }
}
