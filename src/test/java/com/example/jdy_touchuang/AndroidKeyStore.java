package com.example.jdy_touchuang;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric does not have. Its AES key
 * generator makes an ordinary random 256-bit key and keeps the last one in {@link #key}, so a
 * test can decrypt what the app encrypted; a device's keystore never lets the key out.
 */
public class AndroidKeyStore extends Provider {
	static SecretKey key;

	private AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "test stand-in for Android's keystore");
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Registers this class's provider in place of any earlier one. */
	static void install() {
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStore());
	}

	public static class Generator extends KeyGeneratorSpi {
		@Override
		protected void engineInit(SecureRandom random) {
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			return key = new SecretKeySpec(bytes, "AES");
		}
	}
}
