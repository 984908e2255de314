/*
 * Replacement for HyperLog (com.hypertrack:hyperlog), which no registry serves here: only the calls
 * that BaseApplication makes. It keeps the lines it is given at or above its level in memory, hands
 * them on to android.util.Log, and forgets them on deleteLogs.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HyperLog {

    private static final List<String> logs = new ArrayList<>();
    private static int logLevel = Log.WARN;

    /**
     * Empty here, unlike HyperLog, which opens its log database here.
     */
    public static void initialize(Context context) {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void deleteLogs() {
        logs.clear();
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    private static synchronized void log(int level, String tag, String message) {
        if (level < logLevel)
            return;
        logs.add(String.format("%d %s: %s", System.currentTimeMillis(), tag, message));
        Log.println(level, tag, message);
    }
}
