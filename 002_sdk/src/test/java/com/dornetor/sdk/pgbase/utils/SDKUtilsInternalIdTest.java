package com.dornetor.sdk.pgbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The internal id is kept encrypted, "0" is its plain marker, and each save is the last-login id. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilsInternalIdTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Saving 1234567 writes an encrypted form under both InternalId and LastLoginInternalId, and
	 * both getters decrypt it back to 1234567.
	 */
	@Test
	public void savedIdIsStoredEncryptedAndBecomesLastLoginId() {
		SDKUtils.saveInternalID(context, "1234567");

		String stored = prefs.getString("InternalId", null);
		assertNotNull(stored);
		assertNotEquals("1234567", stored);
		assertNotEquals("1234567", prefs.getString("LastLoginInternalId", null));
		assertEquals("1234567", SDKUtils.getInternalID(context));
		assertEquals("1234567", SDKUtils.getLastLoginInternalID(context));
	}

	/**
	 * Robolectric gives each test a fresh application, so nothing is saved yet and both getters
	 * fall back to "0".
	 */
	@Test
	public void zeroIsThePlainMarker() {
		assertEquals("0", SDKUtils.getInternalID(context));
		assertEquals("0", SDKUtils.getLastLoginInternalID(context));

		SDKUtils.saveInternalID(context, "42");
		// Saving "0" over "42" stores the plain "0" under both keys, not an encrypted form.
		SDKUtils.saveInternalID(context, "0");

		assertEquals("0", prefs.getString("InternalId", null));
		assertEquals("0", prefs.getString("LastLoginInternalId", null));
		assertEquals("0", SDKUtils.getInternalID(context));
		assertEquals("0", SDKUtils.getLastLoginInternalID(context));
	}
}
