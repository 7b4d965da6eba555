// Stand-in for the Drive API (v3) client. There is no Google Drive here: the user's Drive is a
// folder of this machine, the system property fontel.stub.googledrive.dir, or
// <java.io.tmpdir>/fontel-stub-googledrive when it is not set. A file's id is its path in that
// folder ("FonTel/2024-01-05"), and "root" is the folder itself. Every request needs a signed-in
// account that was granted DriveScopes.DRIVE_FILE (the .account file that the Google Sign-In
// stand-in keeps in the folder); without one, for a missing parent, or when the folder cannot be
// written, execute() throws IOException, as the real client does for a failed request.
// Queries understand what GoogleDriveSync asks: name = '...' with an optional mimeType='...' and
// '<id>' in parents (nothing is ever trashed here). A test points the property at a temporary
// folder and looks at the files there.
package com.google.api.services.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*" + QUOTED);
    private static final Pattern MIME_TYPE = Pattern.compile("\\bmimeType\\s*=\\s*" + QUOTED);
    private static final Pattern PARENT = Pattern.compile(QUOTED + "\\s+in\\s+parents");

    private Drive() {
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        /**
         * In this stub the transport, JSON factory and request initializer are all ignored, while
         * the real builder sends each request through them.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive();
        }
    }

    public class Files {
        /** Creates a folder (MIME type of a folder) or an empty file. */
        public Create create(File metadata) {
            return new Create(metadata, null);
        }

        /** Uploads the content as a new file. */
        public Create create(File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public ListRequest list() {
            return new ListRequest();
        }

        public class Create {
            private final File metadata;
            private final AbstractInputStreamContent content;

            Create(File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            /**
             * The field mask is ignored: this stub always fills id, name, MIME type and parents,
             * where the real client returns only the fields asked for.
             */
            public Create setFields(String fields) {
                return this;
            }

            public File execute() throws IOException {
                java.io.File root = checkAccess();
                List<String> parents = metadata.getParents();
                String parentId = (parents == null || parents.isEmpty()) ? "root" : parents.get(0);
                java.io.File folder = resolve(root, parentId);
                if (folder == null || !folder.isDirectory())
                    throw new IOException("404 File not found: " + parentId);
                String name = metadata.getName();
                if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals(".."))
                    throw new IOException("400 Invalid name: " + name);

                // A folder whose name is already taken in the parent is reused here, and a file of
                // that name is overwritten, unlike Drive, which allows equal names and creates a
                // new item with its own id each time.
                java.io.File target = new java.io.File(folder, name);
                String mimeType = metadata.getMimeType();
                if (FOLDER.equals(mimeType)) {
                    if (!target.isDirectory() && !target.mkdir())
                        throw new IOException("Cannot create folder: " + name);
                } else {
                    if (target.isDirectory())
                        throw new IOException("409 A folder has this name: " + name);
                    if (content != null) {
                        try (InputStream in = content.getInputStream()) {
                            java.nio.file.Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        mimeType = content.getType();
                    } else if (!target.exists() && !target.createNewFile()) {
                        throw new IOException("Cannot create file: " + name);
                    }
                }
                File result = new File();
                result.setId(idOf(root, target));
                result.setName(name);
                result.setMimeType(mimeType);
                result.setParents(Collections.singletonList(parentId));
                return result;
            }
        }

        public class ListRequest {
            private String query;

            public ListRequest setQ(String query) {
                this.query = query;
                return this;
            }

            /**
             * The spaces are ignored in this stub, while the real request limits the search to the
             * named spaces.
             */
            public ListRequest setSpaces(String spaces) {
                return this;
            }

            /**
             * The field mask is ignored here too: each listed file gets only its id and name,
             * where the real request returns the fields asked for.
             */
            public ListRequest setFields(String fields) {
                return this;
            }

            public FileList execute() throws IOException {
                java.io.File root = checkAccess();
                Matcher name = NAME.matcher(query == null ? "" : query);
                if (!name.find())
                    throw new IOException("400 Invalid query: " + query);
                String wantedName = unescape(name.group(1));
                Matcher mime = MIME_TYPE.matcher(query);
                String wantedType = mime.find() ? unescape(mime.group(1)) : null;
                Matcher parent = PARENT.matcher(query);

                List<java.io.File> candidates = new ArrayList<>();
                if (parent.find()) {
                    java.io.File folder = resolve(root, unescape(parent.group(1)));
                    if (folder != null && folder.isDirectory())
                        candidates.add(new java.io.File(folder, wantedName));
                } else {
                    collect(root, wantedName, candidates);
                }

                List<File> files = new ArrayList<>();
                for (java.io.File f : candidates) {
                    if (!f.exists() || (wantedType != null && FOLDER.equals(wantedType) != f.isDirectory()))
                        continue;
                    File file = new File();
                    file.setId(idOf(root, f));
                    file.setName(f.getName());
                    files.add(file);
                }
                return new FileList(files);
            }
        }
    }

    private static void collect(java.io.File folder, String name, List<java.io.File> found) {
        java.io.File[] children = folder.listFiles();
        if (children == null)
            return;
        Arrays.sort(children);
        for (java.io.File child : children) {
            if (child.getName().startsWith("."))
                continue;
            if (child.getName().equals(name))
                found.add(child);
            if (child.isDirectory())
                collect(child, name, found);
        }
    }

    private static java.io.File rootFolder() {
        String dir = System.getProperty("fontel.stub.googledrive.dir");
        if (dir == null || dir.isEmpty())
            return new java.io.File(System.getProperty("java.io.tmpdir"), "fontel-stub-googledrive");
        return new java.io.File(dir);
    }

    /** The Drive folder, when a signed-in account was granted DRIVE_FILE. */
    private static java.io.File checkAccess() throws IOException {
        java.io.File root = rootFolder();
        java.io.File account = new java.io.File(root, ".account");
        List<String> lines = account.isFile()
                ? java.nio.file.Files.readAllLines(account.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        if (lines.size() < 2 || !Arrays.asList(lines.get(1).split(" ")).contains(DriveScopes.DRIVE_FILE))
            throw new IOException("401 Unauthorized: no signed-in account with access to Drive files");
        return root;
    }

    private static java.io.File resolve(java.io.File root, String id) {
        if (id == null)
            return null;
        if (id.equals("root"))
            return root;
        if (Arrays.asList(id.split("/")).contains(".."))
            return null;
        return new java.io.File(root, id);
    }

    private static String idOf(java.io.File root, java.io.File file) {
        String id = root.toPath().relativize(file.toPath()).toString().replace(java.io.File.separatorChar, '/');
        return id.isEmpty() ? "root" : id;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length())
                c = value.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }
}
