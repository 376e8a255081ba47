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
        final Throwable t = throwable(args);
        if (t == null) {
            Log.v(tag, format(format, args));
        } else {
            Log.v(tag, format(format, args), t);
        }
    }

    public static void d(String tag, String format, Object... args) {
        final Throwable t = throwable(args);
        if (t == null) {
            Log.d(tag, format(format, args));
        } else {
            Log.d(tag, format(format, args), t);
        }
    }

    public static void w(String tag, String format, Object... args) {
        final Throwable t = throwable(args);
        if (t == null) {
            Log.w(tag, format(format, args));
        } else {
            Log.w(tag, format(format, args), t);
        }
    }

    public static void e(String tag, String format, Object... args) {
        final Throwable t = throwable(args);
        if (t == null) {
            Log.e(tag, format(format, args));
        } else {
            Log.e(tag, format(format, args), t);
        }
    }

    private static Throwable throwable(Object[] args) {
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
            return String.valueOf(format);
        }
        final StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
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
