package com.rentebex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The incoming-call fullscreen notification and the looping
 * ringtone/vibration.
 */
public final class IncomingCall {

    public static final String EXTRA_INCOMING = "rp_incoming_call";
    public static final String EXTRA_ACCEPT = "rp_accept_call";
    public static final String EXTRA_DECLINE = "rp_decline_call";
    public static final String EXTRA_TITLE = "rp_title";
    public static final String EXTRA_BODY = "rp_body";
    public static final String EXTRA_CHAT = "rp_chat_id";
    // Call type, e.g. "video".
    public static final String EXTRA_TYPE = "rp_call_type";
    public static final String ACTION_DECLINE = "com.rentebex.messenger.DECLINE_CALL";
    public static final String CHANNEL = "calls_fs";
    public static final int NOTIF_ID = 7101;

    /**
     * Starts at once with three 500 ms buzzes separated by 200 ms, then a 900 ms pause. The full
     * cycle is 2800 ms, and it repeats from index 0.
     */
    private static final long[] VIB = {0, 500, 200, 500, 200, 500, 900};

    private static Ringtone ringtone;
    private static Vibrator vibrator;
    // Latest incoming call not yet picked up, kept in memory and mirrored
    // in the prefs.
    public static volatile String pendingEvent;
    public static volatile String pendingChat;
    // Wall-clock ms when pendingEvent was set, for expiry.
    public static volatile long pendingAt;
    // Set while the main UI is in the foreground; show() then posts no
    // notification and does not launch the call screen.
    public static volatile boolean mainForeground;

    private IncomingCall() {}

    public static void ensureChannel(Context ctx) {
        // Channels do not exist before Android 8, where sound and vibration come from the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Входящий звонок", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Входящий звонок");
        ch.enableVibration(true);
        ch.setVibrationPattern(VIB);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Once a channel with this id exists, the system keeps its sound and vibration, so edits
        // here only reach new installs or a new id.
        nm.createNotificationChannel(ch);
    }

    /** Build (without posting) the fullscreen "incoming call" notification. */
    public static Notification buildNotification(
            Context ctx, String title, String body, String chatId, String callType) {
        Context app = ctx.getApplicationContext();
        ensureChannel(app);

        // Open and accept target the same activity and differ only in extras. The distinct request
        // codes 11 and 12 keep FLAG_UPDATE_CURRENT from merging them into one intent.
        PendingIntent openIntent = PendingIntent.getActivity(
                app,
                11,
                activityIntent(app, title, body, chatId, callType, false),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent acceptIntent = PendingIntent.getActivity(
                app,
                12,
                activityIntent(app, title, body, chatId, callType, true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent declineI = new Intent(app, CallActionsReceiver.class);
        declineI.setAction(ACTION_DECLINE);
        declineI.putExtra(EXTRA_CHAT, chatId);
        PendingIntent declineIntent = PendingIntent.getBroadcast(
                app, 13, declineI,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Fallback texts for a missing or empty title or body. The body fallback depends on
        // whether the call type is video.
        String t = (title != null && !title.isEmpty()) ? title : "Входящий звонок";
        String b = (body != null && !body.isEmpty()) ? body
                : ("video".equalsIgnoreCase(callType) ? "Видеозвонок" : "Звонит…");

        Notification n = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(t)
                .setContentText(b)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setOngoing(true)
                // Show the caller on the lock screen.
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(openIntent, true)
                .setContentIntent(openIntent)
                // Auto-dismiss if unanswered.
                .setTimeoutAfter(45000)
                .setVibrate(VIB)
                // Also set the sound on the notification itself.
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .addAction(0, "Отклонить", declineIntent)
                .addAction(0, "Ответить", acceptIntent)
                .build();
        // Insistent repeats the sound until the notification is cancelled. No-clear stops it being
        // swiped away.
        n.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;
        return n;
    }

    /** Intent that opens IncomingCallActivity with the call extras. */
    public static Intent activityIntent(Context app, String title, String body,
            String chatId, String callType, boolean accept) {
        Intent intent = new Intent(app, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_CHAT, chatId);
        intent.putExtra(EXTRA_TYPE, callType);
        intent.putExtra(EXTRA_ACCEPT, accept);
        // Accept and incoming are always opposite.
        intent.putExtra(EXTRA_INCOMING, !accept);
        return intent;
    }

    /** Post the fullscreen call notification and start the looping ring. */
    public static void show(
            Context ctx, String title, String body, String chatId, String callType) {
        Context app = ctx.getApplicationContext();
        ensureChannel(app);
        // Remember the call so it can be read back later.
        setPending(app, "incoming", chatId);
        // The call is recorded and rings even in the foreground. Only the notification and the
        // screen launch are skipped.
        startRing(app);

        // The app UI is in the foreground: post no notification and launch
        // no call screen here.
        if (mainForeground) return;
        // Turn the screen on, then surface the fullscreen call UI.
        wakeScreen(app);
        try {
            NotificationManagerCompat mgr = NotificationManagerCompat.from(app);
            Notification built = buildNotification(app, title, body, chatId, callType);
            // A posting failure is swallowed. The call screen is still launched below.
            mgr.notify(NOTIF_ID, built);
        } catch (Exception ignored) {}
        // Also start the call screen directly.
        launchUi(app, title, body, chatId, callType, false);
    }

    /** Turn the screen on for a full-screen incoming call (no auto keyguard dismiss). */
    @SuppressWarnings("deprecation")
    private static void wakeScreen(Context app) {
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // Nothing happens if the screen is already on.
            if (pm == null || pm.isInteractive()) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "rentebex:incoming");
            // The timeout releases the lock after 15 s without an explicit release.
            wl.acquire(15_000L);
        } catch (Exception ignored) {}
    }

    private static final String PREFS = "rp_call";
    /**
     * 5 s longer than the notification's 45 s timeout.
     */
    private static final long PENDING_TTL_MS = 50_000L;

    /** Record an incoming call in the in-memory volatiles and, with a
     *  non-null ctx, persist it to the prefs as well. A null chatId is
     *  stored as "". */
    public static void setPending(Context ctx, String evt, String chatId) {
        pendingEvent = evt;
        // apply() writes asynchronously. The volatiles are current at once.
        pendingChat = chatId != null ? chatId : "";
        pendingAt = System.currentTimeMillis();
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("event", pendingEvent)
                .putString("chat", pendingChat)
                .putLong("at", pendingAt)
                .apply();
    }

    /** Volatile-only setter. */
    public static void setPending(String evt, String chatId) {
        setPending(null, evt, chatId);
    }

    /** Drop both mirrors. */
    public static void clearPending(Context ctx) {
        pendingEvent = null;
        pendingChat = null;
        pendingAt = 0;
        if (ctx == null) return;
        // Only the three pending keys: the own profile (me_name) shares this prefs file.
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove("event").remove("chat").remove("at")
                .apply();
    }

    /** The in-memory event while it is still inside the retention window
     *  (expiring it as a side effect), else null. */
    public static String livePendingEvent() {
        // pendingAt 0 means nothing was recorded.
        if (pendingEvent == null || pendingAt == 0) return null;
        // With pendingAt at t, the event is live up to t+50,000 ms and expires at t+50,001. Prefs
        // are untouched, but readPending applies the same limit to them.
        if (System.currentTimeMillis() - pendingAt > PENDING_TTL_MS) {
            pendingEvent = null;
            pendingChat = null;
            return null;
        }
        return pendingEvent;
    }

    /** {event, chatId} if a fresh incoming call is still pending, else null.
     *  In-memory first, prefs second. */
    public static String[] readPending(Context ctx) {
        String evt = livePendingEvent();
        if (evt != null) return new String[] { evt, pendingChat != null ? pendingChat : "" };
        // Prefs cover a process restart that reset the volatiles.
        if (ctx == null) return null;
        SharedPreferences sp = ctx
                .getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored 0 means nothing is pending.
        long at = sp.getLong("at", 0L);
        if (at == 0L || System.currentTimeMillis() - at > PENDING_TTL_MS) return null;
        String evt2 = sp.getString("event", null);
        if (evt2 == null || evt2.isEmpty()) return null;
        return new String[] { evt2, sp.getString("chat", "") };
    }

    /**
     * Start the call activity directly. If that fails, retry once from the
     * application context when the overlay permission is granted.
     */
    public static void launchUi(Context ctx, String title, String body,
                                String chatId, String callType, boolean accept) {
        Intent i = activityIntent(ctx, title, body, chatId, callType, accept);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            ctx.startActivity(i);
        } catch (Exception ignored) {
            // Retried only with the overlay permission, which lets activity starts from the
            // background through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(ctx)) {
                try {
                    ctx.getApplicationContext().startActivity(i);
                } catch (Exception ignored2) {}
            }
        }
    }

    /** Start the looping ringtone and vibration until stopped. */
    public static synchronized void startRing(Context app) {
        // Stops any earlier ring first, so repeated calls never leave two ringtones or vibrations
        // running.
        stopRing();
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(app.getApplicationContext(), uri);
            if (ringtone != null) {
                // Before Android 9 the ringtone plays once and does not loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.setStreamType(AudioManager.STREAM_RING);
                ringtone.play();
            }
        } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) app.getSystemService(
                        Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the pattern until stopRing cancels it.
                    vibrator.vibrate(VibrationEffect.createWaveform(VIB, 0));
                } else {
                    vibrator.vibrate(VIB, 0);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Stop ring + vibration and remove the call notification. */
    public static void dismiss(Context app) {
        stopRing();
        // With a null context the ring still stops and the activity still closes. Only the
        // notification stays.
        Context c = app != null ? app.getApplicationContext() : null;
        if (c != null) {
            try {
                NotificationManagerCompat.from(c).cancel(NOTIF_ID);
            } catch (Exception ignored) {}
        }
        // Also tear down the fullscreen incoming-call screen itself.
        IncomingCallActivity.finishLive();
    }

    public static synchronized void stopRing() {
        try {
            if (ringtone != null) ringtone.stop();
        } catch (Exception ignored) {}
        ringtone = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
        vibrator = null;
    }
}
