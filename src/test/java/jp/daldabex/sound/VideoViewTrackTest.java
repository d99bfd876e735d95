/*
 * Tests a one-track SoundManager built with false, which gives VideoView tracks on the activity's
 * content view. Each test writes a small movie file, loads it, and drives the view's prepared and
 * completion listeners directly with a new MediaPlayer that carries the video size. The checks
 * cover layout, state, the slot's reuse, and calls made without a view.
 */
package jp.daldabex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import jp.daldabex.ActivityGroupActivity;

/** The VideoView track kind, in a SoundManager the app's fragment hands on. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTrackTest
{
	private ActivityGroupActivity activity;
	private SoundManager manager;
	private String movie;

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity(ActivityGroupActivity.class).setup().get();
		SoundFragment fragment = (SoundFragment) activity.getFragmentManager().getFragments().get(0);
		manager = new SoundManager();
		// One track, and false selects the VideoView kind; the fragment is passed in so the views
		// go onto the activity.
		manager.Create(activity, 1, false, fragment);
		File file = new File(activity.getFilesDir(), "movie.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		movie = file.getPath();
	}

	@Test
	public void videoPlaysLaidOutAndEnds()
	{
		assertEquals(0, manager.LoadFile(0, movie, true));
		ViewGroup content = activity.findViewById(android.R.id.content);
		VideoView view = (VideoView) content.getChildAt(content.getChildCount() - 1);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals(movie, shadow.getVideoPath());
		manager.Play(0, false);

		// This player is used only to hand the listeners a video size and duration.
		MediaPlayer player = new MediaPlayer();
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1280);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 720);
		shadow.setDuration(3000);
		shadow.getOnPreparedListener().onPrepared(player);
		// Prepared with 1280 × 720 in 320 × 470, the view is fitted to the width: 180 tall, with
		// its top at 145.
		assertEquals("0,145,320,325", view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(3000, manager.GetLength(0));
		assertEquals(1280, manager.GetVideoWidth(0));

		// Completion stops the view, removes it from its parent and frees the slot, so GetLength
		// reads 0 and a -1 load gets 0 again.
		shadow.getOnCompletionListener().onCompletion(player);
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		assertNull(view.getParent());
		assertFalse(manager.isPlay(0));
		assertEquals(0, manager.GetLength(0));
		assertEquals(0, manager.LoadFile(-1, movie, true));
	}

	// A looped video starts again at its end; Stop and Seek need no view.
	@Test
	public void loopRestartsAndCallsWithoutView()
	{
		// Seek before any load must not throw, since no view exists yet.
		manager.Seek(0, 1f);
		manager.LoadFile(0, movie, true);
		ViewGroup content = activity.findViewById(android.R.id.content);
		ShadowVideoView shadow = shadowOf((VideoView) content.getChildAt(content.getChildCount() - 1));
		manager.Play(0, true);
		MediaPlayer player = new MediaPlayer();
		shadow.getOnPreparedListener().onPrepared(player);
		shadow.getOnCompletionListener().onCompletion(player);
		// start() ran again while already started.
		assertEquals(ShadowVideoView.START, shadow.getPrevVideoState());
		assertTrue(manager.isPlay(0));

		manager.Release(0);
		// After Release, Seek and Stop still run with no view, and isPlay reads false.
		manager.Seek(0, 1f);
		manager.Stop(0);
		assertFalse(manager.isPlay(0));
	}

	// A non-video load is refused by the player, yet SoundManager keeps the slot marked used.
	@Test
	public void nonVideoLoadIsRefusedButKeepsSlot()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		int views = content.getChildCount();
		// The call returns id 0 but adds no view, since a VideoView track refuses non-video loads.
		assertEquals(0, manager.LoadFile(0, movie, false));
		assertEquals(views, content.getChildCount());
		// The slot still counts as used, so a -1 load finds nothing free in this one-track pool.
		assertEquals(-1, manager.LoadFile(-1, movie, true));
	}
}
