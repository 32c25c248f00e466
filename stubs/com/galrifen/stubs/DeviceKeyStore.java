/*
 * STAND-IN for the phone's "AndroidKeyStore" provider, which the system installs on a device and
 * Robolectric does not have. A JCA provider of that name with a KeyStore and an AES KeyGenerator
 * that take KeyGenParameterSpec's alias and key size and keep the keys in memory, so the app's
 * own AES/GCM code runs unchanged. Launch and the tests install it, as the phone's system does.
 */
package com.galrifen.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs a fresh provider, replacing one from an earlier Robolectric sandbox. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) p;
            alias = s.getKeystoreAlias();
            size = s.getKeySize() > 0 ? s.getKeySize() : 256;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec kræves");
        }
        @Override protected void engineInit(int keysize, SecureRandom r) { engineInit(r); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[size / 8];
            new SecureRandom().nextBytes(b);
            // The key is a plain SecretKeySpec, so getEncoded gives its raw bytes and the spec's
            // purposes, block modes and IV rules are not enforced; in the device's
            // AndroidKeyStore, key bytes are not exposed and those limits are enforced.
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }

    public static final class Keys extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * The device's AndroidKeyStore reports when a key was created; this stub always gives
         * null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream out, char[] pw) {
            throw new UnsupportedOperationException();
        }
    }
}
