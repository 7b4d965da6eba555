// Stand-in for the Sentry SDK's traced file input: the real one times file reads for Sentry's
// performance reports. Nothing is traced here: Factory.create hands back the stream it is given.
package io.sentry.instrumentation.file;

import java.io.File;
import java.io.FileInputStream;

public final class SentryFileInputStream {
    private SentryFileInputStream() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static FileInputStream create(FileInputStream delegate, File file) {
            return delegate;
        }

        public static FileInputStream create(FileInputStream delegate, String name) {
            return delegate;
        }
    }
}
