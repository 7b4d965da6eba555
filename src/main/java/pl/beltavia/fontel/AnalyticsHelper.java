/*
 * Thin static wrapper around the shared Amplitude client. initialize sets the client up against
 * the application context with foreground tracking and tags the user with an environment property.
 * The other methods log events or set user properties through the same getInstance() singleton, so
 * they reach whatever initialize configured.
 */
package pl.beltavia.fontel;

import android.app.Application;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalyticsHelper
{
	public static void initialize(Application app)
	{
		Amplitude.getInstance().initialize(app.getApplicationContext(), "").enableForegroundTracking(app);
		
		JSONObject props = new JSONObject();
		try
		{
			props.put("environment", "Production");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Amplitude.getInstance().setUserProperties(props);
	}
	
	public static void trackEvent(String eventName)
	{
		AnalyticsHelper.trackEventWithProperties(eventName, null);
	}
	
	public static void trackEventWithProperties(String eventName, JSONObject props)
	{
		Amplitude.getInstance().logEvent(eventName, props);
	}

	/**
	 * The id is sent as a device_id user property, not through the client's own device-id setting.
	 */
	public static void setDeviceId(String deviceId)
	{
		JSONObject props = new JSONObject();
		try
		{
			props.put("device_id", deviceId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Amplitude.getInstance().setUserProperties(props);
	}
}
