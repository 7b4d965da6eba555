// Stand-in for the Dropbox SDK's upload builder: withMode sets the write mode and a() is start(),
// which checks the token and the path and hands back the uploader.
package dropboxfiles;

import dropboxcore.DbxException;

public class UploadBuilder {
    private final FilesRequests files;
    private final String path;
    private WriteMode mode;

    UploadBuilder(FilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Starts the upload. */
    public UploadUploader a() throws DbxException {
        return new UploadUploader(files.resolve(path), path, mode);
    }
}
