/*
 * Checks and requests read and write external storage through the platform's runtime permission
 * calls. The user's answer to a request comes later through the activity's permission result
 * callback, not from checkStoragePermission.
 */
package com.xyz.iconv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasPermission(Context context, String permission) {
        // Anything other than PERMISSION_GRANTED counts as not granted.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when both storage permissions are granted; otherwise asks the user for them and gives
     * false.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (hasPermission(activity, STORAGE[0]) && hasPermission(activity, STORAGE[1])) {
            return true;
        }
        activity.requestPermissions(STORAGE, 1);
        return false;
    }
}
