package com.fendatro.android.assetcontrol.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class DevicePermissionsHelper {

    private static final int REQUEST_STORAGE_PERMISSION = 2;

    /**
     * True when the app may write to external storage. Otherwise the permission is requested and
     * false is returned, so the user repeats the action after granting it.
     */
    public static boolean checkStoragePermissionGranted(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        return false;
    }
}
