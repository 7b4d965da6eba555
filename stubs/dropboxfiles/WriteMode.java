// Stand-in for the Dropbox SDK's write mode. DropboxClient uploads with the one mode d, which here
// replaces a file of the same name at the path.
package dropboxfiles;

public final class WriteMode {
    public static final WriteMode d = new WriteMode();

    private WriteMode() {
    }
}
