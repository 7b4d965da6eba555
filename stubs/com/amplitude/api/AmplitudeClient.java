// Stand-in for the Amplitude analytics SDK's client. Nothing is sent anywhere: the client keeps
// what it is given (API key, foreground tracking, user properties, logged events) in memory, where
// a test can read it. Amplitude.getInstance() gives the shared one.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AmplitudeClient {
    private String apiKey = null;
    private boolean foregroundTracking = false;
    private final JSONObject userProperties = new JSONObject();
    private final List<Event> events = new ArrayList<>();

    public static class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * The application argument is ignored in this stub, which only sets a flag, unlike the
     * Amplitude SDK, which registers activity lifecycle callbacks on it to track sessions.
     */
    public synchronized AmplitudeClient enableForegroundTracking(Application app) {
        foregroundTracking = true;
        return this;
    }

    public synchronized void setUserProperties(JSONObject properties) {
        if (properties == null)
            return;
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                userProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void logEvent(String name, JSONObject properties) {
        events.add(new Event(name, properties));
    }

    public synchronized String getApiKey() {
        return apiKey;
    }

    public synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public synchronized boolean isForegroundTracking() {
        return foregroundTracking;
    }

    public synchronized JSONObject getUserProperties() {
        try {
            return new JSONObject(userProperties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
