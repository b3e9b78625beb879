package com.rentebex.messenger;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private String launchLink;

    /**
     * Включает флаги окна для звонка.
     */
    public void beginCallSession() {
        applyCallWindowFlags();
    }

    /**
     * Звонок закончен: снимаем входящий, ожидающее событие и флаги окна.
     */
    public void endCallSession() {
        IncomingCall.dismiss(this);
        IncomingCall.clearPending(this);
        // Window flags must change on the UI thread; runOnUiThread lets this method be called from
        // any thread.
        runOnUiThread(() -> releaseCallWindow());
    }

    /**
     * Показываем окно поверх экрана блокировки, будим экран, держим его
     * включённым и снимаем FLAG_SECURE.
     */
    private void applyCallWindowFlags() {
        // Below API 27 only the window flags apply; from 27 the helper calls are made as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowFlagHelper.showMainOverLockScreen(this);
            WindowFlagHelper.turnOnMainScreen(this);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // FLAG_SECURE is cleared here and is not restored when the call window is released.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void releaseCallWindow() {
        if (isFinishing()) return; // явное завершение — окно и так уходит

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowFlagHelper.hideMainFromLockScreen(this);
            WindowFlagHelper.turnOffMainScreen(this);
        }
        getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static boolean isCallIntent(Intent intent) {
        if (intent == null) return false;
        return intent.getBooleanExtra("rp_accept_call", false)
                || intent.getBooleanExtra("rp_decline_call", false)
                || intent.getBooleanExtra("rp_incoming_call", false);
    }

    /**
     * Передаёт событие звонка из интента (или ожидающего входящего) в WebView.
     */
    private void consumeCallIntent(Intent intent) {
        // Runs for a call intent, or for any intent while a live pending incoming event exists. In
        // the second case the type and the chat come from the pending record.
        if (!isCallIntent(intent) && IncomingCall.livePendingEvent() == null) return;

        beginCallSession();

        boolean fromPending = !isCallIntent(intent);
        String pending = fromPending ? IncomingCall.livePendingEvent() : null;
        boolean accept = fromPending ? "accept".equals(pending) : intent.getBooleanExtra("rp_accept_call", false);
        boolean decline = fromPending ? "decline".equals(pending) : intent.getBooleanExtra("rp_decline_call", false);
        String type = accept ? "accept" : decline ? "decline" : "incoming";
        String chatId = fromPending
                ? IncomingCall.pendingChat
                : intent.getStringExtra("rp_chat_id");
        String chatIdSafe = chatId == null ? "" : chatId;

        // The pending record is written before the script is scheduled, with an empty chat id
        // rather than null.
        IncomingCall.setPending(this, type, chatIdSafe);

        String eventName = accept
                ? "rp:accept-call"
                : (decline ? "rp:decline-call" : "rp:incoming-call");
        // The chat id goes into two literals: a single-quoted one for sessionStorage, with
        // backslash and quote escaped, and a double-quoted one through jsonStr for the event
        // detail. The event name doubles as the storage key.
        String js = "window.__rpCallBypass=true;"
                + "try{sessionStorage.setItem('" + eventName
                + "','" + chatIdSafe.replace("\\", "\\\\").replace("'", "\\'") + "')}catch(e){}"
                + "window.dispatchEvent(new CustomEvent('" + eventName
                + "',{detail:" + jsonStr(chatIdSafe) + "}));";

        // Errors from eval are swallowed, so a missing or torn-down bridge never throws on the
        // main thread.
        final Runnable r = () -> {
            try {
                if (getBridge() != null) {
                    getBridge().eval(js, null);
                }
            } catch (Exception e) {
            }
        };
        // The same script runs twice. It first runs through the WebView queue, or after 400 ms
        // when there is no WebView yet, and again at 1200 ms. Page listeners must tolerate a
        // repeated event for one call.
        if (getBridge() != null && getBridge().getWebView() != null)
            getBridge().getWebView().post(r);
        else
            new Handler(Looper.getMainLooper()).postDelayed(r, 400);

        // Повторная отправка того же события чуть позже.
        new Handler(Looper.getMainLooper()).postDelayed(r, 1200);
    }

    private static String jsonStr(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Ссылка запуска: только при первом создании и не при запуске из истории.
        Intent boot = getIntent();
        // Only a VIEW intent with data counts. A restored activity, with non-null
        // savedInstanceState, keeps launchLink null.
        if (savedInstanceState == null
                && boot != null
                && (boot.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                && Intent.ACTION_VIEW.equals(boot.getAction())
                && boot.getData() != null) {
            launchLink = boot.getData().toString();
        }
        registerPlugin(LaunchLinkPlugin.class);
        registerPlugin(MediaSavePlugin.class);
        registerPlugin(ScreenSecurePlugin.class);
        registerPlugin(BiometricUnlockPlugin.class);

        registerPlugin(IncomingCallPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CallSessionPlugin.class);
        registerPlugin(SystemSharePlugin.class);
        registerPlugin(HumanCheckPlugin.class);
        registerPlugin(GameOrientationPlugin.class);

        // Computed once before super.onCreate, so the call window flags and the permission prompt
        // decision use the same value.
        boolean incomingCall = isCallIntent(getIntent()) || IncomingCall.livePendingEvent() != null;

        // Флаги окна звонка ставим до super.onCreate.
        if (incomingCall) applyCallWindowFlags();

        super.onCreate(savedInstanceState);
        WebSettings s = getBridge().getWebView().getSettings();
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSaveFormData(false);

        // Called on every creation; it returns at once when there is neither a call intent nor a
        // live pending event.
        consumeCallIntent(getIntent());

        // Без звонка чуть позже спрашиваем недостающие разрешения.
        if (!incomingCall) new Handler(Looper.getMainLooper())
                .postDelayed(() -> PermissionSetup.start(this), 600);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent, not the launch one.
        setIntent(intent);
        consumeCallIntent(intent);
    }

    @Override
    public void onPause() {
        // mainForeground stays false from here until onResume has finished its super call.
        IncomingCall.mainForeground = false;
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        CallSessionPlugin.onPipChanged(inPip);
    }

    @Override
    public void onResume() {
        super.onResume();
        IncomingCall.mainForeground = true;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // PiP is entered only during a call, on API 26+, and not when already in PiP.
        if (CallSessionPlugin.inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isInPictureInPictureMode()) {
            CallSessionPlugin.enterPipNow(this);
        }
    }

    // Ссылку запуска отдаём один раз.
    public synchronized String takeLaunchLink() {
        // Synchronized so two callers cannot both get the link; every call after the first gets
        // null.
        String t = launchLink;
        launchLink = null;
        return t;
    }
}
