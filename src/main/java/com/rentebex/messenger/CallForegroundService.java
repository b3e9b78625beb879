/*
 * Keeps a foreground service running for the duration of a call and builds its ongoing
 * notification. start and stop are the static entry points. onStartCommand records the call start
 * in the static startedAt, builds the notification and promotes the service. The notification's
 * hangup action comes back into onStartCommand and is forwarded to CallSessionPlugin. update
 * re-posts the notification only while startedAt is non-zero, and stop and onDestroy reset it to
 * zero, so each new call gets a fresh chronometer.
 */
package com.rentebex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground-сервис на время звонка: держит процесс живым, пока приложение в фоне,
 * и показывает нотификацию звонка с хронометром и действием «Завершить».
 */
public class CallForegroundService extends Service {

    /**
     * Channel id used both when creating the channel and by the builder; creation is skipped once
     * the channel exists, so its settings are applied only the first time.
     */
    static final String CHANNEL = "call_ongoing";
    /**
     * The same id is used for startForeground and for update's notify, so an update replaces the
     * service's own notification instead of adding a second one.
     */
    static final int ID = 7101;
    /**
     * Marks the intent sent by the notification's hangup button; onStartCommand checks for it
     * before any other handling.
     */
    static final String ACTION_HANGUP = "com.rentebex.messenger.HANGUP_CALL";

    /** Время старта звонка — отсчёт хронометра в нотификации; 0, пока звонок не идёт. */
    private static long startedAt = 0;

    /**
     * Works from the application context so both the service and update can call it. A null or
     * empty title or text falls back to a default, and the chronometer appears only after
     * onStartCommand has set startedAt.
     */
    public static Notification build(Context ctx, String title, String text) {
        Context app = ctx.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ the channel is created once, with low importance, no vibration and no
            // badge; on older versions the channel id passed to the builder has no effect.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "Звонок", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Звонок");
                ch.enableVibration(false);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(app, MainActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward when the
        // notification is tapped, instead of stacking a new instance.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent content = PendingIntent.getActivity(app, 21, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent hangup = new Intent(app, CallForegroundService.class).setAction(ACTION_HANGUP);
        // The hangup action targets this service, so tapping it delivers ACTION_HANGUP to
        // onStartCommand rather than opening any UI.
        PendingIntent hangupPi = PendingIntent.getService(app, 22, hangup,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL);
        b.setSmallIcon(R.mipmap.ic_launcher);
        b.setContentTitle(title == null || title.isEmpty() ? "Rentebex" : title);
        b.setContentText(text == null || text.isEmpty() ? "Звонок" : text);
        b.setCategory(NotificationCompat.CATEGORY_CALL);
        b.setPriority(NotificationCompat.PRIORITY_LOW);
        b.setOngoing(true);
        b.setSilent(true);
        b.setContentIntent(content);
        b.addAction(new NotificationCompat.Action(0, "Завершить", hangupPi));
        // startedAt stays zero until the first onStartCommand of a call, so notifications built
        // earlier show no time. After that, setWhen together with setUsesChronometer makes the
        // system count up from the call start.
        if (startedAt > 0) {
            b.setWhen(startedAt);
            b.setShowWhen(true);
            b.setUsesChronometer(true);
        }
        return b.build();
    }

    /**
     * Passes the title and video flag as extras. On Android 8+ it uses startForegroundService,
     * which obliges onStartCommand to call startForeground. An exception from starting is
     * swallowed, and the call goes on without the service.
     */
    public static void start(Context ctx, String title, boolean video) {
        Intent i = new Intent(ctx, CallForegroundService.class);
        i.putExtra("title", title);
        i.putExtra("video", video);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    public static void stop(Context ctx) {
        // Reset before stopping, so a later update does nothing and the next start records a fresh
        // timestamp.
        startedAt = 0;
        try {
            ctx.stopService(new Intent(ctx, CallForegroundService.class));
        } catch (Exception ignored) {}
    }

    /** Обновить текст нотификации, пока звонок идёт, без пересоздания сервиса. */
    public static void update(Context ctx, String title, String text) {
        // Posts only between onStartCommand and stop or onDestroy, while startedAt is non-zero. At
        // any other time the call does nothing, so no notification appears after the call.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (startedAt > 0) nm.notify(ID, build(ctx, title, text));
        } catch (Exception ignored) {}
    }

    /**
     * The service is only started, never bound; binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Clears the call start even when the system destroys the service without stop being
        // called, so the next call's chronometer begins from zero.
        startedAt = 0;
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Нажатие «Завершить» в нотификации → событие hangup в JS, звонок вешает JS-сторона.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            // The tap only raises an event to JS, and the service keeps running until JS ends the
            // call and stop is invoked. Returning here skips the timestamp and the notification
            // rebuild.
            CallSessionPlugin.requestHangup();
            return START_NOT_STICKY;
        }
        String title = intent != null ? intent.getStringExtra("title") : null;
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        // Repeated start commands during one call keep the original start time, so calling start
        // again does not reset the chronometer.
        if (startedAt == 0) startedAt = System.currentTimeMillis();
        String text = video ? "Видеозвонок" : "Звонок";
        Notification n = build(this, title, text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Пробуем типы foreground-сервиса по очереди: если тип не разрешён,
            // запуск бросает исключение и берётся следующий.
            int[] types = new int[] {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            };
            for (int type : types) {
                try {
                    // Example: if the microphone type is refused, this attempt throws and
                    // PHONE_CALL alone is tried, then MEDIA_PLAYBACK. The first type accepted
                    // returns at once.
                    ServiceCompat.startForeground(this, ID, n, type);
                    return START_NOT_STICKY;
                } catch (Exception ignored) { /* пробуем следующий тип */ }
            }
            // Ни один тип не подошёл — сервис останавливается, звонок идёт без него.
            startedAt = 0;
            // Reached only when all three types threw.
            stopSelf();
        } else {
            try {
                // Foreground service types do not exist below Android 10, so the two-argument form
                // is used.
                startForeground(ID, n);
            } catch (Exception ignored) {}
        }
        // With START_NOT_STICKY the system does not recreate the service after killing the
        // process.
        return START_NOT_STICKY;
    }
}
