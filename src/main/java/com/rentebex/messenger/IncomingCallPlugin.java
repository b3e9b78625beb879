/*
 * Bridges JavaScript to the incoming-call screen and its setup. ring passes the title, body,
 * chatId and callType, with defaults, to IncomingCall.show, and stop dismisses the screen.
 * endSession dismisses it, clears the pending decision and asks MainActivity to end the call
 * session. peek returns the pending event and chatId, and setupStatus and openSetup report or open
 * permission settings through PermissionSetup. setProfile stores the name and avatar file that
 * IncomingCallActivity reads for video calls.
 */
package com.rentebex.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;

// JS-мост к экрану входящего звонка.
//   ring(): показать экран входящего звонка.
//   stop(): убрать его.
//   peek(): прочитать отложенное действие и chatId.
//   endSession(): убрать звонок, сбросить pending и завершить сессию через MainActivity.
@CapacitorPlugin(name = "IncomingCall")
public class IncomingCallPlugin extends Plugin {

  @PluginMethod
  public void ring(PluginCall call) {
    String title = call.getString("title", "Входящий звонок");
    String body = call.getString("body", "");
    String chatId = call.getString("chatId", "");
    String callType = call.getString("callType", "audio");
    IncomingCall.show(getContext(), title, body, chatId, callType);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    IncomingCall.dismiss(getContext());
    call.resolve();
  }

  @PluginMethod
  public void endSession(PluginCall call) {
    IncomingCall.dismiss(getContext());
    IncomingCall.clearPending(getContext());
    Activity a = getActivity();
    // Only a MainActivity host ends the session; any other host only dismisses the screen and
    // clears the pending decision.
    if (a instanceof MainActivity) ((MainActivity) a).endCallSession();
    call.resolve();
  }

  @PluginMethod
  public void peek(PluginCall call) {
    JSObject out = new JSObject();
    // Index 0 holds the event and index 1 the chatId; when nothing is pending both come back as
    // empty strings.
    String[] p = IncomingCall.readPending(getContext());
    out.put("event", p == null ? "" : p[0]);
    out.put("chatId", p == null ? "" : p[1]);
    call.resolve(out);
  }

  @PluginMethod
  public void setupStatus(PluginCall call) {
    Context c = getContext();
    JSObject out = new JSObject();
    out.put("camera", PermissionSetup.granted(c, Manifest.permission.CAMERA));
    out.put("mic", PermissionSetup.granted(c, Manifest.permission.RECORD_AUDIO));
    out.put("notifications", PermissionSetup.notificationsOn(c));
    out.put("fullscreen", PermissionSetup.fullScreenOn(c));
    out.put("overlay", PermissionSetup.overlayOn(c));
    out.put("battery", PermissionSetup.batteryOn(c));
    call.resolve(out);
  }

  @PluginMethod
  public void openSetup(PluginCall call) {
    Activity a = getActivity();
    if (a != null) {
      // Without "which" the "app" settings target is used; with no activity the call still
      // resolves and nothing opens.
      String which = call.getString("which", "app");
      a.runOnUiThread(() -> PermissionSetup.open(a, which));
    }
    call.resolve();
  }

  // Сохраняем своё имя и аватар (base64) для экрана звонка; пустой аватар — удаляем файл.
  @PluginMethod
  public void setProfile(PluginCall call) {
    Context ctx = getContext().getApplicationContext();
    android.content.SharedPreferences p =
        ctx.getSharedPreferences("rp_call", Context.MODE_PRIVATE);
    // The name is saved even when the avatar is empty; an empty name leaves the title's initial on
    // the call screen.
    p.edit().putString("me_name", call.getString("name", "")).apply();
    java.io.File f = new java.io.File(ctx.getFilesDir(), "me_avatar.img");
    String b64 = call.getString("avatar", "");
    if (b64 == null || b64.isEmpty()) {
      if (f.exists()) f.delete();
      call.resolve();
      return;
    }
    // Отрезаем префикс data-URL до запятой.
    int comma = b64.indexOf(',');
    // For example "data:image/png;base64,AAAA" becomes "AAAA", while plain base64 with no comma is
    // kept as it is.
    if (comma >= 0) b64 = b64.substring(comma + 1);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // decode в try: битый data-URL не рушит вызов целиком.
      out.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
    } catch (Exception ignored) {}
    call.resolve();
  }
}
