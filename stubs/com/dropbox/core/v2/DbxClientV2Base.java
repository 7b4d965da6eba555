// Stand-in for the Dropbox SDK's client. The user's Dropbox is a folder
// of this machine: the system property fontel.stub.dropbox.dir, or <java.io.tmpdir>/fontel-stub-dropbox
// when it is not set; the Dropbox path "/2024-01-05/a.wav" is the file 2024-01-05/a.wav in it. A test
// points the property at a temporary folder and looks at the files there.
package com.dropbox.core.v2;

import java.io.File;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2Base {
    private final String accessToken;

    protected DbxClientV2Base(DbxRequestConfig config, String accessToken) {
        this.accessToken = accessToken;
    }

    /** The files namespace. */
    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(rootFolder(), accessToken);
    }

    static File rootFolder() {
        String dir = System.getProperty("fontel.stub.dropbox.dir");
        if (dir == null || dir.isEmpty())
            return new File(System.getProperty("java.io.tmpdir"), "fontel-stub-dropbox");
        return new File(dir);
    }
}
