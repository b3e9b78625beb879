package com.rentebex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: starts the app, sends plugin calls through the bridge's "androidBridge"
 * interface as the page's script does, and keeps every script the bridge evaluates in the WebView.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<String> scripts = new ArrayList<>();
    private final ShadowWebView webView;
    private final MessageHandler bridge;
    private String seen;
    private int ids;

    Page(Intent launch) {
        controller = AppStart.launch(launch);
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        settle();
    }

    Page() {
        this(null);
    }

    /** Clears what the app keeps in static fields, as a fresh process would. */
    static void freshProcess() throws Exception {
        IncomingCall.clearPending(null);
        IncomingCall.mainForeground = false;
        CallSessionPlugin.inCall = false;
        CallSessionPlugin.videoCall = false;
        java.lang.reflect.Field asked = PermissionSetup.class.getDeclaredField("askedThisLaunch");
        asked.setAccessible(true);
        asked.set(null, false);
    }

    /** Sends a plugin call; returns its callback id. */
    String send(String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return id;
    }

    /** A call and its reply: {success, data} or {success: false, error}. */
    JSONObject call(String plugin, String method, String options) {
        String id = send(plugin, method, options);
        // Plugins run on their own thread, which may take a while the first time a class loads.
        for (int i = 0; i < 300 && reply(id) == null; i++) settle();
        return reply(id);
    }

    /** Listens to a plugin's event; returns the callback id its events come with. */
    String listen(String plugin, String event) {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The messages for a callback id, oldest first. */
    List<JSONObject> messages(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String js : scripts) {
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject m = new JSONObject(js.substring(28, js.length() - 1));
                if (id.equals(m.getString("callbackId"))) out.add(m);
            } catch (Exception e) {
                throw new AssertionError(js, e);
            }
        }
        return out;
    }

    /** The last message for a callback id, or null. */
    JSONObject reply(String id) {
        List<JSONObject> m = messages(id);
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    /** Lets the given time pass on the device's clock, running what falls due. */
    void pass(long ms) {
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** The app's own threads (the plugins', the camera's) finish what they were given. */
    static void idleThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    private void capture() {
        String js = webView.getLastEvaluatedJavascript();
        if (js != null && js != seen) scripts.add(seen = js);
    }

    /** Runs the main thread, one task at a time, until the app's threads have nothing left to do now. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        capture();
        for (int quiet = 0; quiet < 12; quiet++) {
            idleThreads();
            while (!main.isIdle()) {
                main.runOneTask();
                capture();
                quiet = 0;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
