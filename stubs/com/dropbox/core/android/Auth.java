// Stand-in for the Dropbox SDK's OAuth helper. There is no Dropbox and no sign-in screen here:
// startOAuth2Authentication links the account at once and getOAuth2Token() then gives that link's
// access token, as the real one gives the token of the finished sign-in.
// Test hook: the system property fontel.stub.dropbox.decline=true plays a user who declines the
// sign-in, so getOAuth2Token() stays null. Where the files go: see com.dropbox.core.v2.DbxClientV2Base.
package com.dropbox.core.android;

import android.content.Context;

public final class Auth {
    private static String token;
    private static int links;

    private Auth() {
    }

    /** The access token of the last finished sign-in, or null when there is none. */
    public static synchronized String getOAuth2Token() {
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
