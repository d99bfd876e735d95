/*
 * Starts the activity and checks that the SoundFragment it hosts has an empty layout and has
 * registered with the engine.
 */
package jp.daldabex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.daldabex.ActivityGroupActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	// The launcher hosts SoundFragment, which inflates its layout and registers with the engine.
	@Test
	public void activityStartsFragmentAndRegistersWithEngine()
	{
		ActivityGroupActivity activity = Robolectric.buildActivity(ActivityGroupActivity.class).setup().get();
		SoundFragment fragment = (SoundFragment) activity.getFragmentManager().getFragments().get(0);

		assertTrue(fragment.getView() instanceof FrameLayout);
		// A new fragment holds no track views; a video load adds them later.
		assertEquals(0, ((FrameLayout) fragment.getView()).getChildCount());
		// Registration records the fragment's identity hash code in the engine.sound_object system
		// property.
		assertEquals(String.valueOf(System.identityHashCode(fragment)), System.getProperty("engine.sound_object"));
	}
}
