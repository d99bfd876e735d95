package jp.daldabex;

import android.app.Activity;
import android.os.Bundle;

import jp.daldabex.sound.SoundFragment;

// The launcher: hosts SoundFragment and passes the app's pause and resume on to it.
public class ActivityGroupActivity extends Activity
{
	public static ActivityGroupActivity m_Instance;

	static
	{
		// The game's native engine, which calls SoundFragment and is called back by it.
		System.loadLibrary("engine");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Instance = this;
		MainFragment.LocalDocuments_Path = getFilesDir().getAbsolutePath() + "/";
		getFragmentManager().beginTransaction().add(android.R.id.content, new SoundFragment()).commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SoundFragment.resume();
	}

	@Override
	protected void onPause()
	{
		SoundFragment.pause();
		super.onPause();
	}
}
