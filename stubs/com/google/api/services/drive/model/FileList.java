// Stand-in for the Drive API's list answer: the files a query found.
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> files;

    public FileList(List<File> files) {
        this.files = files;
    }

    public List<File> getFiles() {
        return files;
    }
}
