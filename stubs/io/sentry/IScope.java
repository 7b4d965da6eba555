// Stand-in for the Sentry SDK's scope interface, the type Sentry.configureScope hands its callback:
// here only setTag, which SentryConfig calls (see Scope).
package io.sentry;

public interface IScope {
    void setTag(String key, String value);
}
