/*
 * Writes the library's log calls to Android's Log. Each tag is cut to 23 characters, verbose
 * output is dropped unless enabled at construction, and an error's message and stack trace are
 * folded into one entry.
 */
package uk.co.elririx.cpbluetoothandroid.logging;

import android.util.Log;

/**
 * A simple console logger for the Android bluetooth library.
 */
public class ConsoleLog implements IBluetoothDebugLog {

    /** Whether verbose messages are written to the log */
    private final boolean m_shouldLogVerbose;

    public ConsoleLog(boolean shouldLogVerbose)
    {
        m_shouldLogVerbose = shouldLogVerbose;
    }

    @Override
    public void verbose(String tag, String message) {
        if (m_shouldLogVerbose)
            Log.v(getAndroidLogTag(tag), message);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(getAndroidLogTag(tag), message);
    }

    @Override
    public void error(String tag, Throwable error, String message) {

        // getStackTraceString returns an empty string for a null error, so the stack part may be
        // blank.
        String stackTrace = Log.getStackTraceString(error);
        String cause = "";

        if (error != null)
            cause = cause + "Throwable: " + error.getMessage() + "\n";


        if (message != null)
            cause = cause + "Further details: "+ message + "\n";

        // Reached only when both error and message are null.
        if (cause.isEmpty())
            cause = "No cause (error and message are null)";

        Log.e(getAndroidLogTag(tag), "Cause: "+ cause +"\n\nStack: "+stackTrace);
    }

    private final static int MAX_ANDROID_TAG_LENGTH = 23;

    /* Truncates the tag to MAX_ANDROID_TAG_LENGTH characters */
    private String getAndroidLogTag(String callerProvidedTag){

        String androidLogTag = callerProvidedTag;

        // For example, a 30-character tag keeps its first 23 characters, and shorter tags pass
        // unchanged.
        if (callerProvidedTag.length() > MAX_ANDROID_TAG_LENGTH)
            androidLogTag = callerProvidedTag.substring(0, MAX_ANDROID_TAG_LENGTH);

        return androidLogTag;
    }
}
