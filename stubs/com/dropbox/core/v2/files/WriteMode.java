// Stand-in for the Dropbox SDK's write mode. DropboxClient uploads with the one mode d, one of the
// SDK's ADD and OVERWRITE (the code does not show which); here it replaces a file of the same name
// at the path.
package com.dropbox.core.v2.files;

public final class WriteMode {
    public static final WriteMode d = new WriteMode();

    private WriteMode() {
    }
}
