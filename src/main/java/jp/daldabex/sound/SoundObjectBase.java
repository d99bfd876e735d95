package jp.daldabex.sound;

/**
 * One track of SoundManager's pool: the state SoundManager keeps per track and the calls it
 * forwards to the track's player.
 */
public abstract class SoundObjectBase
{
	// SoundManager.SetAutoResizeType maps an int to values()[n], so the order is fixed.
	public enum Movie_Resize_Type
	{
		Manual,
		VideoSize,
		FullScreen,
		FitWidth,
		FitHeight,
		FitAuto
	}

	public boolean empty = true;
	// Set when the app's pause stopped this track, so the app's resume restarts it.
	public boolean user_pause = false;
	// The track volume before the master volume is applied.
	public float base_volume = 1.0f;
	public boolean loop_play = false;
	public int id;

	public abstract void Term();
	public abstract boolean LoadFile(String path, boolean bVideo);
	public abstract boolean LoadFile_URL(String url, boolean bVideo);
	public abstract void Play(boolean bLoop);
	public abstract void Pause();
	public abstract void Resume();
	public abstract void Stop();
	public abstract void Seek(float position);
	public abstract void SetVolume(float fVolume);
	public abstract void SetVideoLayout(int x, int y, int w, int h);
	public abstract void SetEnableAutoResize(boolean be);
	public abstract void SetAutoResizeType(Movie_Resize_Type t);
	public abstract int GetLength();
	public abstract int GetPosition();
	public abstract int GetVideoWidth();
	public abstract int GetVideoHeight();
	public abstract boolean isPlay();
}
