// Stand-in for the Google API client's file content (renamed q4.f_2): the MIME type and the local
// file that a Drive upload sends. The Drive stand-in reads the two fields.
package q4;

import java.io.File;

public class f_2 {
    public final String type;
    public final File file;

    public f_2(String type, File file) {
        this.type = type;
        this.file = file;
    }
}
