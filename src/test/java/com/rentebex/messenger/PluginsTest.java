/*
 * Robolectric tests of the MediaSave, ScreenSecure, BiometricUnlock, SystemShare and
 * GameOrientation plugins, each called through the bridge from a freshly launched Page as the web
 * page would call them. Replies are read back as JSON objects: success with a data object, or
 * failure with an error object holding a message and, for biometrics, a code. MediaSave is a
 * three-step protocol: begin returns an id, append adds base64 chunks under that id, and finish
 * writes the joined bytes through the content resolver into a MediaStore collection chosen by the
 * mime type. The other tests check the window flags, the requested orientation, the started
 * chooser intent and the biometric outcomes that each plugin leaves behind.
 */
package com.rentebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * A new Page per test, so window flags, orientation and started activities from one test do
     * not carry into the next.
     */
    private Page page;

    @Before
    public void open() throws Exception {
        // Static state is cleared before the launch so the new activity starts as in a new
        // process.
        Page.freshProcess();
        page = new Page();
    }

    /**
     * Starts a MediaSave session and returns the id that append and finish must quote.
     */
    private String id() throws Exception {
        return page.call("MediaSave", "begin", "{}").getJSONObject("data").getString("id");
    }

    @Test
    public void mediaSaveJoinsChunksIntoOneFileOfItsCollection() throws Exception {
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver is told where the bytes of the first inserted row go, so the test
        // expects that row to be Downloads row 1.
        Uri downloads = MediaStore.Downloads.getContentUri("external_primary");
        resolver.registerOutputStream(Uri.withAppendedPath(downloads, "1"), saved);

        String id = id();
        // Two appends under the same id are joined in order into a single file, which must read
        // back as the asserted text.
        page.call("MediaSave", "append", "{\"id\":\"" + id + "\",\"data\":\"SGVsbG8s\"}");
        page.call("MediaSave", "append", "{\"id\":\"" + id + "\",\"data\":\"IHdvcmxk\"}");
        // The name shows the cleaning: " a/b:c?.txt " is trimmed and each of /, : and ? becomes an
        // underscore, giving "a_b_c_.txt".
        JSONObject reply = page.call("MediaSave", "finish", "{\"id\":\"" + id + "\",\"name\":\" a/b:c?.txt \",\"mime\":\"text/plain\"}");
        // The reply names the place for the user, here the Downloads folder followed by the app's
        // name.
        assertEquals("Загрузки · Rentebex", reply.getJSONObject("data").getString("place"));
        assertEquals("Hello, world", saved.toString(StandardCharsets.UTF_8.name()));
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(downloads, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("a_b_c_.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // text/plain goes to the Downloads collection under Download/Rentebex.
        assertEquals("Download/Rentebex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // A second finish of the already finished id, this time also without name or mime, comes
        // back with success false.
        assertFalse(page.call("MediaSave", "finish", "{\"id\":\"" + id + "\"}").getBoolean("success"));
        // A new session with image/jpeg is inserted into the Images collection instead, so the
        // mime type chooses the collection.
        page.call("MediaSave", "finish", "{\"id\":\"" + id() + "\",\"name\":\"p.jpg\",\"mime\":\"image/jpeg\"}");
        assertEquals(MediaStore.Images.Media.getContentUri("external_primary"), resolver.getInsertStatements().get(1).getUri());
    }

    @Test
    public void mediaSaveRejectsABadIdOrBadBase64() throws Exception {
        // An id that looks like a relative path is refused before any data is written, with the
        // interrupted-save message.
        JSONObject reply = page.call("MediaSave", "append", "{\"id\":\"../../shared_prefs/x\",\"data\":\"AA==\"}");
        assertEquals("Сохранение прервано", reply.getJSONObject("error").getString("message"));
        // A single character is not a whole base64 group, so the chunk fails to decode and a
        // different error, the could-not-save message, comes back.
        reply = page.call("MediaSave", "append", "{\"id\":\"" + id() + "\",\"data\":\"A\"}");
        assertEquals("Не удалось сохранить файл", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void screenSecureSetsAndReadsFlagSecure() throws Exception {
        // set echoes the new state, and FLAG_SECURE on the window must follow it both ways, as
        // must get.
        assertTrue(page.call("ScreenSecure", "set", "{\"on\":true}").getJSONObject("data").getBoolean("on"));
        assertTrue(shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        assertTrue(page.call("ScreenSecure", "get", "{}").getJSONObject("data").getBoolean("on"));
        page.call("ScreenSecure", "set", "{\"on\":false}");
        assertFalse(shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        assertFalse(page.call("ScreenSecure", "get", "{}").getJSONObject("data").getBoolean("on"));
    }

    @Test
    public void biometricPromptResolvesOnSuccessAndRejectsOnCancel() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(page.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // send rather than call, because no reply exists until the prompt session is ended by the
        // shadow below.
        String first = page.send("BiometricUnlock", "authenticate", "{\"title\":\"Вход\"}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.settle();
        assertTrue(page.reply(first).getBoolean("success"));

        String second = page.send("BiometricUnlock", "authenticate", "{\"title\":\"Вход\"}");
        // An error result rejects the call with the prompt's message and its numeric code as a
        // string, here BIOMETRIC_ERROR_NO_HARDWARE, which is 12.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "Нет датчика");
        page.settle();
        JSONObject error = page.reply(second).getJSONObject("error");
        assertEquals("Нет датчика", error.getString("message"));
        assertEquals("12", error.getString("code"));
    }

    @Test
    public void systemShareOpensTheChooserAndRejectsEmptyText() throws Exception {
        // The text and title end up as EXTRA_TEXT and EXTRA_SUBJECT of the intent wrapped inside
        // an ACTION_CHOOSER intent.
        assertTrue(page.call("SystemShare", "share", "{\"text\":\"ссылка\",\"title\":\"Чат\"}").getBoolean("success"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("ссылка", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Чат", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Empty text is rejected with the nothing-to-send message.
        JSONObject empty = page.call("SystemShare", "share", "{\"text\":\"\"}");
        assertEquals("Нечего отправить", empty.getJSONObject("error").getString("message"));
    }

    @Test
    public void gameOrientationLocksAndHidesBarsInLandscape() throws Exception {
        // Landscape requests SENSOR_LANDSCAPE, so either landscape side is allowed, and sets the
        // system bars to come back only briefly on a swipe.
        JSONObject reply = page.call("GameOrientation", "lock", "{\"orientation\":\"landscape\"}");
        assertEquals("landscape", reply.getJSONObject("data").getString("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                page.activity.getWindow().getInsetsController().getSystemBarsBehavior());

        // An unknown orientation value falls back to portrait, and the reply reports portrait.
        reply = page.call("GameOrientation", "lock", "{\"orientation\":\"sideways\"}");
        assertEquals("portrait", reply.getJSONObject("data").getString("orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
    }
}
