/*
 * Tests the incoming-call path: the IncomingCall plugin methods, the call notification and its
 * actions, the full-screen IncomingCallActivity, and the FCM service that rings on call messages.
 * A ring, a notification action or a tap on the screen records a pending event and chat id, kept
 * in static fields and in the rp_call preferences, and peek returns them to the page. Ringing
 * posts the notification and starts the call screen only while the main activity is paused, so
 * those tests pause it first. The screen tests build IncomingCallActivity from
 * IncomingCall.activityIntent and check its views, camera handling, buttons and timeout.
 */
package com.rentebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * A PNG image as a data URL, used as the avatar in the own profile.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Page.freshProcess();
    }

    /**
     * Returns the notification posted under IncomingCall.NOTIF_ID, or null once it has been
     * cancelled.
     */
    private Notification callNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(IncomingCall.NOTIF_ID);
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * peek returns the pending event and chat id; event is empty when nothing is pending.
     */
    private JSONObject peek(Page page) throws Exception {
        return page.call("IncomingCall", "peek", "{}").getJSONObject("data");
    }

    @Test
    public void ringShowsTheCallUntilStopAndEndSessionClearsIt() throws Exception {
        Page page = new Page();
        // Pausing makes the app count as in the background. The ring needs that to post the
        // notification and start the call screen.
        page.controller.pause();
        assertTrue(page.call("IncomingCall", "ring", "{\"title\":\"Анна\",\"chatId\":\"c1\"}").getBoolean("success"));

        Notification n = callNotification();
        assertEquals(IncomingCall.CHANNEL, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel(IncomingCall.CHANNEL).getImportance());
        assertEquals("Анна", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Звонит…", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        // The actions come in a fixed order, decline first and then answer. Later tests rely on
        // actions[0] being decline.
        assertEquals("Отклонить", n.actions[0].title.toString());
        assertEquals("Ответить", n.actions[1].title.toString());
        // The ring also vibrates, starts the call screen with the chat id and records incoming for
        // c1.
        assertTrue(shadowOf(vibrator()).isVibrating());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("c1", screen.getStringExtra(IncomingCall.EXTRA_CHAT));
        assertEquals("incoming", peek(page).getString("event"));
        assertEquals("c1", peek(page).getString("chatId"));

        // stop cancels the notification and the vibration.
        page.call("IncomingCall", "stop", "{}");
        assertNull(callNotification());
        assertFalse(shadowOf(vibrator()).isVibrating());

        // After resume and beginCallSession, endSession leaves the pending event empty and the
        // show-when-locked window flag off.
        page.controller.resume();
        page.activity.beginCallSession();
        page.call("IncomingCall", "endSession", "{}");
        assertEquals("", peek(page).getString("event"));
        assertFalse(shadowOf(page.activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
    }

    @Test
    public void ringWhileTheAppIsOpenPostsNothing() throws Exception {
        Page page = new Page();
        // With the activity resumed, ring only records the pending event: it posts no notification
        // and starts no call screen.
        page.call("IncomingCall", "ring", "{\"chatId\":\"c1\"}");
        assertNull(callNotification());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("incoming", peek(page).getString("event"));
    }

    @Test
    public void pendingCallExpiresAfter50sAndOutlivesAProcessRestartInPrefs() throws Exception {
        Page page = new Page();
        // setPending writes the static fields and the rp_call preferences. Clearing pendingEvent
        // leaves only the preferences, as after a new process, and peek still finds accept and c2.
        IncomingCall.setPending(app, "accept", "c2");
        IncomingCall.pendingEvent = null;
        assertEquals("accept", peek(page).getString("event"));
        assertEquals("c2", peek(page).getString("chatId"));

        IncomingCall.setPending(app, "incoming", "c3");
        // The age is written to both places so that either read sees it. At 49 s old the event is
        // still inside the 50 s window. Two seconds earlier, at 51 s, it has expired: peek returns
        // empty and livePendingEvent returns null.
        long at = System.currentTimeMillis() - 49_000;
        IncomingCall.pendingAt = at;
        app.getSharedPreferences("rp_call", Context.MODE_PRIVATE).edit().putLong("at", at).commit();
        assertEquals("c3", peek(page).getString("chatId"));
        IncomingCall.pendingAt = at - 2_000;
        app.getSharedPreferences("rp_call", Context.MODE_PRIVATE).edit().putLong("at", at - 2_000).commit();
        assertEquals("", peek(page).getString("event"));
        assertNull(IncomingCall.livePendingEvent());
    }

    @Test
    public void notificationDeclineRecordsItAndStopsTheRing() throws Exception {
        Page page = new Page();
        page.controller.pause();
        page.call("IncomingCall", "ring", "{\"chatId\":\"c4\"}");
        // The call screen is built from the intent that the ring started, so the test can check
        // that it finishes.
        ActivityController<IncomingCallActivity> screen =
                Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // Sending the decline action reaches CallActionsReceiver, which records decline for c4 and
        // calls dismiss. That removes the notification, stops the vibration and finishes the call
        // screen.
        callNotification().actions[0].actionIntent.send();
        page.settle();
        assertEquals("decline", peek(page).getString("event"));
        assertEquals("c4", peek(page).getString("chatId"));
        assertNull(callNotification());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void setupStatusAndOpenSetup() throws Exception {
        // Only the camera is granted, so status reports camera true and mic false. The test checks
        // that the other keys are present, whatever their values.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        JSONObject status = page.call("IncomingCall", "setupStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("camera"));
        assertFalse(status.getBoolean("mic"));
        assertTrue(status.has("notifications") && status.has("fullscreen") && status.has("overlay") && status.has("battery"));

        // runtime makes a runtime permission request whose first permission is RECORD_AUDIO.
        page.call("IncomingCall", "openSetup", "{\"which\":\"runtime\"}");
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // overlay opens the system overlay settings with this app's package URI.
        page.call("IncomingCall", "openSetup", "{\"which\":\"overlay\"}");
        Intent overlay = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.rentebex.messenger", overlay.getDataString());
    }

    @Test
    public void videoCallScreenShowsTheOwnProfileRound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        // Sets the own profile name and avatar before the screen is built.
        page.call("IncomingCall", "setProfile", "{\"name\":\"мария\",\"avatar\":\"" + PNG + "\"}");
        page.call("IncomingCall", "endSession", "{}");

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Пётр", "", "c5", "video", false)).setup().get();
        // The own name мария gives the letter М, and the video type gives the video status text.
        // The avatar image is shown cropped to a circle, and the camera preview is visible.
        assertEquals("М", ((TextView) screen.findViewById(R.id.call_avatar)).getText().toString());
        assertEquals("Входящий видеозвонок", ((TextView) screen.findViewById(R.id.call_status)).getText().toString());
        ImageView avatar = screen.findViewById(R.id.call_avatar_img);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertTrue(((RoundedBitmapDrawable) avatar.getDrawable()).isCircular());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_preview).getVisibility());

        // With an empty own name and no avatar, the letter comes from the caller instead, Пётр
        // giving П, and the image is hidden.
        page.call("IncomingCall", "setProfile", "{\"name\":\"\"}");
        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Пётр", "", "c5", "video", false)).setup().get();
        assertEquals("П", ((TextView) screen.findViewById(R.id.call_avatar)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.call_avatar_img).getVisibility());
    }

    @Test
    public void videoCallScreenOpensTheFrontCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Two cameras, back then front, each with an id equal to its facing constant. The id of
        // the opened device then tells which camera was chosen.
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera(String.valueOf(facing), c);
        }
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Пётр", "", "c5", "video", false)).setup();
        IncomingCallActivity screen = controller.get();
        TextureView preview = screen.findViewById(R.id.call_preview);
        // The preview's surface becoming available starts the camera open. idleThreads lets the
        // camera thread and its callbacks finish.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        Page.idleThreads();
        // The private camera field holds the device that is currently open.
        java.lang.reflect.Field camera = IncomingCallActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        CameraDevice first = (CameraDevice) camera.get(screen);
        assertEquals(String.valueOf(CameraCharacteristics.LENS_FACING_FRONT), first.getId());

        // A second video intent opens the camera again; the first device is closed.
        controller.newIntent(IncomingCall.activityIntent(app, "Пётр", "", "c5", "video", false));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        assertClosed(first);

        // Answered before the open completes: the camera thread's open callback is held until the
        // answer, and the late device is closed.
        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Пётр", "", "c5", "video", false)).setup().get();
        // The observer holds every message on the rp-call-cam thread until the latch opens after
        // the answer click. The open callback therefore arrives after the screen has already
        // answered.
        CountDownLatch answered = new CountDownLatch(1);
        Looper.setObserver(new Looper.Observer() {
            @Override public Object messageDispatchStarting() {
                try {
                    if (Thread.currentThread().getName().equals("rp-call-cam")) answered.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return null;
            }
            @Override public void messageDispatched(Object token, Message msg) {}
            @Override public void dispatchingThrewException(Object token, Message msg, Exception e) {}
        });
        // finally opens the latch and removes the observer even if a step throws. Otherwise the
        // camera thread would wait forever and the observer would stay set for later tests.
        try {
            ((TextureView) screen.findViewById(R.id.call_preview)).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
            screen.findViewById(R.id.btn_answer).performClick();
        } finally {
            answered.countDown();
            Looper.setObserver(null);
        }
        // The device opened late is read from the camera shadow. It must be closed, and the field
        // must stay null.
        CameraDevice late = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertClosed(late);
        assertNull(camera.get(screen));
    }

    /**
     * Polls up to 100 times, 10 ms apart, for about a second in all. A closed device throws
     * IllegalStateException from createCaptureRequest.
     */
    private static void assertClosed(CameraDevice device) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } catch (IllegalStateException closed) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("camera " + device.getId() + " stays open");
    }

    @Test
    public void callScreenAnswersDeclinesAndTimesOut() {
        ActivityController<IncomingCallActivity> c = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "  анна", "", "c6", null, false)).setup();
        IncomingCallActivity screen = c.get();
        // The name is shown exactly as given, but the avatar letter skips the spaces and is
        // uppercased, а giving А. No call type gives the audio status text and a hidden preview.
        assertEquals("  анна", ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
        assertEquals("Входящий звонок", ((TextView) screen.findViewById(R.id.call_status)).getText().toString());
        assertEquals("А", ((TextView) screen.findViewById(R.id.call_avatar)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.call_preview).getVisibility());
        // Opening the screen records the incoming event.
        assertEquals("incoming", IncomingCall.livePendingEvent());

        // Answer starts MainActivity with rp_accept_call and the chat id, records accept and
        // finishes the screen.
        screen.findViewById(R.id.btn_answer).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("rp_accept_call", false));
        assertEquals("c6", main.getStringExtra("rp_chat_id"));
        assertEquals("accept", IncomingCall.livePendingEvent());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Анна", "", "c7", "audio", false)).setup().get();
        // For an audio call, the answer button's drawable has an intrinsic width of 32.
        assertEquals(32, ((ImageView) screen.findViewById(R.id.btn_answer)).getDrawable().getIntrinsicWidth());
        // Back acts as decline: it starts an activity with rp_decline_call set and records
        // decline.
        screen.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("rp_decline_call", false));
        assertEquals("decline", IncomingCall.livePendingEvent());

        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                IncomingCall.activityIntent(app, "Анна", "", "c8", "audio", false)).setup().get();
        // After 44 s the screen is still open. One more second, 45 s in all, finishes it without
        // starting any activity.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(44_000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1_000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fcmCallMessagesRingOthersGoToThePushPlugin() throws Exception {
        Page page = new Page();
        // The activity is paused so that a call message rings through a notification.
        page.controller.pause();
        String pushes = page.listen("PushNotifications", "pushNotificationReceived");
        // The service is built directly, and messages are passed to onMessageReceived by hand.
        CallMessagingService fcm = Robolectric.buildService(CallMessagingService.class).create().get();

        Bundle call = new Bundle();
        call.putString("type", "call");
        call.putString("chat_id", "c9");
        call.putString("call_type", "video");
        fcm.onMessageReceived(new RemoteMessage(call));
        // A call message from FCM posts a notification with the generic title and Ответить as its
        // text, and records c9 as the pending chat.
        assertEquals("Входящий звонок", callNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ответить", callNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("c9", IncomingCall.pendingChat);

        IncomingCall.dismiss(app);
        // With the static inCall flag set, a new call message posts nothing and leaves c9 as the
        // pending chat.
        CallSessionPlugin.inCall = true;
        call.putString("chat_id", "c10");
        fcm.onMessageReceived(new RemoteMessage(call));
        assertNull(callNotification());
        assertEquals("c9", IncomingCall.pendingChat);

        Bundle chat = new Bundle();
        chat.putString("type", "message");
        chat.putString("text", "привет");
        // A message of another type is passed to the PushNotifications plugin as
        // pushNotificationReceived, and its data carries the message fields.
        fcm.onMessageReceived(new RemoteMessage(chat));
        page.settle();
        assertEquals("привет", page.reply(pushes).getJSONObject("data").getJSONObject("data").getString("text"));
    }
}
