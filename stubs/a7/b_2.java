// Stand-in for the OneDrive SDK's client error (renamed a7.b_2): what the OneDrive stand-in throws
// or reports to a callback when a sign-in or an upload fails.
package a7;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }

    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
