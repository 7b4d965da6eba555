// Stand-in for the Sentry SDK's scope callback, which Sentry.configureScope runs on the scope.
package io.sentry;

public interface ScopeCallback {
    void run(IScope scope);
}
