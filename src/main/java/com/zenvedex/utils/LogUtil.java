package com.zenvedex.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具类
 */
public class LogUtil {
    /**
     * 日志开关
     */
    public static boolean enablelog;
    /**
     * This tag is used by the overloads that take no tag. Every method does nothing unless
     * enablelog is true, and it is false by default.
     */
    private static final String LOG_TAG = "tbb";

    /**
     * Send an {@link Log#INFO} log message with a default TAG.
     * @param message The message you would like logged.
     */
    public static void i(String message) {
        if (enablelog)
            Log.i(LOG_TAG, message);
    }

    /**
     * Send an {@link Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void i(String tag, String message) {
        if (enablelog)
            Log.i(tag, message);
    }

    /**
     * Send an {@link Log#ERROR} log message with a default TAG.
     *
     * @param message The message you would like logged.
     */
    public static void e(String message) {
        if (enablelog)
            Log.e(LOG_TAG, message);
    }

    /**
     * Send an {@link Log#ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void e(String tag, String message) {
        if (enablelog)
            Log.e(tag, message);
    }

    /**
     * Send a {@link Log#VERBOSE} log message with a default TAG.
     * @param message The message you would like logged.
     */
    public static void v(String message) {
        if (enablelog)
            Log.v(LOG_TAG, message);
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void v(String tag, String message) {
        if (enablelog)
            Log.v(tag, message);
    }

    /**
     * Send a {@link Log#DEBUG} log message with a default TAG.
     * @param message The message you would like logged.
     */
    public static void d(String message) {
        if (enablelog)
            Log.d(LOG_TAG, message);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void d(String tag, String message) {
        if (enablelog)
            Log.d(tag, message);
    }

    /**
     * Send a {@link Log#WARN} log message with a default TAG.
     * @param message The message you would like logged.
     */
    public static void w(String message) {
        if (enablelog)
            Log.w(LOG_TAG, message);
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public static void w(String tag, String message) {
        if (enablelog)
            Log.w(tag, message);
    }

    /**
     * Send a {@link Log#ERROR} log message with a default TAG.
     *
     * @param throwable throwable exception
     */
    public static void e(Throwable throwable) {
        // The flag is checked before the stack-trace text is built, so disabled logging skips that
        // work.
        if (enablelog)
            e(getThrowableString(throwable));
    }

    /**
     * Send a {@link Log#ERROR} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param throwable throwable exception
     */

    public static void e(String tag, Throwable throwable) {
        if (enablelog)
            e(tag, getThrowableString(throwable));
    }

    /**
     * Send a {@link Log#WARN} log message with a default TAG.
     *
     * @param throwable throwable exception
     */
    public static void w(Throwable throwable) {
        if (enablelog)
            w(getThrowableString(throwable));
    }

    /**
     * Send a {@link Log#WARN} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param throwable throwable exception
     */
    public static void w(String tag, Throwable throwable) {
        if (enablelog)
            w(tag, getThrowableString(throwable));
    }

    /**
     * Prints each throwable in the cause chain in turn, outermost first. A null throwable gives an
     * empty string.
     */
    private static String getThrowableString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        while (throwable != null) {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        }
        String result = writer.toString();
        printWriter.close();
        return result;
    }

}
