/*
 * Robolectric tests of what a launch of MainActivity sets up and how it hands launch intents to
 * the web page, driven through the Page helper. Each test starts from Page.freshProcess, so static
 * state left by an earlier test cannot decide the outcome. The tests cover the plugins registered
 * with the bridge, the one delayed permission request per process, a launch link that can be taken
 * only once, and call accept or decline extras that reach the page as evaluated scripts and as a
 * pending decision.
 */
package com.rentebex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void fresh() throws Exception {
        // Resets the static fields, including the asked-this-launch flag, so the first Page in
        // each test behaves like a cold start.
        Page.freshProcess();
    }

    @Test
    public void launchRegistersPluginsAndAsksMissingPermissionsOnce() {
        Page page = new Page();
        for (String id : new String[] {"LaunchLink", "MediaSave", "ScreenSecure", "BiometricUnlock", "IncomingCall",
                "AppUpdate", "CallSession", "SystemShare", "HumanCheck", "GameOrientation", "PushNotifications"}) {
            // The plugin id is the assertion message, so a failure names the plugin that is
            // missing.
            assertTrue(id, page.activity.getBridge().getPlugin(id) != null);
        }
        // At 500 ms no request has been made yet, and after 100 ms more one has, so the request
        // falls due between 500 and 600 ms after launch.
        page.pass(500);
        assertNull(shadowOf(page.activity).getLastRequestedPermission());
        page.pass(100);
        assertEquals(PermissionSetup.REQ, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);

        // The static flag is not reset between the two launches, so this second activity in the
        // same process must not ask again even after 600 ms.
        Page again = new Page();
        again.pass(600);
        assertNull(shadowOf(again.activity).getLastRequestedPermission());
    }

    @Test
    public void launchLinkIsGivenOnceAndNotFromHistory() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.rentebex.messenger://chat/42"));
        Page page = new Page(view);
        assertEquals("com.rentebex.messenger://chat/42",
                page.call("LaunchLink", "take", "{}").getJSONObject("data").getString("url"));
        // The first take consumed the link, so a second take gets empty data rather than the same
        // url.
        assertEquals(0, page.call("LaunchLink", "take", "{}").getJSONObject("data").length());

        // The same VIEW intent reopened from recents must not replay the link.
        Intent history = new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Page restored = new Page(history);
        assertFalse(restored.call("LaunchLink", "take", "{}").getJSONObject("data").has("url"));
    }

    @Test
    public void callDecisionsReachThePageWithoutPermissionPrompt() {
        // The apostrophe in the chat id checks escaping on both paths.
        Intent accept = new Intent().putExtra("rp_accept_call", true).putExtra("rp_chat_id", "c'7");
        Page page = new Page(accept);
        page.pass(600);
        assertNull(shadowOf(page.activity).getLastRequestedPermission());
        // The script escapes the apostrophe as \' inside the single-quoted sessionStorage value
        // and passes the id as a JSON string in the event detail.
        assertTrue(page.scripts.contains("window.__rpCallBypass=true;try{sessionStorage.setItem('rp:accept-call','c\\'7')}"
                + "catch(e){}window.dispatchEvent(new CustomEvent('rp:accept-call',{detail:\"c'7\"}));"));
        assertTrue(shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        assertEquals("accept", IncomingCall.readPending(page.activity)[0]);

        // A decline arriving through onNewIntent replaces the pending accept.
        page.controller.newIntent(new Intent().putExtra("rp_decline_call", true).putExtra("rp_chat_id", "c8"));
        page.pass(1200);
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains("new CustomEvent('rp:decline-call',{detail:\"c8\"})"));
        assertEquals("decline", IncomingCall.readPending(page.activity)[0]);

        // An ordinary intent while the decision is pending sends it again and keeps its chat.
        page.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // Unlike the decline intent, this MAIN intent carries no call extras, yet the pending
        // decline is dispatched again and its chat c8 is kept.
        page.pass(1200);
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains("new CustomEvent('rp:decline-call',{detail:\"c8\"})"));
        assertArrayEquals(new String[] {"decline", "c8"}, IncomingCall.readPending(page.activity));
    }
}
