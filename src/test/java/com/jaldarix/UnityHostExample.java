/*
 * Drives the plug-in the way the Unity game would, inside a Robolectric activity, and prints each
 * result rather than asserting it. Certificates named by the cert property become the app's
 * signers before the signature digests are read. Then the video named by the video property is
 * played twice, first from its path and then from its bytes. The in-memory run only happens when
 * the path run opened.
 */
package com.jaldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.jaldarix.mydrama.ApkSignature;
import com.jaldarix.nativevideoplayer.NativeVideoPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the Unity game's part: run with -Dtest=UnityHostExample -Dcert=a.der,b.der -Dvideo=clip.mp4 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Unity's activity
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;

		// the installer: the certificates become the app's signers
		String[] files = System.getProperty("cert", "").split(",");
		Signature[] signers = new Signature[files.length];
		for (int i = 0; i < files.length; i++) {
			try (InputStream in = new FileInputStream(files[i])) {
				// Signature wraps the DER encoding of each parsed X.509 certificate, the same
				// bytes an installed APK's signer carries.
				signers[i] = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
			}
		}
		// The mutable PackageInfo is the one the shadow package manager hands out, so the signing
		// info set here is what ApkSignature reads.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.signingInfo = new SigningInfo();
		shadowOf(info.signingInfo).setSignatures(signers);
		for (String digest : ApkSignature.getApkSignature()) {
			System.out.println("getApkSignature " + digest);
		}

		// the media stand-in knows the video only when the file exists
		Path video = Path.of(System.getProperty("video", ""));
		if (Files.exists(video)) {
			// ShadowMediaPlayer only accepts sources it has media info for; without this provider
			// videoWithPath reports false and nothing plays.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		}

		// the game's script
		NativeVideoPlayer player = new NativeVideoPlayer();
		boolean opened = player.videoWithPath(video.toString(), true);
		System.out.println("videoWithPath " + opened);
		if (opened) {
			play(player);
			// A fresh player, because play released the first one.
			player = new NativeVideoPlayer();
			System.out.println("videoWithData " + player.videoWithData(Files.readAllBytes(video), false));
			play(player);
		}
	}

	private static void play(NativeVideoPlayer player) {
		// Runs queued main-looper work, including completion of the asynchronous prepare, so
		// isReady can report true.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("isReady " + player.isReady());
		System.out.println("createGLESTexture " + player.createGLESTexture());
		player.playVideo();
		System.out.println("updateGLES " + player.updateGLES());
		System.out.println("video size " + player.getVideoWidth() + "x" + player.getVideoHeight());
		player.pauseVideo();
		player.stopVideo();
		player.releaseVideo();
		player.releaseSurface();
		System.out.println("played, paused, stopped and released");
	}
}
