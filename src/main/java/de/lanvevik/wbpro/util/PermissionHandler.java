/*
 * Checks and requests one runtime permission on behalf of one activity. requestPermission opens
 * the system prompt, and the answer reaches the activity's onRequestPermissionsResult with the
 * same request code; hasPermission can then confirm it.
 */
package de.lanvevik.wbpro.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHandler {
    private Activity activity;
    private String permission;

    public PermissionHandler(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    public boolean hasPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);
    }
}
