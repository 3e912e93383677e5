/*
 * Reads the signing certificates of the package behind the current Unity activity and returns each
 * one as an uppercase hex SHA-1 digest. getApkSignature picks the certificate source by Android
 * version and passes the array to signatureDigest, which hashes each non-null certificate and
 * hex-encodes the result through fromBytes. toByteArray turns such a hex string back into bytes.
 */
package com.jaldarix.mydrama;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ApkSignature {

	/**
	 * A nibble value 0 to 15 indexes this table, so fromBytes writes two uppercase characters for
	 * each byte.
	 */
	private final static char[] HEX_DIGITS=
			"0123456789ABCDEF".toCharArray();

	/**
	 * 获取APK文件签名信息，获取失败会返回长度为0的数组
	 * @return 签名信息的SHA1摘要
	 */
	public static String[] getApkSignature(){
		Activity activity=UnityPlayer.currentActivity;
		PackageManager packageManager=activity.getPackageManager();
		try {
			// API 28 and later report certificates through signingInfo, while earlier releases
			// only fill PackageInfo.signatures.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
				PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(),
						PackageManager.GET_SIGNING_CERTIFICATES);
				// With several signers the current contents signers are hashed; with one signer
				// the certificate history is hashed, which can hold more than one certificate.
				if (info.signingInfo.hasMultipleSigners()) {
					//多重签名
					return signatureDigest(info.signingInfo.getApkContentsSigners()).toArray(new String[0]);
				}else{
					//单一签名
					return signatureDigest(info.signingInfo.getSigningCertificateHistory()).toArray(new String[0]);
				}
			}else{
				PackageInfo info=packageManager.getPackageInfo(activity.getPackageName(),
						PackageManager.GET_SIGNATURES);
				return signatureDigest(info.signatures).toArray(new String[0]);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only after a failed package lookup, so callers get an empty array instead of
		// null.
		return new String[0];
	}

	private static String signatureDigest(Signature signature){
		byte[] rawCert=signature.toByteArray();
		try{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			return fromBytes(messageDigest.digest(rawCert));
		}catch (NoSuchAlgorithmException n){
		}
		return null;
	}

	private static List<String> signatureDigest(Signature[] signatures){
		List<String> list=new ArrayList<String>();
		// Null entries are skipped, so the list can be shorter than the input array.
		for(Signature signature:signatures){
			if(signature!=null){
				list.add(signatureDigest(signature));
			}
		}
		return list;
	}

	public static final String fromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// The mask also clears the sign bits of a negative byte: 0xA7 is -89, and -89 >> 4 is
			// -6, which & 0xf gives 10 ('A'); the low nibble gives '7', so the output is "A7".
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0xf]);
			sb.append(HEX_DIGITS[bytes[i] & 0xf]);
		}
		return sb.toString();
	}

	public static final byte[] toByteArray(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("Input string must contain an even number of characters");

		final int length = s.length();
		final byte result[] = new byte[length/2];
		for (int i = 0; i < length; i += 2) {
			// Each character pair becomes one byte: "A7" gives (10 << 4) + 7 = 167, which casts to
			// -89; Character.digit with radix 16 accepts both letter cases.
			result[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return result;
	}
}
