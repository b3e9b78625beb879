package com.rentebex.messenger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Замок ориентации для игр: задаёт ориентацию Activity через
 * {@code Activity.setRequestedOrientation()} и прячет системные панели в альбомном
 * и свободном режимах, показывая их снова в портретном.
 */
@CapacitorPlugin(name = "GameOrientation")
public class GameOrientationPlugin extends Plugin {

    @PluginMethod
    public void lock(PluginCall call) {
        String orientation = call.getString("orientation", "portrait");
        // Any value other than "landscape" or "any" is treated as portrait, with the system bars
        // shown.
        boolean hide = "landscape".equals(orientation) || "any".equals(orientation);
        getActivity().runOnUiThread(() -> doLock(orientation, hide, call));
    }

    private void doLock(String orientation, boolean hide, PluginCall call) {
        getActivity().setRequestedOrientation("landscape".equals(orientation)
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "any".equals(orientation)
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        android.view.Window win = getActivity().getWindow();
        // The compat controller picks the bar implementation by API level itself.
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(win, win.getDecorView());
        if (hide) {
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // The same mask, the system bars, is used for hide and show, so portrait restores exactly
            // what landscape or any hid.
            c.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            c.show(WindowInsetsCompat.Type.systemBars());
        }
        JSObject res = new JSObject();
        // Reports "portrait" for unrecognised input, matching the orientation actually applied.
        res.put("orientation", hide ? orientation : "portrait");
        call.resolve(res);
    }
}
