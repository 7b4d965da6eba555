// Stand-in for the Google API client's JSON factory (renamed u4.a_2). The Drive stand-in keeps no
// JSON, so it holds nothing.
package u4;

public class a_2 {
    public a_2() {
    }
}
