/*
 * Writes tagged messages to Android logcat at debug, warning or error level and also passes each
 * logged message to registered LogListeners. A single static level, shared by all instances,
 * decides through isLoggable what reaches logcat. Listeners are called through notifyListeners
 * regardless of that level or of an empty message. Methods taking their own tag put it in brackets
 * before the message, while the instance tag stays the logcat tag.
 */
package logging;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    /**
     * Shared by every Logger instance. The default error level keeps debug and warning messages
     * out of logcat until setLevel lowers it.
     */
    public static LogLevel level = LogLevel.error;

    public final String tag;

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and listeners may be added or removed
     * during a call without a ConcurrentModificationException.
     */
    public final List listeners = new CopyOnWriteArrayList();

    public Logger(String tag) {
        this.tag = tag;
    }

    public void logError(String message) {
        final LogLevel level = LogLevel.error;
        if (isLoggable(level, message)) {
            Log.e(tag, message);
        }
        notifyListeners(level, message);
    }

    /**
     * Logs the tagged error message together with its throwable.
     */
    public void logErrorWithCause(String tag, String message, Throwable e) {
        final LogLevel level = LogLevel.error;
        if (isLoggable(level, message)) {
            // The tag parameter shadows the field: this.tag is the logcat tag and the parameter
            // only labels the message.
            Log.e(this.tag, "[" + tag + "] " + message, e);
        }

        // Listeners get the throwable only as its toString, without the stack trace.
        notifyListeners(level, "[" + tag + "] " + message, e.toString());
    }

    public final void notifyListeners(LogLevel logLevel, String... messages) {
        if (listeners.isEmpty()) {
            return;
        }
        // Each listener gets one string from Arrays.toString, e.g. messages "[x] failed" and
        // "java.io.IOException" arrive as "[[x] failed, java.io.IOException]".
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ((LogListener) iterator.next()).onLog(logLevel, Arrays.toString(messages));
        }
    }

    /** What listeners added to the listeners list are told of each log call. */
    public interface LogListener {
        void onLog(LogLevel level, String message);
    }

    /**
     * Logs the error message together with its throwable.
     */
    public void logErrorWithThrowable(String message, Throwable e) {
        final LogLevel level = LogLevel.error;
        if (isLoggable(level, message)) {
            Log.e(tag, message, e);
        }

        notifyListeners(level, message, e.toString());
    }

    /**
     * Changes the static level, so it affects every Logger. The announcement goes straight to
     * Log.d and is not filtered by level.
     */
    public void setLevel(LogLevel level) {
        Log.d(tag, String.format("Changing logging level. From: %s, To: %s", Logger.level, level));
        Logger.level = level;
    }

    public void logDebug(String stackMessage, String message) {
        final LogLevel level = LogLevel.debug;
        if (isLoggable(level, message)) {
            Log.d(tag, "[" + stackMessage + "] " + message);
        }
        notifyListeners(level, "[" + stackMessage + "] " + message);
    }

    public final boolean isLoggable(LogLevel level, String message) {
        // Null or empty messages stay out of logcat but still reach listeners, because each caller
        // notifies separately.
        return(isLevelEnabled(level)
                && !TextUtils.isEmpty(message));
    }

    public final boolean isLevelEnabled(LogLevel level) {
        // A message passes when its value is at least the configured one: with warning (3), debug
        // (1) is dropped and error (4) kept; none (5) drops everything, since no method logs above
        // error, and a null level on either side also drops it.
        return(Logger.level != null
                && level != null
                && Logger.level.getValue() <= level.getValue());
    }

    public void logErrorWithTag(String tag, String message) {
        final LogLevel level = LogLevel.error;
        if (isLoggable(level, message)) {
            Log.e(this.tag, "[" + tag + "] " + message);
        }
        notifyListeners(level, "[" + tag + "] " + message);
    }

    public void logWarning(String tag, String message) {
        LogLevel level = LogLevel.warning;
        if (isLoggable(level, message)) {
            Log.w(this.tag, "[" + tag + "] " + message);
        }
        notifyListeners(level, "[" + tag + "] " + message);
    }

    public LogLevel getLevel() {
        return Logger.level;
    }

    public enum LogLevel {
        debug(1),
        info(2),
        warning(3),
        error(4),
        none(5);

        public int value;

        LogLevel(int value){
            this.value = value;
        }

        /**
         * Builds a fresh array on each call, in ascending value order, so callers may change it
         * freely.
         */
        public static LogLevel[] allLevels(){
            return new LogLevel[]{
                    debug,
                    info,
                    warning,
                    error,
                    none
            };
        }

        public int getValue() {
            return value;
        }
    }
}
