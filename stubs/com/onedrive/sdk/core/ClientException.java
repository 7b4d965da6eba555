// Stand-in for the OneDrive SDK's client error: what the OneDrive stand-in throws or reports to a
// callback when a sign-in or an upload fails.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
