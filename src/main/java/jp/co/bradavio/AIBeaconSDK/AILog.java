/*
 * Every SDK log call goes through one private log method, which writes to Android's log under one
 * tag. The overloads without a depth pass 0, so the prefix names the direct caller. Only the depth
 * overloads exist for INFO, so an INFO call always states its frame.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

/**
 * SDK log output under one tag. depth names the caller's frame in the message (1 skips a logging
 * wrapper such as DebugLog); a negative depth prints the message alone.
 */
class AILog {
    private static final String TAG = "AIBeaconSDK";

    private AILog() {
    }

    static void d(String message) { log(Log.DEBUG, message, 0); }
    static void d(String message, int depth) { log(Log.DEBUG, message, depth); }
    static void i(String message, int depth) { log(Log.INFO, message, depth); }
    static void w(String message) { log(Log.WARN, message, 0); }
    static void w(String message, int depth) { log(Log.WARN, message, depth); }
    static void e(String message) { log(Log.ERROR, message, 0); }
    static void e(String message, int depth) { log(Log.ERROR, message, depth); }

    private static void log(int priority, String message, int depth) {
        // getMetaInfo(0) reports the frame that called d/i/w/e.
        String text = depth < 0 ? message : "[" + AIUtils.getMetaInfo(depth) + "] " + message;
        // Log.println takes the priority as given, so each overload's level reaches the system log
        // unchanged.
        Log.println(priority, TAG, text);
    }
}
