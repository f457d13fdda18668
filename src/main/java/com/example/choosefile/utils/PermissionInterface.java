package com.example.choosefile.utils;

/**
 * Told by PermissionHelper whether the requested access is held.
 */
public interface PermissionInterface {
    void requestPermissionsSuccess(int requestCode);

    void requestPermissionsFail(int requestCode);
}
