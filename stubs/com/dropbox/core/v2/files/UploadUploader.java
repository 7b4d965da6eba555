// Stand-in for the Dropbox SDK's running upload. uploadAndFinish(stream) copies the stream to the
// file at the Dropbox path in the local folder (creating missing parent folders, replacing a file
// of the same name, see WriteMode) and leaves the stream open. abort(): a copy in progress stops
// with an IOException and nothing is left at the path.
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dropbox.core.DbxException;

public class UploadUploader {
    private final File target;
    private final String path;
    private final WriteMode mode;
    private volatile boolean aborted;

    UploadUploader(File target, String path, WriteMode mode) {
        this.target = target;
        this.path = path;
        this.mode = mode;
    }

    /** Uploads the whole stream and finishes the upload. */
    public void uploadAndFinish(InputStream in) throws DbxException, IOException {
        if (target.isDirectory())
            throw new DbxException("path/conflict/folder: " + path);
        if (target.exists() && mode != WriteMode.d)
            throw new DbxException("path/conflict/file: " + path);
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new DbxException("path/cannot_create: " + path);

        File part = new File(folder, "." + target.getName() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (aborted)
                        throw new IOException("Upload aborted: " + path);
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            if (aborted)
                throw new IOException("Upload aborted: " + path);
            if (target.exists() && !target.delete())
                throw new DbxException("path/conflict/file: " + path);
            if (!part.renameTo(target))
                throw new DbxException("path/cannot_write: " + path);
        } finally {
            part.delete();
        }
    }

    /** Aborts the upload. */
    public void abort() {
        aborted = true;
    }
}
