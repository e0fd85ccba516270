// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), which no registry serves: only the
// members the app calls. See TedPermission.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
