// Stand-in for the Dropbox SDK's upload builder: withMode sets the write mode and start() checks
// the token and the path and hands back the uploader.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class UploadBuilder {
    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Starts the upload. */
    public UploadUploader start() throws DbxException {
        return new UploadUploader(files.resolve(path), path, mode);
    }
}
