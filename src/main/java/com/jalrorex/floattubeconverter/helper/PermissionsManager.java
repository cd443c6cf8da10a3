/*
 * Checks a fixed list of runtime permissions on behalf of an activity and reacts to the answer of
 * a permission request made with request code 2. checkPermission tells the caller whether a
 * request is needed at all, and handlePermissionResult handles what the user chose.
 */
package com.jalrorex.floattubeconverter.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.jalrorex.floattubeconverter.R;

public class PermissionsManager {

    private final Activity activity;
    private final String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Returns true only when every listed permission is granted, and stops at the first one that
     * is not; an empty list gives true.
     */
    public boolean checkPermission() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A refused permission means the MP3 could not be saved: the user is told, the screen closes. */
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // Results for other request codes are ignored, so the permission request must be sent with
        // code 2 for a refusal to close anything.
        if (requestCode != 2) {
            return;
        }
        // An empty result array passes through without closing the screen; only an explicit
        // refusal does.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, activity.getString(R.string.storage_permission_needed), Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
        }
    }
}
