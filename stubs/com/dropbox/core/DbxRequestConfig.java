// Stand-in for the Dropbox SDK's request settings: only the client id, which nothing here uses.
package com.dropbox.core;

public class DbxRequestConfig {
    private final String clientId;

    private DbxRequestConfig(String clientId) {
        this.clientId = clientId;
    }

    public static Builder newBuilder(String clientId) {
        return new Builder(clientId);
    }

    public static final class Builder {
        private final String clientId;

        private Builder(String clientId) {
            this.clientId = clientId;
        }

        /** Builds the settings. */
        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientId);
        }
    }
}
