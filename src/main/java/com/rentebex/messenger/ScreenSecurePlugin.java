/*
 * Capacitor plugin that reads or switches FLAG_SECURE on the current activity's window. get reads
 * the flag straight from the window attributes, while set hands the change to applyFlags on the UI
 * thread. Both resolve the call with an object whose single boolean field on reports the state.
 */
package com.rentebex.messenger;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Управляет {@code FLAG_SECURE} окна: не даёт Android Recents отрисовать миниатюру
 * и запрещает скриншоты/запись.
 */
@CapacitorPlugin(name = "ScreenSecure")
public class ScreenSecurePlugin extends Plugin {

    /**
     * Must run on the UI thread because it mutates the window. The call is resolved with the
     * requested value rather than one read back from the window.
     */
    private void applyFlags(boolean on, PluginCall call) {
        Activity activity = getActivity();
        Window window = activity.getWindow();
        // Passing FLAG_SECURE as both value and mask sets that one bit and leaves the other window
        // flags untouched.
        if (on) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        JSObject out = new JSObject();
        out.put("on", on);
        call.resolve(out);
    }

    @PluginMethod
    public void get(PluginCall call) {
        int flags = getActivity().getWindow().getAttributes().flags;
        JSObject out = new JSObject();
        // A bitwise test: for example, a flags value of 0x2000 or more with that bit present
        // yields true, and any flags value without it yields false.
        out.put("on", (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call.resolve(out);
    }

    /**
     * Переключает {@code FLAG_SECURE} в UI-потоке; ответ отправляется после применения флага.
     */
    @PluginMethod
    public void set(PluginCall call) {
        Boolean value = call.getBoolean("on", true);
        // A missing key falls back to true. Comparing with Boolean.TRUE maps a null value to false
        // instead of throwing on unboxing.
        final boolean on = Boolean.TRUE.equals(value);
        getActivity().runOnUiThread(() -> applyFlags(on, call));
    }
}
