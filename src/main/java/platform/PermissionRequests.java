package platform;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Shows the system dialog for runtime permissions. */
public final class PermissionRequests {

    private PermissionRequests() {}

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
