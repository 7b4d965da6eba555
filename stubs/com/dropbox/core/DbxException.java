// Stand-in for the Dropbox SDK's checked error: every failed request of the Dropbox stand-in
// (bad token, bad path, existing folder, a file that cannot be written) throws it.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
