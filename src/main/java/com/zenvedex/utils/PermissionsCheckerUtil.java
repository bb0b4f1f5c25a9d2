package com.zenvedex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 权限申请检查
 */
public class PermissionsCheckerUtil {

    /**
     * Check App is lack of the permissions group
     * @param context           {@link Context}
     * @param permissionsGroup  permissions
     */
    public static boolean lacksPermissions(final Context context, final String... permissionsGroup) {

        // Returns true at the first permission that is not granted. An empty group returns false.
        for (String permission : permissionsGroup) {
            if (lacksPermission(context, permission))
                return true;
        }

        return false;
    }

    /**
     * Check App is lack of the permission
     * @param context       {@link Context}
     * @param permission    permission
     */
    private static boolean lacksPermission(final Context context, final String permission) {
        // Any result other than PERMISSION_GRANTED counts as lacking.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

}
