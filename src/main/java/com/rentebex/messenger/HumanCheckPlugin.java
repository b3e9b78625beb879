/*
 * Records accelerometer readings for a session tied to a caller-supplied challenge, then returns
 * them signed by a hardware keystore key whose attestation certificate embeds that challenge. The
 * start method checks the challenge and sensor, then a worker thread creates the key and posts
 * startSensing to the main looper. On that looper, onSensorChanged keeps the latest reading and
 * the tick runnable samples it every 20 ms. The finish method stops sampling, serializes the
 * samples under the plugin's monitor, and signs on another thread. The session state (challenge,
 * samples, ticks, flags) lives in fields shared by these steps, so start must precede finish.
 */
package com.rentebex.messenger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "HumanCheck")
public class HumanCheckPlugin extends Plugin implements SensorEventListener {

    /**
     * The one keystore entry for a session: makeKey replaces it, while signAndResolve and cancel
     * delete it.
     */
    private static final String ALIAS = "rp_human_check";
    private static final int TICK_MS = 20;
    /**
     * Counts recorded samples, not timer runs: ticks grows only when a reading exists, so the cap
     * is 1500 samples and can take longer than 1500 × 20 ms if readings are late.
     */
    private static final int MAX_TICKS = 1500; // safety stop (~30s)

    /**
     * Sensor callbacks and ticks both run on this main-looper handler, so acc and haveAcc are
     * written and read on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SensorManager sensors;

    private String challenge;
    /**
     * Only the latest reading is kept; each tick copies it, so readings between ticks are dropped
     * and a slow sensor yields repeated values.
     */
    private final float[] acc = new float[3];
    private boolean haveAcc = false;
    private boolean running = false;
    private int ticks = 0;
    /**
     * One [x, y, z] array per recorded tick, replaced by startSensing for each session.
     */
    private JSONArray samples = new JSONArray();

    /**
     * Runs on the worker thread that start creates.
     */
    public static void attestAndPost(final HumanCheckPlugin plugin, final byte[] challenge, final PluginCall call, final String challengeB64, final SensorManager sm, final Sensor accel) {
        plugin.runAttestation(challenge, call, challengeB64, sm, accel);
    }

    public static void signPayload(final PluginCall call, final String payload) {
        signAndResolve(payload, call);
    }

    public static void beginRecording(final HumanCheckPlugin plugin, final String challengeB64, final SensorManager sm, final Sensor accel, final PluginCall call) {
        plugin.startSensing(challengeB64, sm, accel, call);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) {
                return;
            }
            if (haveAcc) {
                final double x = round(acc[0]);
                final double y = round(acc[1]);
                final double z = round(acc[2]);
                try {
                    final JSONArray sample = new JSONArray();
                    sample.put(x);
                    sample.put(y);
                    sample.put(z);
                    // Locked against finish, which serializes samples on the plugin thread.
                    synchronized (HumanCheckPlugin.this) {
                        samples.put(sample);
                    }
                } catch (Exception ignored) {
                    // JSONArray rejects NaN or infinite doubles; this path returns without
                    // reposting, so no further ticks run.
                    return;
                }
                final JSObject ev = new JSObject();
                ev.put("i", ticks);
                ev.put("ax", x);
                ev.put("ay", y);
                ev.put("az", z);
                // The index is sent before the increment, so the first event has i = 0.
                notifyListeners("tick", ev);
                ticks++;
            }
            if (ticks >= MAX_TICKS) {
                stop();
                return;
            }
            // Each tick reposts itself, so the real spacing is 20 ms plus the run time.
            main.postDelayed(this, TICK_MS);
        }
    };

    private static void signAndResolve(final String payload, final PluginCall call) {
        try {
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            final PrivateKey priv = (PrivateKey) ks.getKey(ALIAS, null);
            if (priv == null) {
                throw new IllegalStateException("no key");
            }
            final Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(priv);
            sig.update(payload.getBytes(StandardCharsets.UTF_8));
            final byte[] signature = sig.sign();

            final Certificate[] certs = ks.getCertificateChain(ALIAS);
            // At least two certificates are required, so a chain with only the leaf is rejected as
            // missing.
            if (certs == null || certs.length < 2) {
                throw new IllegalStateException("no certificate chain");
            }
            final JSArray chain = new JSArray();
            for (final Certificate cert : certs) {
                chain.put(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
            // The key is deleted after one signature, so a second finish without a new start fails
            // with "no key".
            ks.deleteEntry(ALIAS);

            final JSObject out = new JSObject();
            out.put("payload", payload);
            out.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
            out.put("chain", chain);
            call.resolve(out);
        } catch (Exception e) {
            // Errors before the delete leave the key in the keystore until cancel or the next
            // makeKey.
            call.reject("signing: " + e.getMessage(), "SIGN_FAILED");
        }
    }

    /**
     * State is reset before the listener is registered so samples from an earlier session never
     * mix in; the start call resolves at once while recording continues.
     */
    private void startSensing(final String challengeB64, final SensorManager sm, final Sensor accel, final PluginCall call) {
        this.challenge = challengeB64;
        this.samples = new JSONArray();
        this.ticks = 0;
        this.haveAcc = false;
        this.running = true;
        this.sensors = sm;
        sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME, main);
        // Ticks before the first sensor event record nothing and just repost.
        main.postDelayed(tick, TICK_MS);
        call.resolve();
    }

    private void runAttestation(final byte[] challenge, final PluginCall call, final String challengeB64, final SensorManager sm, final Sensor accel) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A failure here rejects the call and no recording begins.
                makeKey(challenge); // surfaces attestation availability
            }
        } catch (Exception e) {
            call.reject("no attested key: " + e.getMessage(), "NO_ATTESTATION");
            return;
        }
        // Sensing is started on the main looper because the tick and sensor fields are used there.
        main.post(() -> beginRecording(this, challengeB64, sm, accel, call));
    }

    /**
     * Any earlier key under the alias is removed first, so an abandoned session's key is replaced;
     * the new P-256 key signs with SHA-256 and carries the challenge bytes in its attestation
     * certificate.
     */
    private static void makeKey(final byte[] challenge) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            ks.deleteEntry(ALIAS);
        }
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .build());
        kpg.generateKeyPair();
    }

    private static double round(final float v) {
        // Keeps three decimals: 9.80665 becomes 9806.65, rounds to 9807, and gives 9.807.
        return Math.round(v * 1000.0) / 1000.0;
    }

    /**
     * A repeat call only resets the flag, because sensors is null after the first.
     */
    private void stop() {
        running = false;
        main.removeCallbacks(tick);
        if (sensors != null) {
            try {
                sensors.unregisterListener(this);
            } catch (Exception ignored) {}
            sensors = null;
        }
    }

    @PluginMethod
    public void available(final PluginCall call) {
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Checks API level and sensor only; whether key attestation works is found out only when
        // start runs.
        final boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        final JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void start(final PluginCall call) {
        final String challengeB64 = call.getString("challenge");
        if (challengeB64 == null || challengeB64.isEmpty()) {
            call.reject("no challenge");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            call.reject("Android 7 or newer is needed", "UNSUPPORTED");
            return;
        }
        final SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        final Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) {
            call.reject("no accelerometer", "NO_SENSOR");
            return;
        }
        final byte[] challenge;
        try {
            // The challenge must be base64url without padding; malformed input throws
            // IllegalArgumentException.
            challenge = Base64.decode(challengeB64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            call.reject("bad challenge");
            return;
        }
        // Ends any earlier session's ticks and listener before a new key is made.
        stop();
        // Key generation runs off the plugin thread; the call is settled later from that thread or
        // from the main looper.
        new Thread(() -> attestAndPost(this, challenge, call, challengeB64, sm, accel)).start();
    }

    @PluginMethod
    public void finish(final PluginCall call) {
        // Stopping first ends the ticks; a tick already running appends under the same lock as the
        // serialization below.
        stop();
        final String payload;
        try {
            final JSONObject payloadObj = new JSONObject();
            payloadObj.put("v", 1);
            // The challenge is kept as the original base64url string, while the attestation holds
            // its decoded bytes.
            payloadObj.put("challenge", challenge);
            // Shares the monitor with the tick's append, so the array is not changed while
            // toString walks it.
            synchronized (this) {
                payloadObj.put("samples", samples);
                payload = payloadObj.toString();
            }
        } catch (Exception e) {
            call.reject("recording: " + e.getMessage(), "SIGN_FAILED");
            return;
        }
        // Keystore signing also runs on its own thread.
        new Thread(() -> signPayload(call, payload)).start();
    }

    @PluginMethod
    public void cancel(final PluginCall call) {
        // Keystore errors are ignored, so cancel always resolves.
        stop();
        try {
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        stop();
        super.handleOnDestroy();
    }

    @Override public void onSensorChanged(final SensorEvent event) {
        // Other sensor types are ignored; only the accelerometer is registered.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        acc[0] = event.values[0];
        acc[1] = event.values[1];
        acc[2] = event.values[2];
        // Set once per session and reset in startSensing.
        haveAcc = true;
    }

    @Override public void onAccuracyChanged(final Sensor sensor, final int accuracy) {}
}
