/*
 * Static helpers for the Sentry Android SDK: initSentry starts it with the environment set to
 * "production", and setDeviceId puts a device_id tag on the current scope so that later events
 * carry it.
 */
package pl.beltavia.fontel;

import android.content.Context;

import io.sentry.IScope;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

abstract class SentryConfig {
  private static void addDeviceIdTag(String deviceId, IScope scope) {
    scope.setTag("device_id", deviceId);
  }

  private static void setProductionEnvironment(SentryAndroidOptions options) {
    options.setEnvironment("production");
  }

  static void setDeviceId(String deviceId) {
    Sentry.configureScope(scope -> addDeviceIdTag(deviceId, scope));
  }

  static void initSentry(Context context) {
    SentryAndroid.init(context, options -> setProductionEnvironment(options));
  }
}
