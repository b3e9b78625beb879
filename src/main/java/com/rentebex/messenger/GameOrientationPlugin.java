package com.rentebex.messenger;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import i4.d_2;

import k0.h2_2;
import k0.i2_2;
import k0.j2_2;
import k0.k2_2;

import r4.c_2;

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
        c_2 deco = new c_2(getActivity().getWindow().getDecorView());
        d_2 c;
        // The bar controller is chosen by API level. From R on it wraps the window's insets
        // controller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            k2_2 lc = new k2_2(win.getInsetsController(), deco);
            lc.i = win;
            c = lc;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            c = new j2_2(win, deco);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            c = new i2_2(win, deco);
        } else {
            c = new h2_2(win, deco);
        }
        if (hide) {
            c.m();
            // The same mask 7 is used for hide and show, so portrait restores exactly what
            // landscape or any hid.
            c.d(7);
        } else {
            c.n(7);
        }
        JSObject res = new JSObject();
        // Reports "portrait" for unrecognised input, matching the orientation actually applied.
        res.put("orientation", hide ? orientation : "portrait");
        call.resolve(res);
    }
}
