/*
 * Checks that ApkSignature turns the app's signers into uppercase SHA-1 hex digests and covers
 * each way it finds them. A single signer yields its certificate history and several signers yield
 * each signer. A removed package yields nothing, and below API 28 the older signatures field is
 * read. The hex helpers are also checked in both directions.
 */
package com.jaldarix.mydrama;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkSignatureTest {
	// SHA-1 of the bytes "a" and "abc"
	private static final String SHA1_A = "86F7E437FAA5A7FCE15D1DDCB9EAEAEA377667B8";
	private static final String SHA1_ABC = "A9993E364706816ABA3E25717850C26C9CD0D89D";
	/**
	 * Signature takes hex here, so these wrap the bytes "a" and "abc" whose digests are above.
	 */
	private static final Signature A = new Signature("61"), ABC = new Signature("616263");

	private Activity activity;
	private PackageInfo info;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		// Edits to this PackageInfo are seen by the package manager, so each test shapes what
		// ApkSignature reads.
		info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.signingInfo = new SigningInfo();
	}

	@Test
	public void oneSignerGivesItsCertificateHistory() {
		shadowOf(info.signingInfo).setSignatures(new Signature[] {ABC});
		// The history is given oldest first, and the digests come back in that order rather than
		// from the one current signer.
		shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[] {A, ABC});
		assertArrayEquals(new String[] {SHA1_A, SHA1_ABC}, ApkSignature.getApkSignature());
	}

	@Test
	public void severalSignersGiveEachContentsSigner() {
		shadowOf(info.signingInfo).setSignatures(new Signature[] {ABC, A});
		// With more than one signer no history is set, and each signer's digest comes back in
		// signer order.
		assertArrayEquals(new String[] {SHA1_ABC, SHA1_A}, ApkSignature.getApkSignature());
	}

	@Test
	public void unknownPackageGivesNothing() {
		shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
		// An unknown package gives an empty array, not an exception.
		assertEquals(0, ApkSignature.getApkSignature().length);
	}

	@Test
	public void belowApi28ReadsSignatures() {
		info.signatures = new Signature[] {ABC};
		int sdk = Build.VERSION.SDK_INT;
		// Forcing SDK_INT to 27 selects the legacy path; the finally restores it so later tests in
		// the same process see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
		try {
			assertArrayEquals(new String[] {SHA1_ABC}, ApkSignature.getApkSignature());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void hexRoundTripAndOddLength() {
		// 0 and 15 check zero-padding to two digits, and 0x80 and 0xFF are negative bytes that
		// must not print a sign.
		byte[] bytes = {0, 15, 16, (byte) 0x80, (byte) 0xFF};
		assertEquals("000F1080FF", ApkSignature.fromBytes(bytes));
		assertArrayEquals(bytes, ApkSignature.toByteArray("000F1080FF"));
		// An odd-length string cannot split into byte pairs.
		assertThrows(IllegalArgumentException.class, () -> ApkSignature.toByteArray("ABC"));
	}
}
