package pl.beltavia.fontel;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.u2_2;

/**
 * Sets up Sentry error reporting. The environment is always "production".
 */
abstract class SentryConfig {
  /**
   * Adds the device id as a tag on the given scope.
   */
  private static void addDeviceIdTag(String deviceId, u2_2 scope) {
    scope.x("device_id", deviceId);
  }

  private static void setProductionEnvironment(SentryAndroidOptions options) {
    options.setEnvironment("production");
  }

  /**
   * Applies the device-id tag through Sentry's scope callback.
   */
  static void setDeviceId(String deviceId) {
    Sentry.h(scope -> addDeviceIdTag(deviceId, scope));
  }

  static void initSentry(Context context) {
    SentryAndroid.init(context, options -> setProductionEnvironment((SentryAndroidOptions) options));
  }
}
