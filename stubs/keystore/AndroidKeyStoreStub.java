// STAND-IN for the device's AndroidKeyStore, which Robolectric lacks (see the class comment); not the app's code.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN for the device's AndroidKeyStore, which Robolectric does not have. A JCA provider named
 * "AndroidKeyStore" with only what HumanCheckPlugin calls: KeyPairGenerator "EC" initialised with a
 * KeyGenParameterSpec, and KeyStore load / containsAlias / getKey / getCertificateChain /
 * deleteEntry. Keys are real secp256r1 keys kept in memory; the chain has two certificates: the
 * key's own, carrying the attestation challenge in the key-description extension, signed by its
 * issuer, a self-signed root made with the first key. The start and the tests install it, as the
 * device would hold it.
 */
public final class AndroidKeyStoreStub extends Provider {

    /** The key-attestation extension of an Android key certificate. */
    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    /**
     * Entries exist only in this static map for the life of the JVM and are shared by every test
     * in it, unlike the device store, whose keys outlive the process.
     */
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
    }

    private AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Makes the key of an alias and its certificate chain. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(spec.getAlgorithmParameterSpec());
                synchronized (AndroidKeyStoreStub.class) {
                    if (root == null) root = ec.generateKeyPair();
                }
                KeyPair key = ec.generateKeyPair();
                X500Name issuer = new X500Name("CN=Android Keystore Stand-in Root");
                X509Certificate rootCert = certificate(issuer, root.getPublic(), issuer, null);
                ASN1Encodable description = new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4), new ASN1Enumerated(0),
                    new DEROctetString(spec.getAttestationChallenge()), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()});
                X509Certificate keyCert = certificate(new X500Name("CN=Android Keystore Key"), key.getPublic(),
                    issuer, description);
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {key.getPrivate(), new Certificate[] {keyCert, rootCert}});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer,
                ASN1Encodable attestation) throws Exception {
            Date from = new Date();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(System.nanoTime()), from, new Date(from.getTime() + 86_400_000L), subject, key);
            if (attestation != null) b.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
            return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(root.getPrivate())));
        }
    }

    /** The aliases and their keys; nothing is written anywhere. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

        /**
         * This returns an ordinary software EC private key whose getEncoded gives its bytes,
         * unlike the device's AndroidKeyStore, whose private keys cannot be exported and return
         * null from getEncoded.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : (PrivateKey) e[0];
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : ((Certificate[]) e[1]).clone();
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        /**
         * These throw UnsupportedOperationException in this stub, while the device's
         * AndroidKeyStore answers them: for example getCertificate gives an alias's leaf
         * certificate and aliases lists the stored aliases.
         */
        @Override public Certificate engineGetCertificate(String alias) { throw unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        @Override public Enumeration<String> engineAliases() { throw unsupported(); }
        @Override public int engineSize() { throw unsupported(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("not used by the app");
        }
    }
}
