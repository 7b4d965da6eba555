/*
 * Holds an Intent with a replaceExisting flag, both public and set by the constructor.
 */
package pl.beltavia.fontel;

import android.content.Intent;

class ResultIntent {
    public Intent intent;
    public boolean replaceExisting;

    ResultIntent( Intent i, boolean replace) {
        intent = i;
        replaceExisting = replace;
    }
}
