/*
 * Exercises NativeVideoPlayer against Robolectric's media player shadow. A create listener
 * captures the MediaPlayer the plug-in builds internally, so its state, volume, looping and
 * position can be asserted. Preparation completes only when the main looper idles, and the tests
 * idle it wherever a result depends on that. Reading from memory is checked directly on the
 * private DataSource class.
 */
package com.jaldarix.nativevideoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerTest {
	private final NativeVideoPlayer player = new NativeVideoPlayer();
	private MediaPlayer mediaPlayer;
	private ShadowMediaPlayer shadow;

	private void preparedFromPath() {
		// Registers clip.mp4 as a 10000 ms clip; unregistered sources are rejected.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp4"), new MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> {
			mediaPlayer = mp;
			shadow = s;
			// The listener starts the volume at 1, so a later reading of 0 shows the player set it
			// itself.
			mp.setVolume(1, 1); // a device's player starts at full volume
			ReflectionHelpers.setField(s, "videoWidth", 640);
			ReflectionHelpers.setField(s, "videoHeight", 360);
		});
		assertTrue(player.videoWithPath("clip.mp4", true));
		// Size reads 0 until preparation has finished.
		assertEquals(0, player.getVideoWidth());
		player.playVideo();
		// Playing before the player is ready leaves the shadow in PREPARING.
		assertEquals(PREPARING, shadow.getState());
		assertFalse(player.isReady());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isReady());
	}

	@Test
	public void videoWithPathPlaysPausesStopsAndReleases() {
		preparedFromPath();
		// true was passed to videoWithPath, and the player loops.
		assertTrue(mediaPlayer.isLooping());
		assertEquals(0f, shadow.getLeftVolume(), 0f);
		assertEquals(640, player.getVideoWidth());
		assertEquals(360, player.getVideoHeight());
		// Now that the player is ready, the same call starts playback.
		player.playVideo();
		assertEquals(STARTED, shadow.getState());
		// Advancing the clock 500 ms while started moves the position to 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		player.pauseVideo();
		assertEquals(PAUSED, shadow.getState());
		assertEquals(500, mediaPlayer.getCurrentPosition());
		player.stopVideo();
		// The position reads 0 only after the looper idles past stopVideo.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mediaPlayer.getCurrentPosition());
		player.releaseVideo();
		assertEquals(END, shadow.getState());
	}

	@Test
	public void unknownSourceIsUnreachable() {
		// No media info is registered for this name, so opening fails and returns false.
		assertFalse(player.videoWithPath("missing.mp4", false));
	}

	@Test
	public void videoWithDataPreparesAndReadsFromMemory() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
		assertTrue(player.videoWithData(new byte[] {1, 2, 3}, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isReady());

		// An inner class's constructor takes its outer instance first, hence the player before the
		// bytes.
		MediaDataSource data = ReflectionHelpers.callConstructor(
				(Class<MediaDataSource>) Class.forName(NativeVideoPlayer.class.getName() + "$DataSource"),
				ClassParameter.from(NativeVideoPlayer.class, player),
				ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4, 5}));
		byte[] buffer = new byte[4];
		// Reading 2 bytes from position 1 into offset 1 copies 2 and 3 into buffer[1] and
		// buffer[2].
		assertEquals(2, data.readAt(1, buffer, 1, 2));
		assertArrayEquals(new byte[] {0, 2, 3, 0}, buffer);
		// Only 4 and 5 remain from position 3, so 2 of the 4 asked for are read into buffer[0..1]
		// and the rest stays.
		assertEquals(2, data.readAt(3, buffer, 0, 4));
		assertArrayEquals(new byte[] {4, 5, 3, 0}, buffer);
		// Position 5 is the end of the 5 bytes, which MediaDataSource signals with -1.
		assertEquals(-1, data.readAt(5, buffer, 0, 1));
	}

	@Test
	public void createGLESTextureGivesTheVideoATexture() {
		preparedFromPath();
		// A texture name above 0 means a real texture, since 0 names none.
		assertTrue(player.createGLESTexture() > 0);
		assertTrue(player.updateGLES());
	}
}
