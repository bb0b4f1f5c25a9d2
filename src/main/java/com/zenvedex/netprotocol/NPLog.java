/*
 * Static logging front end over android.util.Log that drops every message unless the public
 * enablelog flag is true, and the flag starts out false. Single-argument overloads log under the
 * fixed tag, and two-argument overloads log under the caller's tag. The Throwable overloads turn
 * the throwable into text and pass it to the matching string overload, which checks the flag
 * again.
 */
package com.zenvedex.netprotocol;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NPLog {
    private static final String LOG_TAG = "bleprotocol";
    /**
     * Public and mutable, so any caller can switch all NPLog output on or off at runtime.
     */
    public static boolean enablelog = false;

    public static void i(String methodName) {
        if (enablelog) {
            Log.i(LOG_TAG, methodName);
        }
    }

    public static void i(String aTag, String methodName) {
        if (enablelog) {
            Log.i(aTag, methodName);
        }
    }


    public static void e(String methodName) {
        if (enablelog) {
            Log.e(LOG_TAG, methodName);
        }
    }

    public static void e(String aTag, String methodName) {
        if (enablelog) {
            Log.e(aTag, methodName);
        }
    }

    public static void v(String aTag, String methodName) {
        if (enablelog) {
            Log.v(aTag, methodName);
        }
    }

    public static void v(String methodName) {
        if (enablelog) {
            Log.v(LOG_TAG, methodName);
        }
    }

    public static void d(String methodName) {
        if (enablelog) {
            Log.d(LOG_TAG, methodName);
        }
    }

    public static void d(String aTag, String methodName) {
        if (enablelog) {
            Log.d(aTag, methodName);
        }
    }

    public static void w(String methodName) {
        if (enablelog) {
            Log.w(LOG_TAG, methodName);
        }
    }

    public static void w(String aTag, String methodName) {
        if (enablelog) {
            Log.w(aTag, methodName);
        }
    }


    public static void e(Throwable t) {
        if (enablelog) {
            e(getThrowableString(t));
        }
    }

    public static void e(String tag, Throwable t) {
        if (enablelog) {
            e(tag, getThrowableString(t));
        }
    }

    public static void w(Throwable t) {
        if (enablelog) {
            w(getThrowableString(t));
        }
    }

    public static void w(String tag, Throwable t) {
        if (enablelog) {
            w(tag, getThrowableString(t));
        }
    }

    /**
     * Prints the throwable's stack trace, then the trace of each cause in turn, into one buffer
     * and stops when getCause returns null; a null argument yields an empty string.
     */
    private static String getThrowableString(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        while (tr != null) {
            tr.printStackTrace(pw);
            tr = tr.getCause();
        }
        String info = sw.toString();
        pw.close();
        return info;
    }

}
