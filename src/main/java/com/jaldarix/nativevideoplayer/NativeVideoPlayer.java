/*
 * Plays a muted video from a path, a URI or an in-memory byte array into an OpenGL ES external
 * texture that the caller samples. The caller first calls videoWithPath or videoWithData to start
 * asynchronous preparation, then createGLESTexture to point the player's output at a new texture,
 * then polls isReady; play, pause and stop do nothing until preparation ends. updateGLES latches
 * the newest frame into the texture. The player callbacks set mReady and mNeedUpdate. releaseVideo
 * and releaseSurface free the player and the GL objects separately.
 */
package com.jaldarix.nativevideoplayer;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class NativeVideoPlayer {
	public static final String TAG = "com.jaldarix.nativevideoplayer.NativeVideoPlayer";
	/**
	 * GLES20 has no constant for the external texture target that SurfaceTexture requires, so the
	 * value is held here.
	 */
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

	private boolean free = false;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceTexture mSurfaceTexture = null;
	private int mTextureId = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mNeedUpdate = false;
	/**
	 * Set in onPrepared; it gates playback calls, the size queries and the stop call in
	 * releaseVideo.
	 */
	private boolean mReady = false;

	public boolean videoWithPath(String path, boolean loop) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// use file or http uri
			mediaPlayer.setDataSource(path);
		} catch (Exception e) {
            Log.d(TAG, "Stream is unreachable");
            e.printStackTrace();
			// On failure the new player is not stored, so the earlier state is kept.
			return false;
		}
		return videoWithMediaPlayer(mediaPlayer, loop);
	}
	
	public boolean videoWithData(byte[] data, boolean loop) {
		// MediaDataSource exists only from API 23, so older devices get false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {return false;}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// use memory data source directly
			mediaPlayer.setDataSource(new DataSource(data));
		} catch (Exception e) {
			Log.d(TAG, "Stream is unreachable");
			e.printStackTrace();
			return false;
		}
		return videoWithMediaPlayer(mediaPlayer, loop);
	}

	private boolean videoWithMediaPlayer(MediaPlayer mediaPlayer, boolean loop) {
		// Stored before preparing, so releaseVideo can still free the player if preparation
		// throws.
		mMediaPlayer = mediaPlayer;
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mReady = true;
			}
		});
		try {
			mMediaPlayer.setLooping(loop);
			mMediaPlayer.setVolume(0, 0);
			// Returns at once; true means only that preparation began, and readiness arrives later
			// through mReady.
			mMediaPlayer.prepareAsync();
		}catch (Exception e){
            Log.d(TAG, "Stream is unreachable");
            e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public int createGLESTexture() {
		// Needs a current GL context and a player set by videoWithPath or videoWithData.
		mTextureId = createTexture(GL_TEXTURE_EXTERNAL_OES);
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				mNeedUpdate = true;
			}
		});
		Surface surface = new Surface(mSurfaceTexture);
		mMediaPlayer.setSurface(surface);
		// The player was handed this Surface by setSurface and keeps rendering to it, so the local
		// reference is released here.
		surface.release();
		return mTextureId;
	}
	
	public boolean updateGLES() {
		mNeedUpdate = false;
		// Copies the newest decoded frame into the texture; it must run on the thread whose GL
		// context owns the texture.
		mSurfaceTexture.updateTexImage();
		return true;
	}
	
	public boolean updateVulkan(){
		return false;
	}
	
	public boolean isReady() {
		return mReady;
	}
	
	public int getVideoWidth() {
		// The size is read once after preparation and then cached; before that the result is 0.
		if (mReady && mWidth <= 0) {
			mWidth = mMediaPlayer.getVideoWidth();
		}
		return mWidth;
	}
	
	public int getVideoHeight() {
		if (mReady && mHeight <= 0) {
			mHeight = mMediaPlayer.getVideoHeight();
		}
		return mHeight;
	}
	
	public void playVideo() {
		if(!mReady){return;}
		try {
			mMediaPlayer.start();
		}catch (Exception e){
            Log.d(TAG, "Unable to play video");
            e.printStackTrace();
		}
	}
	
	public void pauseVideo() {
		if(!mReady){return;}
		try {
			mMediaPlayer.pause();
		}catch (Exception e){
            Log.d(TAG, "Unable to pause video");
            e.printStackTrace();
		}
	}
	
	public void stopVideo() {
		if(!mReady){return;}
		try {
			// Stop is done as a pause plus a rewind to 0, so the player stays prepared and can
			// start again.
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(0);
		}catch (Exception e){
            Log.d(TAG, "Unable to stop video");
            e.printStackTrace();
		}
	}
	
	public void releaseVideo() {
		if (null == mMediaPlayer) {
			return;
		}
		try {
			if(mReady){
				mMediaPlayer.stop();
			}
			mMediaPlayer.setSurface(null);
			mMediaPlayer.release();
		}catch (Exception e){
            Log.d(TAG, "Unable to release video");
            e.printStackTrace();
		}
		// Cleared even when release throws, so a second call returns at once.
		mMediaPlayer = null;
	}
	
	public void releaseSurface() {
		if (null != mSurfaceTexture){
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		// A texture name of 0 means no texture was created; the delete needs the same GL context.
		if (mTextureId > 0) {
			int[] ts = new int[1];
			ts[0] = mTextureId;
			GLES20.glDeleteTextures(1, ts, 0);
			mTextureId = 0;
		}
	}
	
	private static int createTexture(int type) {
		final int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		GLES20.glBindTexture(type, handle[0]);
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Unbinding leaves the external target as it was before this call.
		GLES20.glBindTexture(type, 0);
		return handle[0];
	}

	public static boolean isAvailable() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private class DataSource extends MediaDataSource {
		private byte[] mBuffer;
		public DataSource(byte[] buffer) {
			mBuffer = buffer;
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
			int length = mBuffer.length;
			// A return of -1 tells the player the end of the data has been reached.
			if (position >= length) {
				return -1;
			}
			if (position + size > length) {
				// Cuts the read at the buffer end: with 100 bytes, position 90 and size 20, size
				// becomes 10.
				size -= (position + size - length);
			}
			System.arraycopy(mBuffer, (int) position, buffer, offset, size);
			return size;
		}

		@Override
		public long getSize() throws IOException {
			return mBuffer.length;
		}

		@Override
		public void close() throws IOException {
			mBuffer = null;
		}
	}
}
