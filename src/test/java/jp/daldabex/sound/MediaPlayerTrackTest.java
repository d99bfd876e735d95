/*
 * Drives SoundFragment's MediaPlayer tracks under Robolectric the way the engine calls them, and
 * checks each player's state through its shadow. setUp gives every media source a 2000 ms length
 * with no preparation delay, records each new player's shadow in creation order, and starts the
 * activity, whose onCreate adds the fragment. player() returns the newest shadow, so checks follow
 * the latest load. Time moves only when idle() or idleFor() run the main looper, so preparation,
 * position and completion change only between those calls. Movie tests find the view that a video
 * load adds as the last child of the content view.
 */
package jp.daldabex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.MainFragment;
import jp.daldabex.sound.SoundObjectBase.Movie_Resize_Type;

/** The MediaPlayer track kind, driven through the app's SoundFragment as the native engine does. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTrackTest
{
	private static final String ASSET = "bgm/a.wav";
	/**
	 * In milliseconds; setUp's provider gives this length to every source, so playing past it
	 * completes a one-shot track.
	 */
	private static final int DURATION = 2000;

	/**
	 * Filled by the create listener in creation order; a track that reloads adds a new entry here.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ActivityController<ActivityGroupActivity> controller;
	private ActivityGroupActivity activity;
	private SoundFragment fragment;

	@Before
	public void setUp()
	{
		// MediaInfo takes a duration and a preparation delay; a zero delay lets a single idle()
		// finish any prepareAsync.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// As on a device, a call in a state that forbids it sends the player to ERROR.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		// setup() runs create, start and resume, so LocalDocuments_Path is set and the fragment is
		// added before any test body runs.
		controller = Robolectric.buildActivity(ActivityGroupActivity.class).setup();
		activity = controller.get();
		// Index 0 is the fragment that onCreate added.
		fragment = (SoundFragment) activity.getFragmentManager().getFragments().get(0);
	}

	private ShadowMediaPlayer player()
	{
		// Throws if no player has been created yet, so call this only after a load.
		return players.get(players.size() - 1);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int ms)
	{
		// Advances the looper clock, which moves playback position and fires completion once the
		// position passes DURATION.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String file(String name) throws Exception
	{
		// Only the path matters here: the length comes from the provider, not from these 64 bytes.
		File file = new File(activity.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		return file.getPath();
	}

	// A plain file and an asset under both of its names load and play; a missing one leaves
	// the track free.
	@Test
	public void loadFileFromFileOrAsset() throws Exception
	{
		// PREPARING right after the call and STARTED after idle show that a load prepares
		// asynchronously and starts on its own once prepared.
		assertEquals(0, fragment.LoadFile(0, file("se.ogg"), false));
		assertEquals(State.PREPARING, player().getState());
		idle();
		assertEquals(State.STARTED, player().getState());

		// Each pass first fails a load on track 0, then loads the asset by full path on one pass
		// and by its "_" name on the other.
		for (String path : new String[] {MainFragment.LocalDocuments_Path + ASSET, "_" + ASSET}) {
			// The call still returns the id, but GetLength of -1 shows the track was not kept.
			assertEquals(0, fragment.LoadFile(0, MainFragment.LocalDocuments_Path + "bgm/missing.wav", false));
			assertEquals(-1, fragment.GetLength(0));
			// Id -1 gets 0 because the failed load above left track 0 free.
			assertEquals(0, fragment.LoadFile(-1, path, false));
			idle();
			assertEquals(State.STARTED, player().getState());
			assertEquals(DURATION, fragment.GetLength(0));
		}
		// The fragment's pool has one track: it is taken now, and ids past the pool are refused.
		assertEquals(-1, fragment.LoadFile(-1, "_" + ASSET, false));
		assertEquals(-1, fragment.LoadFile(1, "_" + ASSET, false));
	}

	// A negative id takes the lowest free track of a larger pool.
	@Test
	public void loadFileTakesFirstFreeTrack()
	{
		SoundManager manager = new SoundManager();
		// The third argument is true, as in the fragment's pool; VideoViewTrackTest passes false
		// to get VideoView tracks.
		manager.Create(activity, 3, true, fragment);
		assertEquals(0, manager.LoadFile(0, "_" + ASSET, false));
		assertEquals(1, manager.LoadFile(1, "_" + ASSET, false));
		// Tracks 0 and 1 are taken, so -1 picks 2, the next free one; after that, both -1 and 3
		// are refused.
		assertEquals(2, manager.LoadFile(-1, "_" + ASSET, false));
		assertEquals(-1, manager.LoadFile(-1, "_" + ASSET, false));
		assertEquals(-1, manager.LoadFile(3, "_" + ASSET, false));
	}

	@Test
	public void loadFileUrlPlaysOncePrepared()
	{
		assertEquals(0, fragment.LoadFile_URL(0, "http://localhost/bgm/a.ogg", false));
		// Not playing until idle() has run the prepared callback.
		assertFalse(fragment.isPlay(0));
		idle();
		assertTrue(fragment.isPlay(0));
		assertEquals(State.STARTED, player().getState());
	}

	// Play once or looped, pause, resume, stop one and all, isPlay of one and of any.
	@Test
	public void playPauseResumeStop()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		fragment.Play(0, false);
		idle();
		// Id -1 asks whether any track is playing.
		assertTrue(fragment.isPlay(-1));
		idleFor(DURATION + 100);
		assertFalse(fragment.isPlay(0));
		assertFalse(fragment.isPlay(-1));

		fragment.LoadFile(0, "_" + ASSET, false);
		fragment.Play(0, true);
		idle();
		// After 2500 ms the looped track is still STARTED and its position has wrapped below 2000.
		idleFor(DURATION + 500);
		assertEquals(State.STARTED, player().getState());
		assertTrue(fragment.GetPosition(0) < DURATION);
		assertTrue(fragment.isPlay(0));

		fragment.Pause(0);
		assertFalse(fragment.isPlay(0));
		assertEquals(State.PAUSED, player().getState());
		fragment.Resume(0);
		assertTrue(fragment.isPlay(0));
		assertEquals(State.STARTED, player().getState());
		fragment.Stop(0);
		assertFalse(fragment.isPlay(0));
		// Stop leaves the player PAUSED rather than stopped, which lets the following Play start
		// it again without a new prepare.
		assertEquals(State.PAUSED, player().getState());
		fragment.Play(0, false);
		assertEquals(State.STARTED, player().getState());

		fragment.LoadFile(0, "_" + ASSET, false);
		idle();
		// Id -1 stops every track.
		fragment.Stop(-1);
		assertFalse(fragment.isPlay(-1));
		assertEquals(State.PAUSED, player().getState());
	}

	@Test
	public void seekTakesSeconds()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		idle();
		// The position is given in seconds: 1.5 becomes 1500 ms.
		fragment.Seek(0, 1.5f);
		idle();
		assertEquals(1500, fragment.GetPosition(0));
	}

	// The master volume scales what the player gets, not what GetVolume reports.
	@Test
	public void volumeAppliesMasterVolume()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		idle();
		fragment.SetMasterVolume(0.8f);
		fragment.SetVolume(0, 0.5f);
		// GetVolume returns the track volume, 0.5; the player gets 0.8 × 0.5 = 0.4.
		assertEquals(0.5f, fragment.GetVolume(0), 0f);
		assertEquals(0.4f, player().getLeftVolume(), 1e-6f);
		fragment.SetVolume(0, 1.5f);
		// The test expects a track volume of 1.5 to leave the player at 0.4.
		assertEquals(0.4f, player().getLeftVolume(), 1e-6f);
	}

	@Test
	public void lengthPositionAndVideoSize()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		// The video size is set on the shadow before preparing, so the checks below show that the
		// getters report it only after preparation.
		ReflectionHelpers.setField(player(), "videoWidth", 1280);
		ReflectionHelpers.setField(player(), "videoHeight", 720);
		// Before preparation the length and position read -1 and the width reads 0.
		assertEquals(-1, fragment.GetLength(0));
		assertEquals(-1, fragment.GetPosition(0));
		assertEquals(0, fragment.GetVideoWidth(0));
		idle();
		idleFor(300);
		assertEquals(DURATION, fragment.GetLength(0));
		// idleFor(300) after the start moves the position to exactly 300 ms.
		assertEquals(300, fragment.GetPosition(0));
		assertEquals(1280, fragment.GetVideoWidth(0));
		assertEquals(720, fragment.GetVideoHeight(0));
	}

	private SurfaceView movieView()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (SurfaceView) content.getChildAt(content.getChildCount() - 1);
	}

	private static void assertBounds(View view, int left, int top, int right, int bottom)
	{
		assertEquals(left + "," + top + "," + right + "," + bottom,
				view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
	}

	private static void surfaceChanged(SurfaceView view)
	{
		// Sends format 0 with a 320 × 470 surface; every auto-resize layout below is sized against
		// this.
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
	}

	// A movie on a surface over the activity, its layouts, and its end by completion or tap.
	@Test
	public void movieOnSurface() throws Exception
	{
		String movie = file("movie.mp4");
		// Reads the movie-end counter before the test starts, so later checks compare against this
		// value plus one, then plus two.
		int ended = Integer.getInteger("engine.movie_end", 0);
		fragment.LoadFile(0, movie, true);
		ReflectionHelpers.setField(player(), "videoWidth", 1280);
		ReflectionHelpers.setField(player(), "videoHeight", 720);
		SurfaceView view = movieView();
		idle();
		// A video load stays PREPARED after idle; it starts only once surfaceCreated reaches the
		// holder's callbacks below.
		assertEquals(State.PREPARED, player().getState());
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		assertEquals(State.STARTED, player().getState());
		// These bounds are the same as FitWidth's below, for a 1280 × 720 video in 320 × 470.
		assertBounds(view, 0, 145, 320, 325);

		// Each row holds a resize type's ordinal and its expected bounds for 1280 × 720 in 320 ×
		// 470. FitWidth has height 320 × 720 / 1280 = 180, so top = (470 − 180) / 2 = 145.
		// FitHeight has width 470 × 1280 / 720 = 835, so left = (320 − 835) / 2 = −257 and right =
		// 578.
		int[][] layouts = {
				{Movie_Resize_Type.VideoSize.ordinal(), 0, 0, 1280, 720},
				{Movie_Resize_Type.FullScreen.ordinal(), 0, 0, 320, 470},
				{Movie_Resize_Type.FitWidth.ordinal(), 0, 145, 320, 325},
				{Movie_Resize_Type.FitHeight.ordinal(), -257, 0, 578, 470}};
		for (int[] layout : layouts) {
			fragment.SetAutoResizeType(0, layout[0]);
			surfaceChanged(view);
			assertBounds(view, layout[1], layout[2], layout[3], layout[4]);
		}
		// The arguments are x, y, width and height, so the right edge is 10 + 100 = 110 and the
		// bottom is 20 + 50 = 70.
		fragment.SetVideoLayout(0, 10, 20, 100, 50);
		assertBounds(view, 10, 20, 110, 70);
		fragment.SetEnableAutoResize(0, false);
		fragment.SetAutoResizeType(0, Movie_Resize_Type.FullScreen.ordinal());
		surfaceChanged(view);
		// With auto-resize off, a new type and a surface change leave the manual bounds in place.
		assertBounds(view, 10, 20, 110, 70);

		idleFor(DURATION + 100);
		assertFalse(fragment.isPlay(0));
		assertEquals(View.INVISIBLE, view.getVisibility());
		// Completion hides the surface and raises the counter by one.
		assertEquals(ended + 1, (int) Integer.getInteger("engine.movie_end"));

		fragment.LoadFile(0, movie, true);
		view = movieView();
		idle();
		surfaceChanged(view);
		assertEquals(State.STARTED, player().getState());
		// A tap on the surface also ends the movie: the player pauses, the view hides and the
		// counter rises again.
		view.performClick();
		assertEquals(State.PAUSED, player().getState());
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(ended + 2, (int) Integer.getInteger("engine.movie_end"));

		// The engine releases a shown movie from its own thread.
		fragment.LoadFile(0, movie, true);
		view = movieView();
		idle();
		surfaceChanged(view);
		// Release is called from a thread other than the main one; idle() then runs anything
		// queued on the main looper before the checks.
		Thread engine = new Thread(() -> fragment.Release(0));
		engine.start();
		engine.join();
		idle();
		assertEquals(State.END, player().getState());
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	// The app's pause stops the playing tracks only, and its resume restarts just those.
	@Test
	public void appPauseAndResume()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		idle();
		controller.pause();
		// The activity's onPause reaches SoundFragment.pause, which pauses the track that was
		// playing.
		assertEquals(State.PAUSED, player().getState());
		controller.resume();
		assertEquals(State.STARTED, player().getState());

		fragment.Pause(0);
		// A track the engine paused itself must stay paused through the app's pause and resume.
		controller.pause().resume();
		assertEquals(State.PAUSED, player().getState());
		assertFalse(fragment.isPlay(0));
	}

	// A released track loads again; after releasing all, the app pauses and is destroyed.
	@Test
	public void releaseOneAndAll()
	{
		fragment.LoadFile(0, "_" + ASSET, false);
		idle();
		fragment.Release(0);
		// Release ends the player and frees the track, so the -1 load below gets id 0 again.
		assertEquals(State.END, player().getState());
		assertEquals(0, fragment.LoadFile(-1, "_" + ASSET, false));
		idle();

		fragment.Release(-1);
		assertEquals(State.END, player().getState());
		controller.pause();
		// Loading and starting still work while the activity is paused.
		assertEquals(0, fragment.LoadFile(-1, "_" + ASSET, false));
		idle();
		assertEquals(State.STARTED, player().getState());
		controller.pause().stop().destroy();
		// Destroying the activity ends the player.
		assertEquals(State.END, player().getState());
		// The static pause and resume are called again after destroy, and the test passes only if
		// neither throws.
		SoundFragment.pause();
		SoundFragment.resume();
	}
}
