/*
 * Holds the single process-wide logging configuration and sends each message that passes its
 * filters to a replaceable delegate. A log() call is dropped when no delegate is set, when its
 * level is switched off, or when the level is below the squelch value. Otherwise the text is
 * formatted and handed on, by default to Android's logcat. Scope names are kept in a separate set
 * that isScopeEnabled reads.
 */
package com.telvarix.apex.diagnostics;

import com.google.common.collect.Sets;

import java.util.Set;

public final class LoggingController {

    public static interface Delegate {
        void loggingControllerLogMessage(LoggingController inLoggingController, int inLevel, String inTag, String inMessage);
    }


    private static final LoggingController sInstance = new LoggingController();

    public static LoggingController getInstance() {
        return sInstance;
    }


    private final Set<String> mActiveScopes = Sets.newHashSet();
    // One slot per level, Log.TRACE through Log.FATAL inclusive
    private final boolean[] mLevels = new boolean[Log.MAX_LEVELS + 1];
    /**
     * Lowest level log() lets through. It starts at 0 (Log.TRACE), so nothing is squelched until
     * it is set. With a squelch of 3 (Log.WARN), TRACE, DEBUG and INFO messages are dropped even
     * when their levels are enabled.
     */
    private int mSquelch;

    private Delegate mDelegate = new LogCatDelegate();

    private LoggingController() {
        for (int i = 0; i < mLevels.length; ++i) {
            mLevels[i] = true;
        }
        mActiveScopes.add("*"); // Match all scopes. See isScopeEnabled()
    }

    /**
     * Passing null silences all output, since log() returns early when there is no delegate.
     */
    public void setDelegate(Delegate inDelegate) {
        mDelegate = inDelegate;
    }

    public void setSquelch(int inSquelch) {
        mSquelch = inSquelch;
    }

    public int getSquelch() {
        return mSquelch;
    }

    public void setLevelEnabled(int inLevel, boolean inEnabled) {
        // This assert runs only when Java assertions are enabled. Without them, a level outside 0
        // to 5 fails at the array access with ArrayIndexOutOfBoundsException.
        assert ((inLevel >= Log.TRACE) && (inLevel <= Log.MAX_LEVELS)) : "Parameter:inLevel must be between Log.TRACE and Log.FATAL";
        mLevels[inLevel] = inEnabled;
    }

    public boolean isLevelEnabled(int inLevel) {
        assert ((inLevel >= Log.TRACE) && (inLevel <= Log.MAX_LEVELS)) : "Parameter:inLevel must be between Log.TRACE and Log.FATAL";
        return mLevels[inLevel];
    }

    /**
     * This also removes the "*" wildcard, so afterwards only names added through setScopeEnabled
     * match.
     */
    public void clearScopes() {
        mActiveScopes.clear();
    }

    public boolean isScopeEnabled(String inName) {
        return mActiveScopes.contains("*") || mActiveScopes.contains(inName);
    }

    public void setScopeEnabled(String inName, boolean inEnabled) {
        if (inEnabled) {
            mActiveScopes.add(inName);
        } else {
            mActiveScopes.remove(inName);
        }
    }

    /**
     * inTag must be non-null, because its toString() value becomes the delegate's tag.
     */
    public void log(int inLevel, Object inTag, String inFormat, Object... inParams) {
        if ((mDelegate == null) ||
            !isLevelEnabled(inLevel) ||
            (inLevel < getSquelch())) {
            return;
        }

        // With no parameters the format string is passed on untouched, so a literal % in a plain
        // message is not read as a format specifier.
        String message = inParams.length == 0 ? inFormat : String.format(inFormat, inParams);

        mDelegate.loggingControllerLogMessage(this, inLevel, inTag.toString(), message);
    }

    private static class LogCatDelegate implements LoggingController.Delegate {
        @Override
        public void loggingControllerLogMessage(LoggingController inLoggingController, int inLevel, String inTag, String inMessage) {
            int logCatLevel = getLogCatLevel(inLevel);
            android.util.Log.println(logCatLevel, inTag, inMessage);
        }

        private int getLogCatLevel(int inApexLevel) {
            int logCatLevel;
            // FATAL maps to logcat's ASSERT priority. Any value outside Log.TRACE to Log.FATAL
            // falls back to DEBUG.
            switch (inApexLevel) {
            case Log.TRACE:
                logCatLevel = android.util.Log.VERBOSE;
                break;
            case Log.DEBUG:
                logCatLevel = android.util.Log.DEBUG;
                break;
            case Log.INFO:
                logCatLevel = android.util.Log.INFO;
                break;
            case Log.WARN:
                logCatLevel = android.util.Log.WARN;
                break;
            case Log.ERROR:
                logCatLevel = android.util.Log.ERROR;
                break;
            case Log.FATAL:
                logCatLevel = android.util.Log.ASSERT;
                break;
            default:
                logCatLevel = android.util.Log.DEBUG;
            }
            return logCatLevel;
        }
    }
}
