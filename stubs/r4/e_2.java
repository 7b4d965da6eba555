// Stand-in for the Google API client's HTTP transport (renamed r4.e_2). Nothing goes over the
// network here: the Drive stand-in works on a local folder.
package r4;

public class e_2 {
    public e_2() {
    }
}
