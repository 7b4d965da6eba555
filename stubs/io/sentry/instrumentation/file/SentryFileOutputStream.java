// Stand-in for the Sentry SDK's traced file output: the real one times file writes for Sentry's
// performance reports. Nothing is traced here: Factory.create hands back the stream it is given.
package io.sentry.instrumentation.file;

import java.io.FileOutputStream;

public final class SentryFileOutputStream {
    private SentryFileOutputStream() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static FileOutputStream create(FileOutputStream delegate, String name) {
            return delegate;
        }
    }
}
