/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" with two services, a KeyStore and an
 * AES KeyGenerator, both backed by the one static KEYS map. A KeyGenerator for AES initialised
 * with a KeyGenParameterSpec makes random key bytes and files the key under the spec's alias.
 * Later KeyStore lookups, alias checks and deletes read that same map. Because the map is static,
 * keys live as long as the class stays loaded, not as long as one KeyStore instance. install must
 * run before the first getInstance call that names this provider.
 */
package com.velnenor.lifelog.login;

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

/**
 * Test support, not a test: the device's "AndroidKeyStore" JCA provider, which the JVM under
 * Robolectric lacks, kept in memory: AES keys generated for a KeyGenParameterSpec are stored under
 * its alias, and the key store hands them out and deletes them. AuthenticationStore keeps the
 * refresh token encrypted with such a key.
 */
public final class FakeAndroidKeyStore extends Provider {

    /**
     * Shared by Store and AesGenerator. A ConcurrentHashMap makes keys written on a background
     * thread visible on the main thread; it rejects null aliases and null keys.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        // Registering under exactly this name lets KeyStore and KeyGenerator lookups that ask for
        // the "AndroidKeyStore" provider resolve here.
        super("AndroidKeyStore", 1.0, "In-memory stand-in of the Android key store, for tests");
        // Each entry maps a service type.algorithm to an SPI class name that the framework
        // instantiates reflectively, so both nested classes must stay public with a no-argument
        // constructor.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider once per JVM. */
    public static synchronized void install() {
        // Skips when a provider of this name is already installed, so every test's setup can call
        // it; synchronized keeps two callers from both passing the check.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new FakeAndroidKeyStore());
        }
    }

    /**
     * Key store view over KEYS: only secret key entries exist, passwords are ignored, there are no
     * certificates, and load and store have nothing to read or write.
     */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Gives null for an unknown alias, which is how KeyStore.getKey reports a missing
            // entry.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Writes into the same map the generator uses, replacing any entry with this alias;
            // the chain and password are dropped.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Removing an alias that isn't there does nothing.
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // ConcurrentHashMap's key view is weakly consistent, so keys added or removed while a
            // caller enumerates don't throw.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a key entry, so this always agrees with engineContainsAlias.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * KeyStore.load must be called before the store is used; here it only has to return
         * without error.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * AES generator. When initialised with a KeyGenParameterSpec it also stores each key under the
     * spec's alias; when initialised by size alone it only returns keys.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private final SecureRandom mRandom = new SecureRandom();
        private String mAlias;
        /**
         * Key length in bits; the default of 256 gives a 32-byte key.
         */
        private int mBits = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type fails here with a ClassCastException.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            mAlias = spec.getKeystoreAlias();
            // A spec with no size set reports -1, so the earlier size (256 by default) is kept.
            if (spec.getKeySize() > 0) {
                mBits = spec.getKeySize();
            }
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            // Leaves mAlias as it is, so a generator first initialised with a spec still files its
            // keys under that alias.
            mBits = keysize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Converts bits to bytes: 128 gives 16 and 256 gives 32. A size that isn't a multiple
            // of 8 is rounded down.
            byte[] bytes = new byte[mBits / 8];
            mRandom.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Only a spec sets an alias. A later key for the same alias replaces the earlier one.
            if (mAlias != null) {
                KEYS.put(mAlias, key);
            }
            return key;
        }
    }
}
