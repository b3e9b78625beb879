/*
 * Tests the HumanCheck plugin, which records accelerometer readings against a challenge and
 * returns them signed by an attested key from AndroidKeyStoreStub. A Page calls start, the sensor
 * shadow feeds readings and pass lets time go by. finish returns a payload, a signature and a
 * certificate chain, which the test checks with the JDK and BouncyCastle. The other tests cover
 * cancel and the checks that start makes on a missing sensor or a bad challenge.
 */
package com.rentebex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import keystore.AndroidKeyStoreStub;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HumanCheckTest {

    /**
     * The challenge is sent URL-safe, unpadded and unwrapped. The recording must echo that same
     * text, and the attestation must carry the raw bytes.
     */
    private static final byte[] CHALLENGE = "challenge-7".getBytes(StandardCharsets.UTF_8);
    private static final String START = "{\"challenge\":\""
            + Base64.encodeToString(CHALLENGE, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "\"}";

    private Page page;
    private Sensor accelerometer;
    private SensorManager sensors;

    @Before
    public void open() throws Exception {
        Page.freshProcess();
        page = new Page();
        sensors = page.activity.getSystemService(SensorManager.class);
        // The accelerometer is created here but added to the sensor manager only in the tests that
        // need one.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Chain entries are standard Base64 DER certificates, decoded and parsed as X.509.
     */
    private static X509Certificate certificate(JSONArray chain, int i) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(i), Base64.DEFAULT)));
    }

    @Test
    public void signedRecordingOfAccelerometerTicks() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        assertTrue(page.call("HumanCheck", "available", "{}").getJSONObject("data").getBoolean("ok"));
        String ticks = page.listen("HumanCheck", "tick");
        assertTrue(page.call("HumanCheck", "start", START).getBoolean("success"));

        // No tick is sent before the first reading arrives.
        page.pass(20);
        assertTrue(page.messages(ticks).isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0.12345f, -1f, 9.80665f}).build());
        // One reading followed by two periods gives two samples. The latest tick has i equal to 1,
        // and az is 9.80665 rounded to three places, 9.807.
        page.pass(20);
        page.pass(20);
        JSONObject tick = page.reply(ticks).getJSONObject("data");
        assertEquals(1, tick.getInt("i"));
        assertEquals(9.807, tick.getDouble("az"), 1e-9);

        // finish returns the recording as a JSON string in payload. The samples use the same
        // rounding: 0.12345 becomes 0.123.
        JSONObject signed = page.call("HumanCheck", "finish", "{}").getJSONObject("data");
        String payload = signed.getString("payload");
        JSONObject recording = new JSONObject(payload);
        assertEquals(new JSONObject(START).getString("challenge"), recording.getString("challenge"));
        assertEquals(2, recording.getJSONArray("samples").length());
        assertEquals(0.123, recording.getJSONArray("samples").getJSONArray(0).getDouble(0), 1e-9);

        JSONArray chain = signed.getJSONArray("chain");
        // The first certificate holds the signing key and is verified against the public key of
        // the second.
        assertEquals(2, chain.length());
        X509Certificate key = certificate(chain, 0);
        key.verify(certificate(chain, 1).getPublicKey());
        // The signature is ECDSA with SHA-256 over the UTF-8 bytes of payload, exactly as
        // returned.
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key.getPublicKey());
        check.update(payload.getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.decode(signed.getString("signature"), Base64.DEFAULT)));
        // The attestation extension wraps a KeyDescription sequence. Its field at index 4 is the
        // attestation challenge, which must equal the raw challenge bytes.
        ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
                key.getExtensionValue(AndroidKeyStoreStub.ATTESTATION_OID)).getOctets());
        assertArrayEquals(CHALLENGE, ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());

        // The key serves only one finish, so a second finish fails with SIGN_FAILED.
        JSONObject again = page.call("HumanCheck", "finish", "{}");
        assertEquals("SIGN_FAILED", again.getJSONObject("error").getString("code"));
    }

    @Test
    public void cancelDropsTheKey() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        page.call("HumanCheck", "start", START);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // cancel removes the sensor listener and drops the key, so a later finish reports that
        // there is no key.
        page.call("HumanCheck", "cancel", "{}");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        JSONObject reply = page.call("HumanCheck", "finish", "{}");
        assertEquals("signing: no key", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void startNeedsAChallengeAndAnAccelerometer() throws Exception {
        // Without an accelerometer, available reports false and start refuses with NO_SENSOR.
        assertFalse(page.call("HumanCheck", "available", "{}").getJSONObject("data").getBoolean("ok"));
        assertEquals("NO_SENSOR", page.call("HumanCheck", "start", START).getJSONObject("error").getString("code"));
        // The sensor is added first so the next errors come from the challenge alone. A missing or
        // empty challenge gives "no challenge", and a single character that does not decode gives
        // "bad challenge".
        shadowOf(sensors).addSensor(accelerometer);
        assertEquals("no challenge", page.call("HumanCheck", "start", "{}").getJSONObject("error").getString("message"));
        assertEquals("no challenge",
                page.call("HumanCheck", "start", "{\"challenge\":\"\"}").getJSONObject("error").getString("message"));
        assertEquals("bad challenge",
                page.call("HumanCheck", "start", "{\"challenge\":\"A\"}").getJSONObject("error").getString("message"));
    }
}
