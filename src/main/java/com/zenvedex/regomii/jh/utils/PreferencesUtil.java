/*
 * Stores the app theme as an int in one private shared preferences file. Reads default to 0 when
 * nothing has been saved.
 */
package com.zenvedex.regomii.jh.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {

    private static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zenvedex_rego_jhii", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    public static int getAppTheme(Context context) {
        return getSharedPreferences(context).getInt("app_theme", 0);
    }

    public static void setAppTheme(Context context, int theme) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("app_theme", theme);
        // commit blocks until the write is finished and returns whether it succeeded, and that
        // result is ignored here.
        editor.commit();
    }

}
