// Stand-in for the OneDrive SDK's callback type (renamed z6.c_2): a(error) reports a failure and
// c(result) a success, as DefaultCallback and OneDriveSync implement them.
package z6;

public interface c_2 {
    /** Failure. */
    void a(a7.b_2 error);

    /** Success. */
    void c(Object result);
}
