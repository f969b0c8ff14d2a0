/*
 * Checks what DateSheredpreference stores, reading each value back through its own getters. Each
 * test runs on a fresh Robolectric application, and installKeyStore registers the test
 * AndroidKeyStore provider before it so the key the app generates can be read back from
 * AndroidKeyStore.key. The tests cover flags kept per device under keys prefixed by the device
 * address, the defaults and first-use mark a login sets, the encryption of password and token, and
 * the keys each setter writes.
 */
package com.example.jdy_touchuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateSheredpreferenceTest {
	/**
	 * Robolectric gives each test a new application, so preferences written in one test are not
	 * seen in another.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void installKeyStore() {
		// Runs before each test; install removes any earlier registration first, so the provider
		// found under "AndroidKeyStore" is always this one and its key is the one decrypt uses.
		AndroidKeyStore.install();
	}

	@Test
	public void deviceFlagsAreKeptPerDevice() {
		// initUserInfo gives X1 its defaults, wind1 as 1 and wind2 as 0, while saveUserInfo sets
		// X2's fields from its arguments in order, wind2 as 1 and the qinang timer as the last
		// value, 11.
		DateSheredpreference.initUserInfo(context, "X1");
		DateSheredpreference.saveUserInfo(context, "X2", 0, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		assertEquals(1, DateSheredpreference.getSingleKey(context, "X1flag_wind1"));
		assertEquals(0, DateSheredpreference.getSingleKey(context, "X1flag_wind2"));
		assertEquals(1, DateSheredpreference.getSingleKey(context, "X2flag_wind2"));
		assertEquals(11, DateSheredpreference.getSingleKey(context, "X2flag_timer_value_qinang"));
		// A device never saved reads 0, and the last device address stays empty because neither
		// call above writes it.
		assertEquals(0, DateSheredpreference.getSingleKey(context, "X3flag_wind1"));
		assertEquals("", DateSheredpreference.getSingleKey2(context, "mDeviceAddress"));
	}

	@Test
	public void loginSetsDefaultsAndMarksTheFirstUseOnce() {
		// True on a fresh store; the first login clears it, as the assertFalse below shows.
		assertTrue(DateSheredpreference.checkIfFrist(context));
		DateSheredpreference.saveUserInfo_time(context, 1, 2, 3);
		DateSheredpreference.saveUserInfo(context, "user", "pw", "tok");
		Map<String, ?> all = DateSheredpreference.getUserInfo(context);
		assertEquals("user", all.get("userName"));
		// The login fills defaults: 30 for both myset_second and wranTime, "no" for audio_flag,
		// and no audio_path key at all.
		assertEquals(30, all.get("myset_second"));
		assertEquals(30, all.get("wranTime"));
		assertEquals("no", all.get("audio_flag"));
		assertFalse(all.containsKey("audio_path"));
		assertFalse(DateSheredpreference.checkIfFrist(context));

		// The second login keeps the audio_flag just saved but sets ifRemin back to "yes" over the
		// "no" saved before it.
		DateSheredpreference.saveAudio_openClose(context, "yes");
		DateSheredpreference.saveIfRemin(context, "no");
		DateSheredpreference.saveUserInfo(context, "user", "pw", "tok");
		assertEquals("yes", DateSheredpreference.getSingleKey2(context, "audio_flag"));
		assertEquals("yes", DateSheredpreference.getSingleKey2(context, "ifRemin"));
	}

	@Test
	public void loginStoresPasswordAndTokenOnlyEncrypted() throws Exception {
		DateSheredpreference.saveUserInfo(context, "user", "pw", "tok");
		String password = DateSheredpreference.getSingleKey2(context, "password");
		// The stored string must differ from the plain password and still decrypt back to it with
		// the generated key.
		assertNotEquals("pw", password);
		assertEquals("pw", decrypt(password));
		assertEquals("tok", decrypt(DateSheredpreference.getSingleKey2(context, "token")));
	}

	/** A stored "IV:ciphertext", decrypted with the key that the keystore stand-in made. */
	private static String decrypt(String sealed) throws Exception {
		// Part 0 is the Base64 IV and part 1 the Base64 ciphertext with its tag; the 128-bit tag
		// length must be the one used to encrypt.
		String[] parts = sealed.split(":");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, AndroidKeyStore.key,
				new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
		// doFinal verifies the GCM tag and throws on a wrong key or altered text, which fails the
		// test.
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	@Test
	public void settingsAreStoredUnderTheirKeys() {
		// Each setter writes its own key; saveDiolog_info puts its third and fourth values under
		// zw and sqrzh.
		DateSheredpreference.saveSingleKey(context, "flag_exit", 1);
		DateSheredpreference.saveSingleKey2(context, "mDeviceName", "seat");
		DateSheredpreference.saveUserInfo_see_details(context, "d");
		DateSheredpreference.saveUserInfo_exit(context, "e");
		DateSheredpreference.saveUserInfo_langue_config(context, "zh");
		DateSheredpreference.saveDiolog_info(context, "a", "b", "c", "d");
		DateSheredpreference.saveUserInfo_second(context, 45);
		DateSheredpreference.saveAudionam(context, "/p", "on");
		DateSheredpreference.saveUserInfo_Play(context, 2);
		assertEquals(1, DateSheredpreference.getSingleKey(context, "flag_exit"));
		Map<String, ?> all = DateSheredpreference.getAll(context);
		assertEquals("seat", all.get("mDeviceName"));
		assertEquals("d", all.get("see_details"));
		assertEquals("e", all.get("myset_exit"));
		assertEquals("zh", all.get("langue_config"));
		assertEquals("c", all.get("zw"));
		assertEquals("d", all.get("sqrzh"));
		// saveUserInfo_second writes wranTime, the same key the login test shows defaulting to 30.
		assertEquals(45, all.get("wranTime"));
		assertEquals("/p", all.get("audio_path"));
		assertEquals(2, all.get("refrsh_play"));
		// getTime and getDiolog_blueredSelect both return the same full map as getAll.
		assertEquals(all, DateSheredpreference.getTime(context));
		assertEquals(all, DateSheredpreference.getDiolog_blueredSelect(context));
	}
}
