/*
 * Forwards sync log messages to RecorderService at level 5, with warnings going to logInfo.
 */
package pl.beltavia.fontel;

abstract class SyncLog {
    static void debug(String tag, String msg) {
        RecorderService.logDebug(5, tag, msg);
    }
    static void error(String tag, String msg) {
        RecorderService.logError(5, tag, msg);
    }
    static void warn(String tag, String msg) {
        RecorderService.logInfo(5, tag, msg);
    }
}
