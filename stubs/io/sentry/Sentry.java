// Stand-in for the Sentry SDK's static entry point. Crash reports can't be sent from here: it keeps
// the options SentryAndroid.init was given and the one scope in memory, where a test can read them,
// and sends nothing.
package io.sentry;

import io.sentry.android.core.SentryAndroidOptions;

public final class Sentry {
    private static final Scope scope = new Scope();
    private static SentryAndroidOptions options = null;

    private Sentry() {
    }

    public interface OptionsConfiguration<T> {
        void configure(T options);
    }

    public static void configureScope(ScopeCallback callback) {
        // Runs even before init, unlike Sentry, which ignores it.
        callback.run(scope);
    }

    public static Scope getScope() {
        return scope;
    }

    public static synchronized void setOptions(SentryAndroidOptions initialised) {
        options = initialised;
    }

    public static synchronized SentryAndroidOptions getOptions() {
        return options;
    }

    public static synchronized boolean isEnabled() {
        return options != null;
    }
}
