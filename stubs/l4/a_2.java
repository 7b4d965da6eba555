// Stand-in for the Google API client's transport factory (renamed l4.a_2): a() is
// newTrustedTransport(), as GoogleDriveSync calls it.
package l4;

import java.io.IOException;
import java.security.GeneralSecurityException;

import r4.e_2;

public final class a_2 {
    private a_2() {
    }

    /** A new transport. */
    public static e_2 a() throws GeneralSecurityException, IOException {
        return new e_2();
    }
}
