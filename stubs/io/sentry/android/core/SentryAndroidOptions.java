// Stand-in for the Sentry SDK's Android options: it keeps what it is set to in memory and sends
// nothing.
package io.sentry.android.core;

public class SentryAndroidOptions {
    private String environment = null;

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironment() {
        return environment;
    }
}
