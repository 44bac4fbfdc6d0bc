/*
 * A JCA provider named AndroidKeyStore that serves a KeyStore and an AES KeyGenerator, both backed
 * by one static map. Generator takes the alias from the KeyGenParameterSpec given to init, turns
 * 32 random bytes into an AES key and stores it under that alias. Store reads, lists, adds and
 * removes entries in the same map. install empties the map and adds the provider only when no
 * provider of that name is registered yet.
 */
package com.evsario.photo.activity;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's "AndroidKeyStore" (which Robolectric lacks) for the fingerprint tests: an in-memory
 * store of the AES keys its KeyGenerator makes under the spec's alias.
 */
public final class FakeAndroidKeyStore extends Provider
{
	/**
	 * Shared by every Generator and Store instance; a key made through the generator is found
	 * through the store because both read this map by alias.
	 */
	static final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();

	public FakeAndroidKeyStore()
	{
		super("AndroidKeyStore", 1.0, "test key store");
		// Maps the JCA service names to the classes that KeyStore.getInstance and
		// KeyGenerator.getInstance create for this provider.
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static void install()
	{
		keys.clear();
		// The map is cleared on every call, even when the provider is already registered from an
		// earlier test, so that test's keys are gone.
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new FakeAndroidKeyStore());
	}

	public static final class Generator extends KeyGeneratorSpi
	{
		String alias;

		@Override protected void engineInit(SecureRandom random) {}
		@Override protected void engineInit(int keysize, SecureRandom random) {}
		@Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		{
			// Any spec other than KeyGenParameterSpec fails the cast; the keystore alias names the
			// key that engineGenerateKey will store.
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}
		@Override protected SecretKey engineGenerateKey()
		{
			// 32 bytes make a 256-bit AES key; a new key for the same alias replaces the earlier
			// one in the map.
			byte[] b = new byte[32];
			new SecureRandom().nextBytes(b);
			SecretKey key = new SecretKeySpec(b, "AES");
			keys.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi
	{
		/**
		 * The password is ignored; an alias with no generated or set key gives null.
		 */
		@Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
		/**
		 * The entries are bare secret keys, so every certificate and date query returns null, or
		 * false for the certificate-entry check.
		 */
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
		@Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
		@Override public int engineSize() { return keys.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		/**
		 * Load and store do nothing, so the store's contents live only in the map.
		 */
		@Override public void engineStore(OutputStream stream, char[] password) {}
		@Override public void engineLoad(InputStream stream, char[] password) {}
	}
}
