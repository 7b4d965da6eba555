package pl.beltavia.fontel;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalyticsHelper
{
	public static void initialize(Application app)
	{
		p0.a_2.a().w(app.getApplicationContext(), "").p(app);
		
		JSONObject props = new JSONObject();
		try
		{
			props.put("environment", "Production");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		p0.a_2.a().c0(props);
	}
	
	public static void trackEvent(String eventName)
	{
		AnalyticsHelper.trackEventWithProperties(eventName, null);
	}
	
	public static void trackEventWithProperties(String eventName, JSONObject props)
	{
		p0.a_2.a().H(eventName, props);
	}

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
		p0.a_2.a().c0(props);
	}
}
