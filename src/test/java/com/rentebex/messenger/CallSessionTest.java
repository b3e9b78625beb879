/*
 * Drives the CallSession plugin through Page against Robolectric shadows of audio, power, sensors,
 * connectivity and notifications, and checks what the page receives. Each test opens a Page,
 * registers listeners with listen and calls plugin methods with call. After settle runs pending
 * work, reply reads the latest event for a listener. The @Before step offers only earpiece and
 * speaker and allows the proximity wake lock, so every routing check starts from the same devices.
 * The foreground service that start launches is built by hand from its recorded intent so its
 * notification can be inspected.
 */
package com.rentebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CallSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Three fake audio devices. Only earpiece and speaker are offered until the headset test adds
     * the wired headset to both lists.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void fresh() throws Exception {
        Page.freshProcess();
        // Communication devices and output devices are separate lists in the shadow. The headset
        // test changes both, so the two views agree.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        shadowOf(audio).setOutputDevices(Arrays.asList(earpiece, speaker));
        // Marks the proximity screen-off wake lock as supported, so the audio test can see one
        // held while the earpiece is in use.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    }

    /**
     * Replies and events carry their payload under data; this unwraps it.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONObject("data");
    }

    @Test
    public void audioCallRoutesToEarpieceWithProximityAndAnOngoingNotification() throws Exception {
        // The maximum range is 5. The events below send 0, which must read as near, and 3, which
        // must read as not near.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        Page page = new Page();
        String routes = page.listen("CallSession", "route");
        String near = page.listen("CallSession", "proximity");

        // With no video flag this is an audio call. It starts on the earpiece in communication
        // mode and holds the proximity wake lock.
        JSONObject route = data(page.call("CallSession", "start", "{\"title\":\"Анна\"}"));
        assertFalse(route.getBoolean("speaker"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // start also emits a route event with the same answer as its reply.
        assertFalse(data(page.reply(routes)).getBoolean("speaker"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        // settle runs pending work so the sensor change reaches the page before reply reads it.
        page.settle();
        assertTrue(data(page.reply(near)).getBoolean("near"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {3f}).build());
        page.settle();
        assertFalse(data(page.reply(near)).getBoolean("near"));

        // start also started CallForegroundService, but Robolectric only records the intent. The
        // service is therefore built and sent a start command by hand to get its foreground
        // notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(CallForegroundService.CHANNEL, ongoing.getChannelId());
        assertEquals("Анна", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Звонок", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // setTitle reposts the notification under CallForegroundService.ID with the new text, read
        // back here from the notification manager.
        page.call("CallSession", "setTitle", "{\"title\":\"Анна\",\"text\":\"02:10\"}");
        assertEquals("02:10", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(CallForegroundService.ID).extras.getString(Notification.EXTRA_TEXT));

        // Turning the speaker on moves the route to the speaker and releases the proximity wake
        // lock. getRoute then reports the same state.
        assertTrue(data(page.call("CallSession", "setSpeaker", "{\"on\":true}")).getBoolean("speaker"));
        assertEquals(speaker, audio.getCommunicationDevice());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(data(page.call("CallSession", "getRoute", "{}")).getBoolean("speaker"));

        // stop returns audio to normal mode, clears the static inCall flag, releases the wake lock
        // and stops the foreground service.
        page.call("CallSession", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(CallSessionPlugin.inCall);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void headsetComesFirstAndDeviceChangesReroute() throws Exception {
        Page page = new Page();
        String routes = page.listen("CallSession", "route");
        // A video call starts on the speaker.
        JSONObject route = data(page.call("CallSession", "start", "{\"video\":true}"));
        assertTrue(route.getBoolean("speaker"));
        assertEquals(speaker, audio.getCommunicationDevice());

        // A wired headset appears in both device lists. The plugin reroutes on its own, without a
        // call from the page, and reports wired true with speaker false.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, headset));
        shadowOf(audio).addOutputDevice(headset, true);
        page.settle();
        route = data(page.reply(routes));
        assertFalse(route.getBoolean("speaker"));
        assertTrue(route.getBoolean("wired"));
        assertEquals(headset, audio.getCommunicationDevice());
        // No wake lock was created at all in this test.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void pictureInPictureByHandAndWhenLeavingDuringACall() throws Exception {
        Page page = new Page();
        String pip = page.listen("CallSession", "pip");
        // Leaving the activity without a call in progress does not enter picture-in-picture.
        page.controller.userLeaving();
        assertFalse(page.activity.isInPictureInPictureMode());

        page.call("CallSession", "start", "{}");
        // Once a call has started, leaving the activity enters picture-in-picture.
        page.controller.userLeaving();
        assertTrue(page.activity.isInPictureInPictureMode());
        // The mode change is delivered by hand. The page then gets a pip event with active true,
        // and isPip agrees.
        page.activity.onPictureInPictureModeChanged(true, page.activity.getResources().getConfiguration());
        page.settle();
        assertTrue(data(page.reply(pip)).getBoolean("active"));
        assertTrue(data(page.call("CallSession", "isPip", "{}")).getBoolean("active"));

        // On a second Page, enterPip asks for picture-in-picture directly and replies ok.
        Page other = new Page();
        assertTrue(data(other.call("CallSession", "enterPip", "{}")).getBoolean("ok"));
        assertTrue(other.activity.isInPictureInPictureMode());
    }

    @Test
    public void networkChangesAfterTheFirstStateAndLoss() throws Exception {
        Page page = new Page();
        String events = page.listen("CallSession", "network");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The plugin registered a network callback when the Page was built, and the test drives
        // that callback directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Networks with ids 1 and 2, each given a single transport.
        Network wifi = ShadowNetwork.newInstance(1);
        Network cellular = ShadowNetwork.newInstance(2);
        shadowOf(cm).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(cm).setNetworkCapabilities(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));

        // The first available network only sets the starting state, so no event is sent.
        callback.onAvailable(wifi);
        page.settle();
        assertNull(page.reply(events));
        callback.onAvailable(cellular);
        page.settle();
        JSONObject change = data(page.reply(events));
        assertEquals("cellular", change.getString("type"));
        assertEquals("available", change.getString("event"));
        // Losing the current network reports event lost with type none.
        callback.onLost(cellular);
        page.settle();
        assertEquals("lost", data(page.reply(events)).getString("event"));
        assertEquals("none", data(page.reply(events)).getString("type"));
        // Both reads of reply above saw the same lost event. In all the page received two
        // messages: the change to cellular and the loss.
        List<JSONObject> all = page.messages(events);
        assertEquals(2, all.size());
    }

    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        return caps;
    }

    @Test
    public void hangupInTheCallNotificationReachesThePage() throws Exception {
        Page page = new Page();
        String hangup = page.listen("CallSession", "hangup");
        // build is static, so the notification is made without running the service. Its first
        // action is the hangup.
        Notification n = CallForegroundService.build(app, "Анна", "Звонок");
        assertEquals("Завершить", n.actions[0].title.toString());
        // The action's PendingIntent targets the service. Its saved intent is sent to a built
        // service as a start command, which is what a tap would deliver, and the page then
        // receives hangup.
        Intent tap = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CallForegroundService.class, tap).create().startCommand(0, 1);
        page.settle();
        assertNotNull(page.reply(hangup));
    }
}
