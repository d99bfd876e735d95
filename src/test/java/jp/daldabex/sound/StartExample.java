package jp.daldabex.sound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.MainFragment;

/**
 * Starts the app and, doing the native engine's part, loads the test asset bgm/a.wav through
 * SoundFragment, plays it and prints what the track reports. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		// The device's part: the media length, read from the asset's own header.
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new File("src/test/assets/bgm/a.wav"));
		int lengthMs = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthMs, 0));

		ActivityGroupActivity activity = Robolectric.buildActivity(ActivityGroupActivity.class).setup().get();
		SoundFragment fragment = (SoundFragment) activity.getFragmentManager().getFragments().get(0);

		int id = fragment.LoadFile(-1, MainFragment.LocalDocuments_Path + "bgm/a.wav", false);
		fragment.Play(id, false);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("track " + id + ": isPlay=" + fragment.isPlay(id)
				+ " length=" + fragment.GetLength(id) + "ms position=" + fragment.GetPosition(id) + "ms");
	}
}
