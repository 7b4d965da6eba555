// Stand-in for the Dropbox SDK's files namespace, working on the local folder that stands for the
// Dropbox (see com.dropbox.core.v2.DbxClientV2Base). a(path) creates a folder: it is one of the
// SDK's two folder requests (createFolder or createFolderV2), and the code does not show which.
// Every request needs an access token and a path that starts with "/".
package com.dropbox.core.v2.files;

import java.io.File;

import com.dropbox.core.DbxException;

public class DbxUserFilesRequests {
    private final File root;
    private final String accessToken;

    /** Made by the client stand-in: root is the folder that stands for the Dropbox. */
    public DbxUserFilesRequests(File root, String accessToken) {
        this.root = root;
        this.accessToken = accessToken;
    }

    /** Creates the folder; it is an error when something already exists at the path. */
    public void a(String path) throws DbxException {
        File folder = resolve(path);
        if (folder.exists())
            throw new DbxException("path/conflict/folder: " + path);
        if (!folder.mkdirs())
            throw new DbxException("path/cannot_create: " + path);
    }

    /** Starts building an upload of one file to the path. */
    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    File resolve(String path) throws DbxException {
        if (accessToken == null || accessToken.isEmpty())
            throw new DbxException("invalid_access_token");
        // Dropbox paths ignore case; here case follows the local file system.
        if (path == null || !path.startsWith("/") || path.length() < 2)
            throw new DbxException("path/malformed_path: " + path);
        return new File(root, path.substring(1));
    }
}
