/*
 * Formats a message by replacing each "{}" in turn with String.valueOf of the next argument, then
 * writes it with Log.println at the chosen priority. A trailing Throwable is used twice: as a
 * formatting argument and as a stack trace appended after a newline. For example, w(TAG, "snapshot
 * failed", e) has no placeholder, so the message stays "snapshot failed" and e's stack trace
 * follows it.
 */
package com.kt.maps.internal.util;

import android.util.Log;

/**
 * android.util.Log with "{}" placeholders, replaced in order by the arguments. A Throwable as the
 * last argument is also logged with its stack trace.
 */
public final class Logger {
    private Logger() {
    }

    public static void v(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    /** As Log's throwable overloads do, a trailing Throwable's stack trace follows the message. */
    private static void log(int priority, String tag, String format, Object[] args) {
        final Throwable t = throwable(args);
        final String message = format(format, args);
        Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
    }

    private static Throwable throwable(Object[] args) {
        // Only the last argument is checked; a Throwable anywhere else is just formatted as text.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    /**
     * Placeholders beyond the arguments stay as "{}"; arguments beyond the placeholders are dropped.
     */
    private static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            // With no arguments the format is returned untouched, braces included; a null format
            // becomes "null".
            return String.valueOf(format);
        }
        final StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // The search starts just after the previous placeholder, so an argument's own text is
            // never scanned; "a {} b {}" with the single argument 1 gives "a 1 b {}".
            final int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(String.valueOf(arg));
            from = at + 2;
        }
        return sb.append(format, from, format.length()).toString();
    }
}
