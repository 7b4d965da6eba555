// Stand-in for the Dropbox SDK's OAuth helper (renamed package dropboxandroid). There is no Dropbox
// and no sign-in screen here: startOAuth2Authentication links the account at once and a() then
// gives that link's access token, as the real a() (the token of the finished sign-in) does.
// Test hook: the system property fontel.stub.dropbox.decline=true plays a user who declines the
// sign-in, so a() stays null. Where the files go: see dropboxv2.DbxClientV2Base.
package dropboxandroid;

import android.content.Context;

public final class Auth {
    private static String token;
    private static int links;

    private Auth() {
    }

    /** The access token of the last finished sign-in, or null when there is none. */
    public static synchronized String a() {
        return token;
    }

    public static synchronized void startOAuth2Authentication(Context context, String appKey) {
        token = null;
        if (Boolean.getBoolean("fontel.stub.dropbox.decline"))
            return;
        links++;
        token = "local-" + appKey + "-" + links;
    }
}
