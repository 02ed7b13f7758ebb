/*
 * Drives a real AudioService through the same intents the screens send, with Robolectric's
 * ShadowMediaPlayer in place of a real player and the main looper's clock moved by hand.
 * startService registers every shipped track with a fixed length, creates the service and gives it
 * the playlist built from the Audio348610 resource arrays. Each test then calls send, advances
 * time with idle and compares the broadcasts and the current item. broadcasts reads and then
 * clears the recorded broadcasts, so each check sees only what happened since the previous call.
 * knowTracks, idle and LENGTH are package-visible statics so that PlaybackTest can reuse them.
 */
package com.rentavik.blackpinkallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J14: AudioService driven by its own intents, as the screens drive it; its rules at the ends of
 * the playlist, at a track's end and when a track cannot be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every action, extra and broadcast name used here, as in P + "extra.TRACK_INDEX".
	 */
	static final String P = "com.rentavik.blackpinkallsong.";
	/** Every shipped track lasts this long in the player. */
	static final int LENGTH = 10000;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	/**
	 * Lets the player know the shipped tracks: the assets by their place in the package (a file
	 * descriptor is new on every open) and the remote ones by URL.
	 */
	static void knowTracks(Context context) throws IOException {
		// The shadow player matches sources by equality, and each openFd gives a new descriptor,
		// so each descriptor is turned into "asset@" plus its start offset. An asset at offset
		// 4096 becomes "asset@4096", both here and when the service opens it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Only the .wav files at the asset root are registered.
		for (String name : context.getAssets().list("")) {
			if (name.endsWith(".wav")) {
				AssetFileDescriptor afd = context.getAssets().openFd(name);
				know(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
				afd.close();
			}
		}
		// The remote tracks are looked up by URL alone, so no server has to run for these tests.
		know(DataSource.toDataSource("http://127.0.0.1:8765/tone_remote.wav"));
		know(DataSource.toDataSource("http://127.0.0.1:8765/live"));
	}

	private static void know(DataSource source) {
		// Duration LENGTH and a preparation delay of 0, so a prepare completes on the next run of
		// the looper; that is why the idle(0) in send already sees Playing.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	/**
	 * Advances the main looper's clock by millis and runs everything that falls due; idle(0) runs
	 * only what is already queued. The shadow player's position moves with this clock.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Before
	public void startService() throws IOException {
		// Must run before the service creates a player, because the shadow looks the media info up
		// when a data source is set.
		knowTracks(app);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Four parallel arrays: files, titles, descriptions and types. The tests below rely on the
		// order Tone A, Tone B, Remote tone, Live stream, with index 2 the remote track.
		Playlist playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio348610_track_files,
				R.array.Audio348610_track_titles, R.array.Audio348610_track_descriptions, R.array.Audio348610_track_types).build();
		service.setPlaylist(playlist);
	}

	/** Starts the service with the action; a track index of -2 sends no TRACK_INDEX. */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// -2 marks "no extra" because -1 is a real value the tests send, as in the resume after a
		// seek.
		if (trackIndex != -2) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		// Called directly, with flags 0 and start id 1; the idle(0) that follows lets the posted
		// prepare and the broadcasts run before the caller checks.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	/** The broadcasts sent since the last call, as "NAME extra". */
	private List<String> broadcasts() {
		List<String> result = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Strips P + "broadcast." from the action, then picks the one extra each kind carries:
			// STATE, SEEK_POSITION, ERROR_MESSAGE, and NOW_PLAYING_TEXT for any other kind.
			String name = intent.getAction().substring((P + "broadcast.").length());
			Object extra = intent.getExtras() == null ? null
					: intent.getExtras().get(P + "extra." + (name.equals("STATE_CHANGED") ? "STATE" : name.equals("POSITION_CHANGED")
					? "SEEK_POSITION" : name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
			// A broadcast without that extra is listed by name only, so TRACK_CHANGED stays bare,
			// while an empty now-playing text gives "NOW_PLAYING_TEXT_CHANGED:".
			result.add(extra == null ? name : name + ":" + extra);
		}
		shadowOf(app).clearBroadcastIntents();
		return result;
	}

	private String current() {
		return service.getCurrentItem().title + " " + service.getState();
	}

	@Test
	public void playsPausesResumesSeeksAndStopsThroughItsIntentsAndBinder() {
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// The START intent with PLAYER_TYPE 0 is used only to bind; the binder's reference must
		// lead back to this same service.
		assertSame(service, ((ServiceBinder) service.onBind(start)).serviceReference.get());

		send(service.getPlayAction(), 1);
		// Preparing and Playing both arrive within one send because preparation has no delay.
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone B", "STATE_CHANGED:Playing"), broadcasts());
		assertTrue(service.isPlaying() && service.hasActiveTrack() && !service.isStreaming());
		assertEquals("Tone B", service.getNowPlayingText());
		assertEquals(LENGTH, service.getDuration());
		idle(2000);
		// After 2000 ms of looper time the shadow player reports position 2000.
		assertEquals(2000, service.getPosition());

		send(service.getPauseAction(), -2);
		idle(2000);
		assertTrue(service.isPaused());
		service.seekTo(1500);
		// Index -1 resumes the paused track: no TRACK_CHANGED follows, and the seek to 1500 made
		// while paused is kept.
		send(service.getPlayAction(), -1);
		assertEquals(List.of("STATE_CHANGED:Paused", "POSITION_CHANGED:1500", "STATE_CHANGED:Playing"), broadcasts());
		assertEquals(1500, service.getPosition());

		// A row tap moves the playlist's cursor, then asks for that row: it starts, paused or not.
		send(service.getPauseAction(), -2);
		service.getPlaylist().setCurrentIndex(2);
		send(service.getPlayAction(), 2);
		assertEquals("Remote tone Playing", current());
		assertTrue(service.isStreaming());

		// Drops the broadcasts of the row tap so that only those of the stop are compared.
		broadcasts();
		send(service.getStopAction(), -2);
		assertEquals(List.of("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), broadcasts());
		assertTrue(service.isStopped() && !service.hasActiveTrack());
		// With no active track, getPosition returns -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousGoRoundAtTheEnds() {
		send(service.getPlayAction(), 0);
		// From index 0, previous wraps to the last track, and next from there wraps to the first.
		send(service.getPrevAction(), -2);
		assertEquals("Live stream Playing", current());
		send(service.getNextAction(), -2);
		assertEquals("Tone A Playing", current());
		send(service.getNextAction(), -2);
		assertEquals("Tone B Playing", current());
	}

	@Test
	public void withShuffleOnNextFollowsTheShuffledOrderAndWithItOffTheListsOrder() {
		Playlist playlist = service.getPlaylist();
		List<String> listOrder = List.of("Tone B", "Remote tone", "Live stream");
		boolean reordered = false;
		// A single shuffle can leave the list's order unchanged by chance, so up to 40 shuffles
		// are tried and one differing order is enough.
		for (int attempt = 0; attempt < 40 && !reordered; attempt++) {
			// As the screens turn shuffle on.
			playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
			playlist.shuffle();
			List<String> played = playedAfterTheFirst();
			// Three played titles that hold all three others means each track played once, with
			// none skipped or repeated.
			assertTrue(played.containsAll(listOrder));
			reordered = !played.equals(listOrder);
		}
		assertTrue(reordered);

		playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		// Under SEQUENTIAL the same walk gives back the list's own order.
		assertEquals(listOrder, playedAfterTheFirst());
	}

	/** Plays the first track, then moves next until every other one has played. */
	private List<String> playedAfterTheFirst() {
		send(service.getPlayAction(), 0);
		List<String> played = new ArrayList<String>();
		// Three nexts after index 0 reach each of the other three tracks of the four-track list.
		for (int i = 0; i < 3; i++) {
			send(service.getNextAction(), -2);
			played.add(service.getCurrentItem().title);
		}
		return played;
	}

	@Test
	public void atATracksEndEachRepeatModeDecidesWhatFollows() {
		send(service.getPlayAction(), 2);
		// idle(LENGTH) runs the 10000 ms track to its end; under OFF, index 2 moves on to index 3.
		idle(LENGTH);
		assertEquals("OFF moves on", "Live stream Playing", current());
		idle(LENGTH);
		assertEquals("OFF stops after the last", "Live stream Stopped", current());
		// The end of the last track under OFF stops playback and sets the playlist cursor to -1.
		assertEquals(-1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		// Under ALL_TRACKS, the end of the last track (index 3) wraps to index 0.
		idle(LENGTH);
		assertEquals("Tone A Playing", current());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		broadcasts();
		idle(LENGTH);
		assertEquals("Tone A Playing", current());
		// ONE_TRACK restarts the same track, with the full broadcast sequence of a fresh start.
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone A", "STATE_CHANGED:Playing"), broadcasts());

		// A screen whose own list has not arrived hands over none: the track then just ends.
		service.setPlaylist(null);
		// With no playlist there is nothing to follow, so the track's end leaves the service
		// stopped.
		idle(LENGTH);
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBeLoadedGivesAnError() {
		// Makes setting this URL as a source throw, so index 2 fails before preparing: there is no
		// Preparing state, only Stopped and the error that names the track.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/tone_remote.wav"), new IOException("refused"));
		send(service.getPlayAction(), 2);
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Unable to play Remote tone"), broadcasts());

		// A player that fails while playing gives the same.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// A one-element array lets the lambda store the shadow; each new player overwrites it, so
		// after the play it holds the latest player created.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		send(service.getPlayAction(), 0);
		broadcasts();
		// An error raised while Tone A plays must end in the same Stopped and error broadcasts as
		// a load failure.
		player[0].invokeErrorListener(1, 0);
		idle(0);
		assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Tone A"), broadcasts());
		assertFalse(service.hasActiveTrack());
	}
}
