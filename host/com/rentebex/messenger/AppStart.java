package com.rentebex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import keystore.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric plays the device and the host, and this class does the host's part. It
 * launches MainActivity with Capacitor's real Bridge, WebView and plugins, then prints the plugin
 * ids that the bridge registered and the URL that the WebView loads.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** What the device holds before the app starts: a WebView package and the AndroidKeyStore. */
    public static void prepareDevice() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStub.install();
    }

    /** Launches MainActivity as the launcher would, or with the given intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        prepareDevice();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bridge bridge = launch(null).get().getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + new TreeSet<>(((Map<String, ?>) plugins.get(bridge)).keySet()));
        System.out.println("WebView loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
