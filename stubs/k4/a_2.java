// Stand-in for the Google API client's account credential (renamed k4.a_2): d(context, scopes) is
// usingOAuth2 and c(account) setSelectedAccount, as GoogleDriveSync calls them. The Drive stand-in
// checks the signed-in account itself (see com.google.android.gms.auth.api.signin.GoogleSignIn).
package k4;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a_2 {
    private final List<String> scopes;
    private Account account;

    private a_2(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    /** A credential for the scopes. */
    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2(scopes);
    }

    /** Selects the account. */
    public void c(Account account) {
        this.account = account;
    }
}
