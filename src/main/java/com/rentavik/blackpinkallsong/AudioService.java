/*
 * Owns one MediaPlayer and the playlist a bound screen sets, and is driven both through the
 * binder's public methods and through start intents with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. Starting a track releases the old player, prepares a new one asynchronously and
 * starts it in onPrepared; completion advances the playlist, and errors stop with an ERROR
 * broadcast.
 */
package com.rentavik.blackpinkallsong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, and broadcasts the player's state, position and title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.rentavik.blackpinkallsong.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/** Where the next track starts, in milliseconds. */
	public int startPosition;

	private Playlist playlist;
	private boolean autoStart;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Taken from the PLAYER_TYPE extra on bind and on PLAY, keeping its last value when the extra
	 * is absent, and sent with each STATE_CHANGED broadcast.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			// PREVIOUS and NEXT move the cursor and start the new current track even while paused
			// or stopped; they are ignored with no playlist or an empty one.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				playCurrent();
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto start on, the current track of the new playlist starts playing. A replaced
	 * playlist is no longer played, so its rows show Stopped.
	 */
	public void setPlaylist(Playlist playlist) {
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playerState = PlayerState.Stopped;
		}
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
			if (autoStart) {
				playCurrent();
			}
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * The current track plays from the network.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && state != PlayerState.Stopped;
	}

	public boolean hasActiveTrack() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	public String getNowPlayingText() {
		if (currentItem == null || currentItem.title == null || currentItem.title.length() == 0) {
			return getString(R.string.no_track);
		}
		return currentItem.title;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
	}

	public void seekTo(int ms) {
		// Seeks are only done while Playing or Paused; otherwise the call is dropped and no
		// POSITION_CHANGED is sent.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			player.seekTo(ms);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
			sendBroadcast(intent);
		}
	}

	/**
	 * -1 while no track is loaded.
	 */
	public int getDuration() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
	}

	/**
	 * -1 while no track is loaded.
	 */
	public int getPosition() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * A paused track of this playlist resumes when index is -1 or names that track; otherwise track index starts,
	 * or the playlist's current one when index is -1. The screens move the playlist's cursor to
	 * index before they ask, so the paused track is recognised by its item, not by the cursor.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Example: paused on track 3, the screen sets the cursor to 3 and sends index 3;
		// currentItem matches item 3 by location, so playback resumes rather than restarting. With
		// index -1, any playlist entry with the same location counts.
		if (state == PlayerState.Paused && (index == -1 ? playlist.indexOfLocation(currentItem.location) != -1
				: currentItem.isSameAs(playlist.getItem(index)))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// A given index moves the cursor; with -1 and no cursor set yet, the first track is
		// chosen.
		if (index != -1) {
			playlist.setCurrentIndex(index);
		}
		else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		playCurrent();
	}

	private void playCurrent() {
		// The old player is released before a new one is made, so only one MediaPlayer is held at
		// a time.
		releasePlayer();
		currentItem = playlist == null ? null : playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		sendBroadcast(broadcast("TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset locations are relative to the playlist's folder when it has one: folder
				// music and location a.mp3 open music/a.mp3.
				String folder = playlist.folder;
				String path = folder == null || folder.length() == 0 ? currentItem.location : folder + "/" + currentItem.location;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				afd.close();
			}
			else {
				player.setDataSource(currentItem.location);
			}
			// Preparing is broadcast before prepareAsync begins; onPrepared later moves the state
			// to Playing.
			setState(PlayerState.Preparing);
			sendNowPlayingText();
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened or set stops playback and broadcasts ERROR naming the
			// track title.
			fail(getString(R.string.unable_to_play_track, currentItem.title));
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// A second stop releases nothing and sends no broadcasts.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
			sendNowPlayingText();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition is not cleared here, so while it stays above zero each later prepared
		// track also starts there.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * The playlist moves on as its repeat mode says; with no next track, or no playlist since a
	 * screen handed over none, the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.next(Playlist.AdvanceType.AUTOMATIC);
		}
		if (playlist == null || playlist.getCurrentIndex() == -1) {
			stop();
		}
		else {
			playCurrent();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play_track, currentItem == null ? "" : currentItem.title));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		// setState is called even when already stopped, so STATE_CHANGED always goes out before
		// ERROR.
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		// While stopped the text is empty so receivers clear their now-playing line; otherwise it
		// is the title or the no_track string.
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", state == PlayerState.Stopped ? "" : getNowPlayingText());
		sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		// Each broadcast uses the package prefix plus broadcast. and the default category, so
		// receivers filtering on that category match.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
