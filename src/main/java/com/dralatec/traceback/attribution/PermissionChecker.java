package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.PackageManager;

// Whether the app holds a permission.
final class PermissionChecker {
    private PermissionChecker() {
    }

    static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
