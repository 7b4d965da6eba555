// Stand-in for the Google API client's Android account credential (the real one needs Google Play
// services): it keeps the scopes and the selected account, and adds nothing to a request, as
// nothing goes over the network here. The Drive stand-in checks the signed-in account itself (see
// com.google.android.gms.auth.api.signin.GoogleSignIn).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final List<String> scopes;
    private Account account;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    /** A credential for the scopes. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    /** Selects the account. */
    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.account = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
