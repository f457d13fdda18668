/*
 * Checks one permission and, when it is held, calls the interface's success method with the
 * caller's request code; otherwise it hands the same code to the Activity's system request.
 */
package com.example.choosefile.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * Answers success at once where the access is held; otherwise it makes the system request, whose
 * answer reaches the Activity's onRequestPermissionsResult.
 */
public class PermissionHelper {
    private final Activity activity;
    private final PermissionInterface permissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        this.activity = activity;
        this.permissionInterface = permissionInterface;
    }

    public void requestPermissions(String permission, int requestCode) {
        boolean granted;
        // On API 30 and above, all-files access is read from Environment.isExternalStorageManager
        // instead of checkSelfPermission.
        if ("android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission) && Build.VERSION.SDK_INT >= 30) {
            granted = Environment.isExternalStorageManager();
        } else {
            granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionInterface.requestPermissionsSuccess(requestCode);
        } else {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
