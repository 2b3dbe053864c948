/*
 * Plays one streamed video behind the game view with the ijk player and reports its state to
 * lobbyAndroid.callVideo as "playing", "buffer", "paused", "stoped" or "error". The constructor
 * loads the native libraries once. If that throws, playerSupport stays false and load, play, stop
 * and pause do nothing. The video layout is detached at start and attached while a video is
 * loaded; clear releases the player and detaches it again.
 */
package org.egret.java.LobbyAndroid;

import android.util.Log;
import android.widget.RelativeLayout;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GameVideoView {

	private final LobbyAndroid lobbyAndroid;
	
	private IjkVideoView videoView;

	private RelativeLayout layoutRoot;
	private RelativeLayout layoutVideo;

	private boolean playerSupport = false;
	private String videoUrl = null;
	
	public GameVideoView(LobbyAndroid lobbyAndroid) {
		this.lobbyAndroid = lobbyAndroid;

		// Catching Throwable also covers linkage errors when the native libraries cannot be
		// loaded.
		try {
			IjkMediaPlayer.loadLibrariesOnce(null);
			IjkMediaPlayer.native_profileBegin("libijkplayer.so");
			this.playerSupport = true;

		} catch (Throwable e) {
			Log.e("LobbyAndroid_Debug", "Exception " + e.toString());

		}

		this.initView();
	}

	private void initView() {
		this.layoutRoot = (RelativeLayout) this.lobbyAndroid.findViewById(R.id.layoutRoot);
		this.layoutVideo = (RelativeLayout) this.lobbyAndroid.findViewById(R.id.layoutVideo);
		this.videoView = (IjkVideoView) this.lobbyAndroid.findViewById(R.id.videoView);

		this.videoView.setAspectRatio(1);
		// The video starts hidden; showVideo attaches it again.
		this.layoutRoot.removeView(this.layoutVideo);

		this.videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				Log.e("LobbyAndroid_Debug", "videoView.setOnErrorListener -> what:" + what + ";extra:" + extra);

				lobbyAndroid.callVideo(videoUrl, "error");

				return true;
			}
		});
		this.videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				Log.i("LobbyAndroid_Debug", "videoView.setOnInfoListener -> what:" + what + ";extra:" + extra);

				switch (what) {
				case IMediaPlayer.MEDIA_INFO_UNKNOWN:
					break;
				case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					lobbyAndroid.callVideo(videoUrl, "playing");
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
					lobbyAndroid.callVideo(videoUrl, "buffer");
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
					lobbyAndroid.callVideo(videoUrl, "playing");
					break;
				}

				return false;
			}
		});
	}
	
	private void showVideo() {
		if (this.layoutVideo.getParent() != this.layoutRoot) {
			// Index 0 places the video beneath the root's other children, so they draw over it.
			this.layoutRoot.addView(this.layoutVideo, 0);
		}
	}
	
	private void hideVideo() {
		if (this.layoutVideo.getParent() == this.layoutRoot) {
			this.layoutRoot.removeView(this.layoutVideo);
		}
	}
	
	public void load(String url) {
		Log.i("LobbyAndroid_Debug", "GameVideoView.load -> url:" + url + ";playerSupport:" + this.playerSupport);
		if (this.playerSupport) {
			// A null or blank URL is ignored, leaving any current video as it is.
			if (url != null && url.trim().length() != 0) {
				url = url.trim();
				
				this.showVideo();
				
				// The same URL keeps the existing player. A new URL releases the old player first,
				// and play then sets the new path.
				if (url.equals(this.videoUrl) == false) {
					this.videoView.release(true);
					
					this.videoUrl = url;
				}
				
				this.play();
			}
		}
	}
	
	public void play() {
		if (this.playerSupport) {
			// The path is set on every call, so play after stop reopens videoUrl; videoUrl stays
			// null until load accepts a URL.
			this.videoView.setVideoPath(this.videoUrl);
			this.videoView.start();
		}
	}

	public void stop() {
		if (this.playerSupport) {
			this.videoView.stopPlayback();
			
			this.lobbyAndroid.callVideo(this.videoUrl, "stoped");
		}
	}

	public void pause() {
		if (this.playerSupport) {
			this.videoView.pause();
			
			this.lobbyAndroid.callVideo(this.videoUrl, "paused");
		}
	}
	
	public void clear() {
		// Unlike the other methods, clear releases and hides even when playerSupport is false; in
		// that case stop reports nothing.
		this.stop();
		
		this.videoView.release(true);
		this.videoUrl = null;
		
		this.hideVideo();
	}
	
	public boolean isPlayerSupport() {
		return this.playerSupport;
	}
}
