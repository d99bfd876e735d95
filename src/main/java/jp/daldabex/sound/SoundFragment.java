package jp.daldabex.sound;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bandainamcoent.blackcloverinfiniteknights.R;

import jp.daldabex.ActivityGroupActivity;

public class SoundFragment extends Fragment{
	// サウンドマネージャ保持インスタンス
	private SoundManager m_SndManager;
	private int buffer_num = 1;
	/**
	 * Set in onActivityCreated and cleared in onDestroy; outside that the static resume() and
	 * pause() do nothing.
	 */
	private static SoundFragment m_Instance;
	private boolean m_bUseMediaPlayer = true;
	
	//ムービー再生終了通知
	public void MovieEnd(int id){
		// The id is dropped; the native side is told only that a movie ended.
		PlayMovieEnd();
	}
	
	// 各生成メソッド呼び出し（固定部分）
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		return inflater.inflate(R.layout.flagment, container, false);
	}

	//擬似的なイニシャライズメソッド
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// シングルトンインスタンス設定
		m_Instance = this;

		// サウンドマネージャ初期化
		m_SndManager = new SoundManager();
		m_SndManager.Create( ActivityGroupActivity.m_Instance, buffer_num, m_bUseMediaPlayer, this );
        // Registered only after m_SndManager is built, since every public method here forwards to
        // it.
        SetSoundActivityJavaObject();
	}
	
	//デストラクタ
	@Override
	public void onDestroy(){
		// サウンドマネージャ解放
		super.onDestroy();
		// Releases all players and views when the fragment is destroyed, and stops the static
		// resume() and pause() from reaching the released manager.
		m_SndManager.Term();
		if(m_Instance == this) m_Instance = null;
	}
	
	public static void resume() {
		if(m_Instance!=null){
			m_Instance.m_SndManager.onAppResume();
		}
    }
	public static void pause() {
		if(m_Instance!=null){
			m_Instance.m_SndManager.onAppPause();
		}
    }
    
	/**
	 * オーディオ生成
	 * @param id オーディオを識別するためのID
	 * @param path 読み込むオーディオのファイルパス
	 * @param bVideo ビデオを読み込むフラグ
	 */
    public int LoadFile(int id,String path, boolean bVideo){
    	// Returns whatever SoundManager gives for this id.
    	return m_SndManager.LoadFile(id, path, bVideo);
    }
    public int LoadFile_URL(int id,String url, boolean bVideo){
    	return m_SndManager.LoadFile_URL(id, url, bVideo);
    }
    public void Release(int id){
    	m_SndManager.Release(id);
    }
    
	/**
	 * オーディオ再生
	 * @param id 対象オーディオのID
	 * @param bLoop ループフラグ
	 */
    public void Play(int id, boolean bLoop){
    	m_SndManager.Play(id, bLoop);
    }
	/**
	 * オーディオ一時停止
	 * @param id 対象オーディオのID
	 */
    public void Pause(int id){
    	m_SndManager.Pause(id);
    }
	/**
	 * オーディオ再開
	 * @param id 対象オーディオのID
	 */
    public void Resume(int id){
    	m_SndManager.Resume(id);
    }
	/**
	 * オーディオ停止
	 * @param id 対象オーディオのID
	 */
    public void Stop(int id){
    	m_SndManager.Stop(id);
    }
	/**
	 * オーディオシーク
	 * @param id 対象オーディオのID
	 * @param sec シーク位置（秒）
	 */
    public void Seek(int id, float sec){
    	m_SndManager.Seek(id, sec);
    }
    
	/**
	 * オーディオ音量設定（個別）
	 * @param id 対象オーディオのID
	 * @param fVolume 音量設定値（0.0f～1.0f）
	 */
    public void SetVolume(int id,float fVolume){
    	m_SndManager.SetVolume(id, fVolume);
    }
    public float GetVolume(int id){
    	return m_SndManager.GetVolume(id);
    }
	
    public void SetVideoLayout(int id,int x, int y, int w, int h){
    	m_SndManager.SetVideoLayout(id, x, y, w, h);
    }
    public void SetEnableAutoResize(int id,boolean be){
    	m_SndManager.SetEnableAutoResize(id, be);
    }
    public void SetAutoResizeType(int id,int t){
    	// The resize type arrives as an int and is passed on unchanged for SoundManager to map.
    	m_SndManager.SetAutoResizeType(id, t);
    }
    
	/**
	 * ビデオの再生長を取得する
	 * @param id オーディオを識別するためのID
	 * @return 再生時間(ms)
	 */
    public int GetLength(int id){
    	return m_SndManager.GetLength(id);
    }
    
	/**
	 * ビデオの再生位置を取得する
	 * @param id オーディオを識別するためのID
	 * @return 再生位置(ms)
	 */
    public int GetPosition(int id){
    	return m_SndManager.GetPosition(id);
    }
    
    public int GetVideoWidth(int id){
    	return m_SndManager.GetVideoWidth(id);
    }
    public int GetVideoHeight(int id){
    	return m_SndManager.GetVideoHeight(id);
    }
    
    public boolean isPlay(int id){
    	return m_SndManager.isPlay(id);
    }
    
    // マスター音量設定
    public void SetMasterVolume(float fVolume){
    	m_SndManager.SetMasterVolume(fVolume);
    }
    public float GetMasterVolume(){
    	return m_SndManager.GetMasterVolume();
    }
        
    /**
     * Implemented in native code; called when a one-shot movie ends or is tapped away.
     */
    private native void PlayMovieEnd();
    //===========================
    // タッチイベント
    //===========================
	private native void setTouch(int action, int x, int y);
	
	//=================================
	// イニシャライズ
	//=================================
	private native void SetSoundActivityJavaObject();
}
