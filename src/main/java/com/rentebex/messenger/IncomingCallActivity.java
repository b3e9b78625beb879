/*
 * Shows a full-screen incoming-call screen over the lock screen, filling it from the intent extras
 * for call type, title and chat id. For video calls it shows a mirrored front-camera preview, and
 * falls back to the audio layout when permission, the camera or the session fails. Answer, decline
 * and back all go through handoff, which is guarded by handedOff so only the first one acts: it
 * releases the camera, records the decision with IncomingCall.setPending, stops the ring and
 * launches MainActivity with the decision in its extras. Camera open, capture and close run on a
 * dedicated HandlerThread, and the camera fields are shared with the UI thread; releaseCamera
 * moves them into locals before closing them. A static weak reference lets finishLive close the
 * screen from outside, and a 45-second timer finishes it if the call is never answered or
 * declined.
 */
package com.rentebex.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;

// Свой экран «входящего звонка» поверх всего.
public class IncomingCallActivity extends Activity {

  /**
   * Set from rp_chat_id in onCreate and onNewIntent before any handoff, so both the pending
   * decision and the launch extras carry it.
   */
  private String chatId = "";
  private String callType = "audio";
  /**
   * True only when the call type equals "video", ignoring case; it selects the camera preview and
   * the 180 ms delay in handoff.
   */
  private boolean video;
  private TextureView preview;
  private View center;
  /**
   * Volatile because onOpened writes it on the camera thread while releaseCamera reads it on the
   * UI thread.
   */
  private volatile CameraDevice camera;
  private CameraCaptureSession session;
  private HandlerThread cameraThread;
  private Handler cameraHandler;
  /**
   * Set by handoff or onDestroy and never cleared; volatile because camera callbacks check it on
   * the camera thread.
   */
  private volatile boolean handedOff;
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Used for video calls: the center shows the user's own initial from the saved "me_name", and
   * also a circular avatar when me_avatar.img exists and decodes. A missing or unreadable file
   * leaves only the letter, and any exception is swallowed.
   */
  private void showMyAvatar(TextView center) {
    android.content.SharedPreferences p = getSharedPreferences("rp_call", MODE_PRIVATE);
    String name = p.getString("me_name", "");
    if (name != null && !name.isEmpty()) center.setText(letter(name));
    View hint = findViewById(R.id.call_center_hint);
    if (hint != null) hint.setVisibility(View.VISIBLE);
    java.io.File f = new java.io.File(getFilesDir(), "me_avatar.img");
    if (!f.exists()) return;
    try {
      android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath());
      if (bmp == null) return;
      androidx.core.graphics.drawable.RoundedBitmapDrawable rd =
          androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bmp);
      rd.setCircular(true);
      android.widget.ImageView iv = findViewById(R.id.call_avatar_img);
      iv.setImageDrawable(rd);
      iv.setVisibility(View.VISIBLE);
    } catch (Exception ignored) {}
  }

  /**
   * Called from both onCreate and onNewIntent, so a second incoming intent rewrites the same views
   * and listeners and starts the camera or audio UI again.
   */
  private void bind(Intent intent) {
    callType = extra(intent, "rp_call_type");
    // A missing or empty type becomes "audio"; for example "VIDEO" gives video true, and "" gives
    // audio.
    if (callType.isEmpty()) callType = "audio";
    video = "video".equalsIgnoreCase(callType);
    String title = extra(intent, "rp_title");
    if (title.isEmpty()) title = "Входящий звонок";
    TextView name = findViewById(R.id.call_name);
    TextView status = findViewById(R.id.call_status);
    TextView avatar = findViewById(R.id.call_avatar);
    TextView answerLabel = findViewById(R.id.btn_answer_label);
    ImageButton answer = findViewById(R.id.btn_answer);
    preview = findViewById(R.id.call_preview);
    center = findViewById(R.id.call_center);
    name.setText(title);
    status.setText(video ? "Входящий видеозвонок" : "Входящий звонок");
    avatar.setText(letter(title));
    if (video) showMyAvatar(avatar);
    // Текст и иконка под тип звонка сразу (не ждём превью камеры).
    answerLabel.setText("Ответить");
    answer.setImageResource(video ? R.drawable.ic_call_video : R.drawable.ic_call_answer);

    findViewById(R.id.btn_decline).setOnClickListener(this::onDeclineClick);
    answer.setOnClickListener(this::onAnswerClick);

    if (video) startCamera();
    else showAudioUi();
  }

  /**
   * A null intent or a missing key both give "", so callers test isEmpty rather than null.
   */
  private static String extra(Intent intent, String key) {
    if (intent == null) return "";
    String v = intent.getStringExtra(key);
    return v == null ? "" : v;
  }

  /** Закрывает экран снаружи — в UI-потоке. */
  public static void finishLive() {
    // The reference is null when no screen was created or after onDestroy clears it; finish is
    // posted to the UI thread so this can be called from other threads.
    IncomingCallActivity a = live == null ? null : live.get();
    if (a != null && !a.isFinishing()) {
      a.runOnUiThread(a::finish);
    }
  }

  /**
   * Returns the first front-facing id, otherwise the first id listed, or null when there are no
   * cameras; for example back "0" and front "1" give "1", and only back "0" gives "0".
   */
  private static String frontCamera(CameraManager mgr) throws CameraAccessException {
    String fallback = null;
    for (String id : mgr.getCameraIdList()) {
      CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
      Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
      if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) return id;
      if (fallback == null) fallback = id;
    }
    return fallback;
  }

  private void onDeclineClick(View v) { handoff(false); }

  private void onAnswerClick(View v) { handoff(true); }

  /** Кнопки/back: запускаем основное приложение. */
  private void handoff(boolean accept) {
    // A second tap or back press after the first handoff returns here, so the decision is recorded
    // and the app launched only once.
    if (handedOff) return;
    handedOff = true;
    // The camera is released before the main app is launched and may need it.
    releaseCamera();
    // Решение — в pending вместе с chatId.
    IncomingCall.setPending(this, accept ? "accept" : "decline", chatId);
    IncomingCall.stopRing();
    // Для видео даём камере освободиться (release на своём потоке) до запуска.
    Runnable start = () -> startMainAndFinish(accept);
    // The 180 ms delay applies only to video; audio launches synchronously.
    if (video) main.postDelayed(start, 180);
    else start.run();
  }

  /**
   * The copied extras come first and the decision keys are written afterwards, so accept and
   * decline are always opposite and rp_incoming_call is false. CLEAR_TOP with SINGLE_TOP delivers
   * the intent to an existing MainActivity through onNewIntent.
   */
  private void startMainAndFinish(boolean accept) {
    Intent launch = new Intent(getApplicationContext(), MainActivity.class);
    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        | Intent.FLAG_ACTIVITY_NEW_TASK);
    if (getIntent() != null && getIntent().getExtras() != null) launch.putExtras(getIntent());
    launch.putExtra("rp_accept_call", accept);
    launch.putExtra("rp_decline_call", !accept);
    launch.putExtra("rp_incoming_call", false);
    launch.putExtra("rp_chat_id", chatId);
    launch.putExtra("rp_call_type", callType);
    startActivity(launch);
    IncomingCall.dismiss(getApplicationContext());
    if (!isFinishing()) finish();
  }

  /**
   * Target of the 45-second timer; it does nothing once the call was handed off or the screen is
   * already finishing.
   */
  private void finishIfNotHandedOff() {
    if (!handedOff && !isFinishing()) finish();
  }

  /**
   * Closes the session before the device, then quits the thread with quitSafely so messages
   * already queued, this one included, still run. Close exceptions are ignored, and any argument
   * may be null.
   */
  private static void closeSessionDeviceThread(
      CameraCaptureSession cameraSession, CameraDevice cameraDevice, HandlerThread cameraThread) {
    if (cameraSession != null) {
      try { cameraSession.close(); } catch (Exception e) {}
    }
    if (cameraDevice != null) {
      try { cameraDevice.close(); } catch (Exception e) {}
    }
    if (cameraThread != null) cameraThread.quitSafely();
  }

  private void showAudioIfNotHandedOff() {
    if (!handedOff) showAudioUi();
  }

  /**
   * Returns the first letter or digit in upper case, so "  anna" gives "A", and "!!!" or "" gives
   * "R".
   */
  private static String letter(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c)) return String.valueOf(Character.toUpperCase(c));
    }
    return "R";
  }

  /**
   * Without the CAMERA permission only the audio layout is shown. The camera opens either when the
   * surface becomes available or at once if it already is.
   */
  private void startCamera() {
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      showAudioUi();
      return;
    }
    preview.setVisibility(View.VISIBLE);
    // Зеркалим превью фронтальной камеры.
    preview.setScaleX(-1f);
    // Kept transparent so the empty texture stays hidden until the first frame arrives.
    preview.setAlpha(0f);
    preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      // Belongs to each listener, and bind creates a new one, so a rebind fades in again.
      private boolean first = true;
      @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        openCamera(st);
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
      }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // After a handoff no fade runs, because the screen is being left.
        if (first && !handedOff) {
          first = false;
          preview.animate().alpha(1f).setDuration(200).start();
          if (center != null) {
            center.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> center.setVisibility(View.GONE)).start();
          }
        }
      }
    });
    if (preview.isAvailable()) openCamera(preview.getSurfaceTexture());
  }

  /**
   * Returns at once after a handoff. A missing camera service, no camera id, or a security or
   * access error falls back to the audio layout.
   */
  private void openCamera(SurfaceTexture st) {
    if (handedOff) return; // уже ушли на звонок — камеру не трогаем
    CameraManager mgr = (CameraManager) getSystemService(CAMERA_SERVICE);
    if (mgr == null) {
      showAudioUi();
      return;
    }
    try {
      String id = frontCamera(mgr);
      if (id == null) {
        showAudioUi();
        return;
      }
      // A camera still open from an earlier bind (a second video intent) is released first.
      releaseCamera();
      cameraThread = new HandlerThread("rp-call-cam");
      cameraThread.start();
      cameraHandler = new Handler(cameraThread.getLooper());
      // Asks the texture for 1280x720 buffers before it is wrapped in the Surface the camera draws
      // into.
      st.setDefaultBufferSize(1280, 720);
      Surface surface = new Surface(st);
      mgr.openCamera(id, new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
          // Runs on cameraThread, not the UI thread. Handed off while the camera was opening, the
          // release found no device, so this late one is released here.
          camera = device;
          if (handedOff) { releaseCamera(); return; }
          startSession(device, surface);
        }
        // A disconnect only releases the camera, while onError also posts the audio fallback to
        // the main thread, since callbacks run on the camera thread.
        @Override public void onDisconnected(CameraDevice device) {
          releaseCamera();
        }
        @Override public void onError(CameraDevice device, int error) {
          releaseCamera();
          main.post(IncomingCallActivity.this::showAudioIfNotHandedOff);
        }
      }, cameraHandler);
    } catch (SecurityException | CameraAccessException e) {
      showAudioUi();
    }
  }

  /**
   * Builds a preview request with continuous autofocus aimed at the single surface; onConfigured
   * starts it repeating, and a failure posts the audio fallback.
   */
  private void startSession(CameraDevice device, Surface surface) {
    try {
      CaptureRequest.Builder req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      req.addTarget(surface);
      req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
        @Override public void onConfigured(CameraCaptureSession cameraSession) {
          // Stored from the camera thread so a later releaseCamera can close the session.
          session = cameraSession;
          try {
            cameraSession.setRepeatingRequest(req.build(), null, cameraHandler);
          } catch (Exception ignored) {}
        }
        @Override public void onConfigureFailed(CameraCaptureSession cameraSession) {
          main.post(IncomingCallActivity.this::showAudioIfNotHandedOff);
        }
      }, cameraHandler);
    } catch (CameraAccessException e) {
      main.post(this::showAudioIfNotHandedOff);
    }
  }

  /**
   * Each field is copied to a local and nulled before the close, so a second call finds nulls and
   * closes nothing. The close runs on the camera thread's handler, or on a new thread when no
   * handler exists yet.
   */
  private void releaseCamera() {
    CameraCaptureSession s = session;
    CameraDevice d = camera;
    HandlerThread t = cameraThread;
    Handler h = cameraHandler;
    session = null;
    camera = null;
    cameraThread = null;
    cameraHandler = null;
    // Тяжёлое закрытие сессии/девайса — на камерном потоке, не блокируя UI.
    Runnable close = () -> closeSessionDeviceThread(s, d, t);
    if (h != null) h.post(close);
    else new Thread(close, "rp-call-cam-close").start();
  }

  /**
   * Hides the preview and shows the center, and also hides the hint that showMyAvatar may have
   * made visible.
   */
  private void showAudioUi() {
    if (preview != null) preview.setVisibility(View.GONE);
    if (center != null) center.setVisibility(View.VISIBLE);
    View fb = findViewById(R.id.call_center_hint);
    if (fb != null) fb.setVisibility(View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    live = new WeakReference<>(this);
    // API 27 and later use the activity methods; the window flags below cover older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    boolean accept = intent != null && intent.getBooleanExtra("rp_accept_call", false);
    boolean decline = intent != null && intent.getBooleanExtra("rp_decline_call", false);
    // Accept wins when both flags are true; with neither set the event is "incoming".
    String pendingEvt = accept ? "accept" : decline ? "decline" : "incoming";
    chatId = extra(intent, "rp_chat_id");
    IncomingCall.setPending(this, pendingEvt, chatId);
    // An accept or decline from an action intent hands off without any layout; video is still
    // false here, so the launch runs synchronously.
    if (accept || decline) {
      handoff(accept);
      return;
    }
    setContentView(R.layout.activity_incoming_call);
    bind(intent);
    // 45 с · закрываем экран, если входящий так и не разобрали.
    main.postDelayed(this::finishIfNotHandedOff, 45000);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the intent makes startMainAndFinish copy the newest extras rather than the first
    // ones.
    setIntent(intent);
    if (intent == null) return;
    boolean accept = intent.getBooleanExtra("rp_accept_call", false);
    boolean decline = intent.getBooleanExtra("rp_decline_call", false);
    String pendingEvt = accept ? "accept" : decline ? "decline" : "incoming";
    chatId = extra(intent, "rp_chat_id");
    IncomingCall.setPending(this, pendingEvt, chatId);
    if (accept || decline) {
      // Once a handoff has happened, this call returns without doing anything.
      handoff(accept);
    } else {
      bind(intent);
    }
  }

  @Override
  public void onBackPressed() {
    handoff(false);
  }

  @Override
  public void onDestroy() {
    handedOff = true; // гасим возможные пост-таймауты камеры
    releaseCamera();
    // Cleared only if it still points to this instance, so a newer screen's reference survives.
    if (live != null && live.get() == this) live = null;
    super.onDestroy();
  }

  static WeakReference<IncomingCallActivity> live;
}
