// Stands in for the unavailable PermissionGen library (kr.co.namee.permissiongen): only the request builder the app calls.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions not yet granted; the answer reaches the activity's or fragment's own
 * onRequestPermissionsResult. When all are granted nothing is asked and no result comes.
 */
public class PermissionGen {
    private final Activity activity;
    private final Fragment fragment;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionGen(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity, null);
    }

    public static PermissionGen with(Fragment fragment) {
        return new PermissionGen(null, fragment);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        Context context = fragment != null ? fragment.requireContext() : activity;
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return;
        }
        String[] asked = denied.toArray(new String[0]);
        if (fragment != null) {
            fragment.requestPermissions(asked, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, asked, requestCode);
        }
    }
}
