// Stand-in for the Amplitude analytics SDK's entry point: getInstance() is the shared client (see
// AmplitudeClient).
package com.amplitude.api;

public final class Amplitude {
    private static final AmplitudeClient instance = new AmplitudeClient();

    private Amplitude() {
    }

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
