/*
 * A fixed pool of playback tracks is addressed by integer track ID. Each slot holds a
 * MediaPlayerManager, or a VideoViewManager when Create gets false for UseMediaPlayer, and all are
 * driven through SoundObjectBase calls. Create must run first: before it, and again after Term,
 * the array is null and the ID-based methods return early or return 0, false or -1. Those methods
 * ignore IDs at or past the pool size; a negative ID means every track for most calls, the first
 * free track for the loaders, and no track for the getters. Per-track volume is stored unscaled
 * and sent to the player multiplied by the master volume.
 */
package jp.daldabex.sound;

import android.app.Activity;

public class SoundManager
{
	/**
	 * Set by the first Create and never cleared in this class, so later Create calls return
	 * without rebuilding the pool.
	 */
	private boolean m_bInit = false;
	/**
	 * Decides which player class fills the pool; it is only read inside Create.
	 */
	private boolean m_bUseMediaPlayer = true;
	/**
	 * Track slots indexed by track ID, sized by MaxTrackNum; each slot's empty flag, not the slot
	 * object, records whether something is loaded.
	 */
	private SoundObjectBase[] m_SoundPlayer = null;
	/**
	 * Multiplier applied to base_volume when SetVolume pushes a volume to a track.
	 */
	private float m_MasterVolume = 1.0f;
	
	//生成
	public void Create(Activity context, int MaxTrackNum, boolean UseMediaPlayer, SoundFragment sound_fragment)
	{
		//既に初期化済み
		if(m_bInit)
		{
			return;
		}

		m_bInit = true;
		m_bUseMediaPlayer = UseMediaPlayer;
		
		if(m_bUseMediaPlayer)
		{
			m_SoundPlayer = new MediaPlayerManager[MaxTrackNum];
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				// Every slot gets a player object up front, so later loads reuse the object
				// instead of allocating one.
				m_SoundPlayer[i] = new MediaPlayerManager(context, sound_fragment);
			}
		}
		else
		{
			m_SoundPlayer = new VideoViewManager[MaxTrackNum];
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i] = new VideoViewManager(context);
			}
		}

	}

	//破棄
	public void Term()
	{
		//Android仕様、音楽プレイヤーの破棄
		for(int i=0; i < m_SoundPlayer.length; i++)
		{
			// Term runs on every slot, loaded or not, before the slot and then the array are
			// dropped.
			m_SoundPlayer[i].Term();
			m_SoundPlayer[i] = null;
		}

		m_SoundPlayer = null;
	}

	/**
	 * Only tracks that onAppPause marked with user_pause are resumed. Tracks the game paused
	 * itself stay paused.
	 */
	public void onAppResume()
	{
		for(int i=0; i < m_SoundPlayer.length; i++)
		{
			if(!m_SoundPlayer[i].empty)
			{
				if(m_SoundPlayer[i].user_pause)
				{
					m_SoundPlayer[i].Resume();
					m_SoundPlayer[i].user_pause = false;
				}
			}
		}
	}

	/**
	 * Only non-empty tracks that report playing are paused and marked with user_pause; tracks
	 * already paused stay unmarked.
	 */
	public void onAppPause()
	{
		for(int i=0; i < m_SoundPlayer.length; i++)
		{
			if(!m_SoundPlayer[i].empty)
			{
				if(m_SoundPlayer[i].isPlay())
				{
					m_SoundPlayer[i].Pause();
					m_SoundPlayer[i].user_pause = true;
				}
			}
		}
	}
	
	//解放
	public void Release(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}
		
		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		// A negative TrackID terminates every track. Each track keeps its player object, so it
		// can be loaded again.
		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].Term();
			}
		}
		else
		{
			// Unlike the all-tracks branch, a single track is terminated only when it holds
			// something.
			if(!m_SoundPlayer[TrackID].empty)
			{
				m_SoundPlayer[TrackID].Term();
			}
		}
	}
	
	//サウンドトラックの読み込み
	public int LoadFile(final int TrackID, final String pFilePath, final boolean video)
	{
		if(m_SoundPlayer == null)
		{
			return -1;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return -1;
		}

		int TrackIndex = TrackID;
		//空きトラックを探す
		if(TrackIndex < 0)
		{
			// Takes the lowest-numbered empty slot; e.g. with slots 0 and 1 loaded and slot 2
			// empty, TrackID -1 resolves to 2.
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				if(m_SoundPlayer[i].empty)
				{
					TrackIndex = i;
					break;
				}
			}
			// No free slot was found, so the caller's negative TrackID comes back unchanged as the
			// failure value.
			if(TrackIndex<0)
			{
				return TrackIndex;
			}
		}
		// An explicit ID that is already occupied is terminated first, so the new load replaces
		// it.
		if(!m_SoundPlayer[TrackIndex].empty)
		{
			m_SoundPlayer[TrackIndex].Term();
		}
		// The slot is marked occupied before the track's own LoadFile runs, and that call's
		// boolean result is not read, so the returned index does not say whether the load was
		// accepted.
		m_SoundPlayer[TrackIndex].empty = false;

		m_SoundPlayer[TrackIndex].LoadFile(pFilePath, video);

		return TrackIndex;
	}
	
	//サウンドトラックの読み込み
	public int LoadFile_URL(final int TrackID, final String pFilePath, final boolean video)
	{
		if(m_SoundPlayer == null)
		{
			return -1;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return -1;
		}

		int TrackIndex = TrackID;
		//空きトラックを探す
		if(TrackIndex < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				if(m_SoundPlayer[i].empty)
				{
					TrackIndex = i;
					break;
				}
			}
			if(TrackIndex<0)
			{
				return TrackIndex;
			}
		}
		if(!m_SoundPlayer[TrackIndex].empty)
		{
			m_SoundPlayer[TrackIndex].Term();
		}
		m_SoundPlayer[TrackIndex].empty = false;

		// Same flow as LoadFile, but the path goes to the track's URL loader.
		m_SoundPlayer[TrackIndex].LoadFile_URL(pFilePath, video);
		
		return TrackIndex;
	}

	//再生
	public void Play(final int TrackID, final boolean Loop)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}
		
		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		// Unlike Pause, Resume and Stop, Play with a negative ID starts nothing; Play also skips
		// empty tracks.
		if(TrackID < 0)
		{
			return;
		}
		if(m_SoundPlayer[TrackID].empty)
		{
			return;
		}
		m_SoundPlayer[TrackID].Play(Loop);
	}

	//一時停止
	public void Pause(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}
		
		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				// Neither the all-tracks loop nor the single-track call below filters on the empty
				// flag.
				m_SoundPlayer[i].Pause();
			}
			return;
		}
		m_SoundPlayer[TrackID].Pause();
	}

	//再開
	public void Resume(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}
		
		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].Resume();
			}
			return;
		}
		m_SoundPlayer[TrackID].Resume();
	}

	//停止
	public void Stop(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}
		
		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].Stop();
			}
			return;
		}
		m_SoundPlayer[TrackID].Stop();
	}

    //再生位置設定
    public void Seek(final int TrackID, final float playtime)
    {
        if(m_SoundPlayer == null)
        {
            return;
        }

        if(TrackID >= m_SoundPlayer.length)
        {
            return;
        }

        if(TrackID < 0)
        {
            for(int i=0; i < m_SoundPlayer.length; i++)
            {
                // playtime is passed through in the unit the track's Seek expects;
                // VideoViewManager reads it as seconds.
                m_SoundPlayer[i].Seek(playtime);
            }
            return;
        }
        m_SoundPlayer[TrackID].Seek(playtime);
    }
    
	//全体のボリューム設定。　※各ボリュームにかかってくる。
	public void SetMasterVolume(final float Volume)
	{
		// Only stored; a track picks up the new master value the next time SetVolume runs for it.
		m_MasterVolume = Volume;
	}
	//全体のボリューム取得
	public float GetMasterVolume()
	{
		return(m_MasterVolume);
	}
	
	//ボリューム設定。　0.0f～1.0f
	public void SetVolume(final int TrackID, final float Volume)
	{
		//ボリューム調整
		if(m_SoundPlayer == null)
		{
			return;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				// base_volume keeps the unscaled value for GetVolume; e.g. Volume 0.8 with master
				// 0.5 sends 0.4 to the player.
				m_SoundPlayer[i].base_volume = Volume;
				m_SoundPlayer[i].SetVolume(Volume*m_MasterVolume);
			}
			return;
		}
		
		m_SoundPlayer[TrackID].base_volume = Volume;
		m_SoundPlayer[TrackID].SetVolume(Volume*m_MasterVolume);
	}
	
	//ボリューム取得。　０．０ｆ～１．０ｆ
	public float GetVolume(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return 0.0f;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return 0.0f;
		}

		if(TrackID < 0)
		{
			return 0.0f;
		}
		// Returns the unscaled base value, not the one multiplied by the master volume.
		return(m_SoundPlayer[TrackID].base_volume);
	}

	//座標とサイズ変更
	public void SetVideoLayout(final int TrackID, final int x, final int y, final int w, final int h)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].SetVideoLayout(x, y, w, h);
			}
			return;
		}
		m_SoundPlayer[TrackID].SetVideoLayout(x, y, w, h);
	}

	//画面に合わせて自動で伸縮させるかどうか　default:可
	public void SetEnableAutoResize(final int TrackID, final boolean enable)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].SetEnableAutoResize(enable);
			}
			return;
		}

		m_SoundPlayer[TrackID].SetEnableAutoResize(enable);
	}

	//拡大縮小の種類を設定
	public void SetAutoResizeType(final int TrackID, final int type)
	{
		if(m_SoundPlayer == null)
		{
			return;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return;
		}

	    // type is an ordinal into Movie_Resize_Type.values(). A value outside that range throws
	    // ArrayIndexOutOfBoundsException.
	    SoundObjectBase.Movie_Resize_Type types[] = SoundObjectBase.Movie_Resize_Type.values();

		if(TrackID < 0)
		{
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				m_SoundPlayer[i].SetAutoResizeType(types[type]);
			}
			return;
		}

		m_SoundPlayer[TrackID].SetAutoResizeType(types[type]);
	}

	//再生時間取得　ミリセカンド
	public int GetLength(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return 0;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return 0;
		}
		
		if(TrackID < 0)
		{
			// A negative ID names no single track to query, so 0 is returned, as in the other
			// getters below.
			return 0;
		}
		return m_SoundPlayer[TrackID].GetLength();
	}
	
	//再生位置取得　ミリセカンド
	public int GetPosition(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return 0;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return 0;
		}
		
		if(TrackID < 0)
		{
			return 0;
		}
		return m_SoundPlayer[TrackID].GetPosition();
	}

	//幅取得
	public int GetVideoWidth(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return 0;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return 0;
		}
		
		if(TrackID < 0)
		{
			return 0;
		}
		return m_SoundPlayer[TrackID].GetVideoWidth();
	}

	//高さ取得
	public int GetVideoHeight(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return 0;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return 0;
		}
		
		if(TrackID < 0)
		{
			return 0;
		}

		return m_SoundPlayer[TrackID].GetVideoHeight();
	}

	//演奏中かどうか
	public boolean isPlay(final int TrackID)
	{
		if(m_SoundPlayer == null)
		{
			return false;
		}

		if(TrackID >= m_SoundPlayer.length)
		{
			return false;
		}

		boolean isPlaying = false;

		if(TrackID < 0)
		{
			// With a negative ID the result is true if any track reports playing; the loop stops
			// at the first one.
			for(int i=0; i < m_SoundPlayer.length; i++)
			{
				if(m_SoundPlayer[i].isPlay())
				{
					isPlaying = true;
					break;
				}
			}
		}
		else
		{
			isPlaying = m_SoundPlayer[TrackID].isPlay();
		}

		return isPlaying;
	}
}
