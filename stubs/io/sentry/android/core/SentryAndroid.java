// Stand-in for the Sentry SDK's Android start-up: init lets the caller fill a fresh set of options
// and keeps them in Sentry's memory, where a test can read them; nothing is sent anywhere.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.Sentry;

public final class SentryAndroid {
    private SentryAndroid() {
    }

    public static void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        SentryAndroidOptions options = new SentryAndroidOptions();
        configuration.configure(options);
        Sentry.setOptions(options);
    }
}
