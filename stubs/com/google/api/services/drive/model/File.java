// Stand-in for the Drive API's file record. GoogleDriveSync sets the name, MIME type and parents and
// reads the id; the Drive stand-in reads the other three and sets the id (the file's path in the
// Drive folder).
package com.google.api.services.drive.model;

import java.util.List;

public class File {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;

    public String getId() {
        return id;
    }

    /**
     * Drive's own setters return the File; these return void.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }
}
