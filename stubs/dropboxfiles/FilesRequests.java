// Stand-in for the Dropbox SDK's files namespace (renamed package dropboxfiles), working on the
// local folder that stands for the Dropbox (see dropboxv2.DbxClientV2Base). a(path) is
// createFolder(path) and d(path) is uploadBuilder(path), as DropboxClient calls them. Every request
// needs an access token and a path that starts with "/".
package dropboxfiles;

import java.io.File;

import dropboxcore.DbxException;

public class FilesRequests {
    private final File root;
    private final String accessToken;

    /** Made by the client stand-in: root is the folder that stands for the Dropbox. */
    public FilesRequests(File root, String accessToken) {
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
    public UploadBuilder d(String path) {
        return new UploadBuilder(this, path);
    }

    File resolve(String path) throws DbxException {
        if (accessToken == null || accessToken.isEmpty())
            throw new DbxException("invalid_access_token");
        if (path == null || !path.startsWith("/") || path.length() < 2)
            throw new DbxException("path/malformed_path: " + path);
        return new File(root, path.substring(1));
    }
}
