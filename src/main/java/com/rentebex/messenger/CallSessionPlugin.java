/*
 * Exposes call-session control to JS as the CallSession plugin. start and stop set the static
 * inCall and videoCall flags right away, then post the audio work to the main-thread handler.
 * doStart switches to communication mode, picks the output route, watches device changes, starts
 * CallForegroundService and enables auto PiP, and doStop undoes these steps. The static instance
 * set in load lets static bridges such as requestHangup and onPipChanged reach the live plugin.
 * Route, proximity, pip, network and hangup events all go out through notifyListeners.
 */
package com.rentebex.messenger;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Нативный мост сессии звонка для JS: аудио-режим и маршрут (динамик/наушники), датчик
 * приближения, foreground-сервис, picture-in-picture и события смены сети.
 */
@CapacitorPlugin(name = "CallSession")
public class CallSessionPlugin extends Plugin {

    // Состояние сессии звонка; inCall читает и CallMessagingService.
    static volatile boolean videoCall = false;
    /**
     * Read by CallMessagingService when a push arrives and by onDevices and applySpeaker here;
     * volatile makes a write from one thread visible to the others without locking.
     */
    static volatile boolean inCall = false;

    // Ссылка на живой экземпляр плагина, чтобы Service/статические мосты могли слать события в JS.
    private static CallSessionPlugin instance;

    /** Активен ли сейчас режим picture-in-picture. */
    private boolean pipActive = false;

    /**
     * Obtained in load; every audio method here assumes load has already run.
     */
    private AudioManager audio;
    private SensorManager sensors;
    /**
     * Non-null only while acquireProximity holds the screen-off lock; releaseProximity sets it
     * back to null.
     */
    private PowerManager.WakeLock proximityLock;
    /**
     * Registered together with the lock and cleared by releaseProximity; acquireProximity checks
     * it to avoid a second registration.
     */
    private SensorEventListener proximityListener;
    /**
     * Non-null only between watchDevices and unwatchDevices; watchDevices checks it to avoid
     * registering twice.
     */
    private AudioDeviceCallback deviceCallback;
    /**
     * Registered once in load and unregistered in handleOnDestroy.
     */
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * The last route requested through applySpeaker, reported as "speaker" by routeInfo. It
     * records the request, not what the system actually chose.
     */
    private boolean speakerOn = false;
    /**
     * start, stop, setSpeaker, enterPip and device callbacks all run their work on this
     * main-looper handler, so those sequences execute in order on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Начать звонок: режим связи, аудио-маршрут, foreground-сервис и авто-вход в PiP. */
    @PluginMethod
    public void start(PluginCall call) {
        // getBoolean can yield null; Boolean.TRUE.equals turns that into false.
        final boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        final String name = call.getString("title", "Звонок");
        // The flags are set before the posted doStart runs. A push arriving in between already
        // sees an active call, and applySpeaker inside doStart reads them for the proximity
        // decision.
        inCall = true;
        videoCall = video;
        main.post(() -> doStart(video, name, call));
    }

    /** Завершить звонок: остановить foreground-сервис и вернуть обычный аудио-режим. */
    @PluginMethod
    public void stop(PluginCall call) {
        // Cleared at once, so onDevices ignores device changes and incoming calls are shown again
        // even before doStop runs.
        inCall = false;
        videoCall = false;
        main.post(() -> doStop(call));
    }

    /** Текущий аудио-маршрут и состояние PiP. */
    @PluginMethod
    public void getRoute(PluginCall call) {
        // Resolved directly on the plugin call thread, reading speakerOn and pipActive without
        // posting.
        call.resolve(routeInfo());
    }

    /** Поправить заголовок и текст нотификации звонка. */
    @PluginMethod
    public void setTitle(PluginCall call) {
        // Takes effect only while the foreground service holds a start time. Before onStartCommand
        // or after stop, the call still resolves but nothing changes.
        CallForegroundService.update(getContext(),
                call.getString("title", "Звонок"), call.getString("text", ""));
        call.resolve();
    }

    /**
     * Включить/выключить аудио на динамик + proximity-блокировку экрана у уха.
     * <p>
     * {@code on=false} — динамик разговорный (у уха) + датчик приближения гасит экран, чтобы
     * щека/ухо случайно не тыкали в интерфейс. {@code on=true} — громкая связь + экран всегда.
     * Проводные/Bluetooth-наушники при {@code on=false} подключаются вместо динамика автоматически.
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Example: on=false in an audio call without a headset selects the earpiece and acquires
        // the proximity lock. With headphones plugged in, they are selected and the lock is
        // released.
        main.post(() -> doSetSpeaker(on, call));
    }

    /** Войти в picture-in-picture вручную; в ответе {@code ok} — удалось ли. */
    @PluginMethod
    public void enterPip(PluginCall call) {
        // The activity is captured here. Below Android 8, or with no activity, the call resolves
        // ok=false without posting anything.
        final android.app.Activity activity = getActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            main.post(() -> doEnterPip(activity, call));
        } else {
            call.resolve(new JSObject().put("ok", false));
        }
    }

    @PluginMethod
    public void isPip(PluginCall call) {
        // Reports the last value delivered through onPipChanged, not a live query of the activity.
        call.resolve(new JSObject().put("active", pipActive));
    }

    /** Входит в PiP-окошко 9:16, если ОС поддерживает PiP (Android 8+). */
    public static boolean enterPipNow(android.app.Activity activity) {
        // Returns false instead of throwing, both on versions below 8 and when entering fails, so
        // callers can report the result directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16));
            // On Android 12+ the builder is first passed to ApiCompatHelper, then built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ApiCompatHelper.applySeamlessResizeOff(b);
            return activity.enterPictureInPictureMode(b.build());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void doEnterPip(android.app.Activity activity, PluginCall call) {
        // Resolves with ok set to the boolean returned by enterPipNow.
        call.resolve(new JSObject().put("ok", enterPipNow(activity)));
    }

    // --- internal ----------------------------------------------------------------------------

    @Override
    public void load() {
        // Stores this plugin for the static bridges; a reloaded plugin replaces the reference.
        instance = this;
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Network watching starts at load, not with a call, so network events reach JS outside
        // calls too.
        registerNetworkCallback();
    }

    @Override
    public void handleOnDestroy() {
        // The default-network callback goes with the plugin, so a reloaded plugin leaves none behind.
        if (netCallback != null) ((ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCallback);
        super.handleOnDestroy();
    }

    /**
     * Режим MODE_IN_COMMUNICATION, маршрут под тип звонка (динамик для видеозвонка, если нет
     * наушников), слежение за подключением устройств, foreground-сервис и авто-вход в PiP;
     * затем resolve с текущим маршрутом.
     */
    private void doStart(boolean video, String name, PluginCall call) {
        // A failure at any step skips the remaining steps, but JS is still resolved with the
        // current route, so it is never left waiting.
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Video calls default to the loudspeaker and audio calls to the earpiece; if a headset
            // is present, applySpeaker(false) selects it instead.
            applySpeaker(video && !headsetPresent());
            watchDevices();
            // Starting the service runs after the mode and route are set; its own failures are
            // swallowed inside start.
            CallForegroundService.start(getContext(), name, video);
            setAutoPip(true);
        } catch (Exception ignored) {}
        call.resolve(routeInfo());
    }

    private void doSetSpeaker(boolean wantSpeaker, PluginCall call) {
        applySpeaker(wantSpeaker);
        call.resolve(routeInfo());
    }

    private void doStop(PluginCall call) {
        try {
            // stop has already cleared inCall, so applySpeaker(false) below releases the proximity
            // lock rather than re-acquiring it.
            releaseProximity();
            unwatchDevices();
            // Resets speakerOn and emits one last "route" event.
            applySpeaker(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12+ the communication device chosen by applySpeaker is cleared before
                // the mode returns to MODE_NORMAL.
                try { audio.clearCommunicationDevice(); } catch (Exception ignored) {}
            }
            audio.setMode(AudioManager.MODE_NORMAL);
            CallForegroundService.stop(getContext());
            setAutoPip(false);
            android.app.Activity activity = getActivity();
            // If the call ends while the activity is in PiP, the task is sent to the back, which
            // takes the PiP window off the screen.
            if (activity != null && pipActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.moveTaskToBack(true);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    // --- Аудио-маршрут (спикер / наушники) ---------------------------------------------------

    /** Назначает аудио-устройство разговора: громкий динамик, либо гарнитуру, иначе разговорный динамик. */
    private void applySpeaker(boolean wantSpeaker) {
        // Stored first, so the route event at the end reports the request even if device selection
        // fails.
        speakerOn = wantSpeaker;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo target = null;
                // Example: with wantSpeaker false and devices [earpiece, Bluetooth SCO], the
                // earpiece is kept as a fallback, the loop continues, and SCO wins. With no
                // headset in the list, the earpiece remains the target.
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                    int t = d.getType();
                    if (wantSpeaker && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { target = d; break; }
                    if (!wantSpeaker) {
                        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || t == AudioDeviceInfo.TYPE_USB_HEADSET
                                || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || t == AudioDeviceInfo.TYPE_BLE_HEADSET) { target = d; break; }
                        if (target == null && t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) target = d;
                    }
                }
                // If no matching device is offered, it falls back to the legacy speakerphone
                // switch.
                if (target != null) ApiCompatHelper.setCommunicationDevice(audio, target);
                else audio.setSpeakerphoneOn(wantSpeaker);
            } else {
                audio.setSpeakerphoneOn(wantSpeaker);
            }
        } catch (Exception ignored) {
            // Any exception during selection also falls back to the legacy switch, which is itself
            // guarded.
            try { audio.setSpeakerphoneOn(wantSpeaker); } catch (Exception ignored2) {}
        }
        // Proximity-guard экрана — только на динамике у уха и в аудиозвонке без наушников.
        if (wantSpeaker || videoCall || !inCall || headsetPresent()) releaseProximity();
        else acquireProximity();
        // Every route change, including those triggered by device callbacks, ends with a "route"
        // event carrying the same fields as getRoute.
        notifyListeners("route", routeInfo());
    }

    /**
     * True when any wired, USB, Bluetooth SCO or A2DP output exists, or a BLE headset on Android
     * 12+. An exception counts as no headset.
     */
    private boolean headsetPresent() {
        try {
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && t == AudioDeviceInfo.TYPE_BLE_HEADSET)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void watchDevices() {
        // Registers only once per call, and only on Android 6+, where AudioDeviceCallback exists.
        if (deviceCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { onDevices(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { onDevices(); }
        };
        // Callbacks are delivered on the main handler, the same thread as the posted start and
        // stop work.
        audio.registerAudioDeviceCallback(deviceCallback, main);
    }

    private void unwatchDevices() {
        if (deviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try { audio.unregisterAudioDeviceCallback(deviceCallback); } catch (Exception ignored) {}
        }
        // Cleared on every version, so the next watchDevices call can register again.
        deviceCallback = null;
    }

    /** Подключились/отключились наушники: применить приоритет (наушники важнее динамика). */
    private void onDevices() {
        // Device callbacks arriving after stop are ignored.
        if (!inCall) return;
        // Example: unplugging headphones during a video call finds no headset and switches to the
        // speaker. Plugging them in during an audio call passes false, and applySpeaker selects
        // them.
        applySpeaker(headsetPresent() ? false : videoCall);
    }

    /** Включает/выключает автоматический вход в PiP при уходе с экрана (Android 12+). */
    private void setAutoPip(boolean enable) {
        android.app.Activity activity = getActivity();
        // Auto-enter exists only from Android 12; before that, PiP is entered only through
        // enterPip.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            activity.setPictureInPictureParams(ApiCompatHelper.disableSeamlessResize(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16))
                    .setAutoEnterEnabled(enable)).build());
        } catch (Exception ignored) {}
    }

    /**
     * Гасит экран у уха через {@link android.os.PowerManager#PROXIMITY_SCREEN_OFF_WAKE_LOCK} и шлёт
     * в JS события датчика приближения. Уже удержанная блокировка не трогается.
     */
    @SuppressWarnings("deprecation")
    private void acquireProximity() {
        // If a lock is already held, this returns before the sensor setup below as well.
        if (proximityLock != null && proximityLock.isHeld()) return;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // On devices without this wake-lock level no lock is taken, but the sensor listener is
            // still registered.
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "rentebex:call-proximity");
                // 4 × 60 × 60 × 1000 = 14,400,000 ms; the lock lapses on its own after that if it
                // is never released.
                proximityLock.acquire(4 * 60 * 60 * 1000L); // страховочный лимит: 4 ч
            }
        } catch (Exception ignored) { proximityLock = null; }

        if (proximityListener != null) return;
        try {
            sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            final android.hardware.Sensor proximity = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
            // Without a proximity sensor, any lock taken above is kept, but no proximity events
            // reach JS.
            if (proximity == null) return;
            proximityListener = new SensorEventListener() {
                @Override public void onSensorChanged(android.hardware.SensorEvent e) {
                    JSObject payload = new JSObject();
                    // Near means a reading below the smaller of 3 and the sensor's maximum range.
                    // For a sensor with range 5, a reading of 0 is near and 5 is far; with range
                    // 1, only readings below 1 count as near.
                    payload.put("near", e.values.length > 0
                            && e.values[0] < Math.min(3f, proximity.getMaximumRange()));
                    notifyListeners("proximity", payload);
                }
                @Override public void onAccuracyChanged(android.hardware.Sensor s, int a) {}
            };
            sensors.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) { proximityListener = null; }
    }

    /** Возвращает экран к жизни и отпускает датчик приближения. */
    @SuppressWarnings("deprecation")
    private void releaseProximity() {
        try {
            if (proximityLock != null && proximityLock.isHeld()) proximityLock.release();
        } catch (Exception ignored) {}
        // Fields are nulled even if release throws, so acquireProximity creates fresh ones next
        // time.
        proximityLock = null;
        if (proximityListener != null && sensors != null) {
            try { sensors.unregisterListener(proximityListener); } catch (Exception ignored) {}
        }
        proximityListener = null;
    }

    /**
     * Builds the payload for getRoute, start, setSpeaker and "route" events. wired and bluetooth
     * describe the outputs present, not the active route, while speaker is the last requested
     * value.
     */
    private JSObject routeInfo() {
        boolean wired = false, bt = false;
        try {
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) wired = true;
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && t == AudioDeviceInfo.TYPE_BLE_HEADSET)) bt = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("speaker", speakerOn);
        out.put("wired", wired);
        out.put("bluetooth", bt);
        out.put("pip", pipActive);
        return out;
    }

    /** Смена режима picture-in-picture: запомнить и сообщить в JS. */
    public static void onPipChanged(boolean active) {
        // Read once into a local, so the null check and the use see the same reference; nothing
        // happens if no plugin has loaded.
        CallSessionPlugin p = instance;
        if (p == null) return;
        p.pipActive = active;
        p.notifyListeners("pip", new JSObject().put("active", active));
    }

    /** Следит за сетью по умолчанию и шлёт в JS события смены типа сети и VPN. */
    private void registerNetworkCallback() {
        // Requires Android 7+ for registerDefaultNetworkCallback and registers at most once per
        // plugin instance.
        if (netCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            final ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            netCallback = new ConnectivityManager.NetworkCallback() {
                // Key of the last emitted state; an identical key is dropped, so repeated
                // capability updates do not flood JS.
                private String last = "";
                // Первое состояние сразу после подписки в JS не шлём.
                private boolean primed = false;
                private void emit(Network n, String event) {
                    try {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                        boolean vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        String type = caps == null ? "unknown"
                                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
                        // The key includes the Network object, so a move between two Wi-Fi
                        // networks still counts as a change.
                        String key = type + "/" + vpn + "/" + n;
                        if (key.equals(last)) return;
                        // Example: right after registration, the first callback finds last empty
                        // and primed false, so it records the key without emitting. After a loss,
                        // last is empty again but primed is true, so the next network is reported.
                        boolean suppress = last.isEmpty() && !primed;
                        primed = true;
                        last = key;
                        if (suppress) return;
                        JSObject out = new JSObject();
                        out.put("type", type);
                        out.put("vpn", vpn);
                        out.put("event", event);
                        notifyListeners("network", out);
                    } catch (Exception ignored) {}
                }
                @Override public void onAvailable(Network n) { emit(n, "available"); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { emit(n, "changed"); }
                @Override public void onLost(Network n) {
                    // Clearing last makes the next available network emit, even if its key matches
                    // the one before the loss.
                    last = "";
                    JSObject out = new JSObject();
                    out.put("type", "none");
                    out.put("vpn", false);
                    out.put("event", "lost");
                    notifyListeners("network", out);
                }
            };
            // Follows only the system default network, so events describe the network apps use by
            // default, not every interface.
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) { netCallback = null; }
    }

    /** Нажатие «Завершить» в нотификации → событие «hangup» в JS. */
    public static void requestHangup() {
        // If no plugin is loaded, the tap is dropped and the call continues.
        CallSessionPlugin p = instance;
        if (p != null) p.notifyListeners("hangup", new JSObject());
    }
}
