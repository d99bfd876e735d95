/*
 * Plays one sound or movie through an Android MediaPlayer. LoadFile and LoadFile_URL first tear
 * down any earlier player with Term, then on the UI thread create a player, set its source and
 * prepare it; for movies, InitVideoView adds a SurfaceView whose holder callbacks attach the
 * display. Playback starts only when the prepared listener and the surface callbacks agree,
 * through the shared prepear_flag, play_flag and, for movies, view_init_flag, which Play, Pause,
 * Resume and Stop also read and write. AutoResize places the view from the screen and video sizes,
 * and completion or a tap on a non-looping movie stops it, notifies the fragment and parks the
 * view off-screen.
 */
package jp.daldabex.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.IOException;

import jp.daldabex.AssetLoader;
import jp.daldabex.DebugLog;
import jp.daldabex.MainFragment;

// MediaPlayerを使ってサウンド・ムービーを再生するクラス
public class MediaPlayerManager extends SoundObjectBase
{
	private Activity parent_context;
	private SoundFragment sound_fragment;
	private boolean view_auto_resize = true;
	/**
	 * Box used by the Manual resize type; pos_x and pos_y are also the origin for VideoSize.
	 */
	private int pos_x,pos_y,width,height;//setVideoLayout用
	private SoundObjectBase.Movie_Resize_Type type = SoundObjectBase.Movie_Resize_Type.FitAuto;

	private MediaPlayer mp = null;
	private SurfaceHolder myHolder = null;
	/**
	 * play_flag means playback is wanted, prepear_flag is set only in onPrepared, and
	 * view_init_flag is set once the surface has reported.
	 */
	private boolean play_flag = false, prepear_flag = false,view_init_flag = false;
	private boolean loop_flag = false;
	private MySurfaceView surfaceView = null;
	private boolean movie;
	/**
	 * Set in surfaceDestroyed and cleared in surfaceCreated; while set, Resume does not start the
	 * player and surfaceCreated restarts without a new layout.
	 */
	private boolean surface_lost = false;

	public MediaPlayerManager(Activity activity,SoundFragment fragment){
        mp = null;
        empty = true;
        parent_context = activity;
		sound_fragment = fragment;
		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;
    }
	
	//マネージャーの初期化
	protected void CreateMediaPlayer(){
		mp = new MediaPlayer();
		mp.setLooping( loop_flag );
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			public void onPrepared(MediaPlayer media){
				prepear_flag = true;
				// play_flag is forced on here, so the check below reduces to "audio, or movie
				// whose surface is ready"; a movie whose surface is not ready yet is started later
				// by surfaceChanged or surfaceCreated, which see prepear_flag already set.
				play_flag = true;
				if( play_flag &&  (!movie || (movie && view_init_flag) ) ){
					if( surfaceView != null && media != null && myHolder != null ){
						media.setDisplay(myHolder);
						AutoResize();
					}
					media.start();
				}
   			}
		});
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// loop_play is set by Play; looping players never reach the stop and notify path.
				if(loop_play == false) {
					//終了処理
					Stop();
					if( movie ) {
						sound_fragment.MovieEnd(id);
						// Setting the flag before SetSizeData forces the 1x1 box at (-1,-1), and
						// AutoResize and SetVideoLayout then return early, so the view stays
						// parked until InitVideoView builds a new one.
						surfaceView.m_bDestoryFlag = true;
						surfaceView.SetSizeData(-1, -1, 1, 1);
						parent_context.runOnUiThread(new Runnable() {
							public void run() {
								surfaceView.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			}
        });
	}
	
	/**
	 * Remembers the last box it was given; onSizeChanged re-applies it so a layout pass from the
	 * MATCH_PARENT params does not undo the size, and m_width 0 means no box has been set yet.
	 */
	protected class MySurfaceView extends SurfaceView {
		private int m_width = 0;
		private int m_height = 0;
		private int m_pos_x;
		private int m_pos_y;
		public boolean m_bDestoryFlag;

		public MySurfaceView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if (m_width != 0) {
				this.layout(m_pos_x, m_pos_y, m_pos_x + m_width, m_pos_y + m_height);
			}
		}

		/**
		 * Example: SetSizeData(10, 20, 330, 260) places the view at (10, 20) with size 320x240.
		 */
		public void SetSizeData(int left, int top, int right, int bottom) {
			m_pos_x = left;
			m_pos_y = top;
			m_width = right - left;
			m_height = bottom - top;
			if (m_bDestoryFlag) {
				m_pos_x = -1;
				m_pos_y = -1;
				m_width = 1;
				m_height = 1;
			}

			this.layout(m_pos_x, m_pos_y, m_pos_x + m_width, m_pos_y + m_height);
		}
	}
	
	//マネージャーの終了処理
	public void Term(){
		if(mp!=null){
			// The player is stopped only if playback was wanted, but it is released in every case.
			if(play_flag){//再生してたら止める
				mp.stop();
			}
			mp.release();
		}
		
		if(surfaceView != null){
			// Read now: off the UI thread the run below comes after the flags are reset.
			final boolean view_shown = view_init_flag;
			parent_context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(view_shown)
					{
						surfaceView.setVisibility(View.INVISIBLE);
						parent_context.unregisterForContextMenu(surfaceView);
					}
					// This may run later on the UI thread, so the flags below can be reset before
					// surfaceView becomes null.
					surfaceView = null;
				}
			});
		}
		
		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;
		
		empty = true;
		
		mp = null;
	}
	
	//ビューの初期化
	protected void InitVideoView(){
		// Stays false until a surface callback fires, so Play and onPrepared hold back a movie
		// until then.
		view_init_flag = false;
		//非同期スタイルの場合は、読み込み中はエラーになるので、onPrepared以外でのbuffer(),getCurrentPosition()呼び出しは禁止
		//メインアクティビティのView追加とSurfaceViewのタッチイベント処理
   		parent_context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				surfaceView = new MySurfaceView(parent_context);
				surfaceView.m_bDestoryFlag = false;
                // Puts the video above the window's other content so it is not hidden behind it.
                surfaceView.setZOrderOnTop(true);
                surfaceView.setZOrderMediaOverlay(true);
                surfaceView.setLongClickable(false);
   				parent_context.addContentView(surfaceView, new LinearLayout.LayoutParams(
   						LinearLayout.LayoutParams.MATCH_PARENT,
   						LinearLayout.LayoutParams.MATCH_PARENT));
   				surfaceView.setSoundEffectsEnabled(false);
				myHolder = surfaceView.getHolder();
			  	myHolder.setFormat(PixelFormat.TRANSLUCENT);//透明の
				myHolder.addCallback(new SurfaceHolder.Callback() {
					// Attaches the display, lays out the view and starts playback once the player
					// is prepared and not already playing.
					public void surfaceChanged( SurfaceHolder holder, int format,int width, int height ) {
				        //MediaPlayerのDisplayのセット
						if( mp == null ) return;
						mp.setDisplay( holder );
						myHolder = holder;//ホルダーの保存
						//ビューの調整
						AutoResize();
						surfaceView.requestFocus();
						view_init_flag = true;
						play_flag = true;
					  	
					  	//play_flagが有効なら再生
		    			if( play_flag && prepear_flag && !mp.isPlaying() ){
		    				mp.start();
		    			}
			        }
				    public void surfaceCreated( SurfaceHolder holder ) {
				    	//サーフェイスの作成 実際はchanged()も呼ばれるのであんまりないらしい
						if( mp == null ) return;
						
						mp.setDisplay(holder);
						myHolder = holder;//ホルダーの保存
						
			    		// A surface that returns after surfaceDestroyed only resumes if playback
			    		// was prepared and wanted; it does not re-layout or force play_flag.
			    		if( surface_lost ) {
			    			if( prepear_flag && play_flag ){
			    				mp.start();
			    			}
			    		}
			    		else {
			    			//ビューの調整
			    			AutoResize();
			    			surfaceView.requestFocus();
			    			view_init_flag = true;
							play_flag = true;
			    			
			    			//play_flagが有効なら再生
			    			if( play_flag && prepear_flag && !mp.isPlaying() ){
			    				mp.start();
			    			}
			    		}
			    		
			    		surface_lost = false;
				    }
				    public void surfaceDestroyed( SurfaceHolder holder ) {
				    	//サーフェイスの破棄
				    	if( mp != null ) mp.setDisplay(null);
						myHolder = null;
						surface_lost = true;
				    }
				});

	   			// A tap does nothing until the view is ready and playback is wanted.
	   			surfaceView.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						//ループ再生でなければタップで停止
						if( play_flag && view_init_flag ) {
							//再生終了ムービーの場合は通知
							if( loop_play == false ){
								Stop();
								if(movie){
									sound_fragment.MovieEnd(id);
									surfaceView.m_bDestoryFlag = true;
									surfaceView.SetSizeData(-1, -1, 1, 1);
									parent_context.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											surfaceView.setVisibility(View.INVISIBLE);
										}
									});
								}
							}
						}
					}
	   			});
	   		}
   		});
	}
	
	// ファイルを指定して読み込み
	public boolean LoadFile( String path, boolean bVideo ){
		// Returns true at once; the actual load runs later on the UI thread and failures there are
		// not reported back.
		AssetLoader.AssetFlush();
		
		//ターミネート
		Term();

		parent_context.runOnUiThread( new MyRunable(path, bVideo){
			public void run(){
				CreateMediaPlayer();
				DebugLog.v( "MeditPlayer", "Path:"+_Path+":video:"+_bVideo );
				prepear_flag = false;
                
				// Stays true if opening the path as a plain file fails, which selects the asset
				// fallback below.
				boolean result = true;
		        try {
		        	FileInputStream fi = new FileInputStream(_Path);
		        	mp.setDataSource(fi.getFD());
		          	fi.close();
		          	mp.prepareAsync();
					result = false;
				} catch (Exception e) {
				}
		        
				//アセットから読み込み
                if( result == true ) {
                	String relPath = "";

					// The local documents prefix is stripped and a single leading underscore is
					// dropped; otherwise the path is used as-is, so "_movie/op.mp4" becomes the
					// asset "movie/op.mp4".
					if (_Path.indexOf(MainFragment.LocalDocuments_Path) == 0) //ローカルからの読み込みのときではファイル先頭に長いパスがついている
					{
						relPath = _Path.substring(MainFragment.LocalDocuments_Path.length());
					} else if (_Path.indexOf('_') == 0) {
						relPath = _Path.substring(1);
					} else {
						relPath = _Path;
					}

					try {
						DebugLog.v("MeditPlayer", "PathChange:" + relPath);
						AssetFileDescriptor asset_fd = parent_context.getAssets().openFd(relPath);
						mp.setDataSource(asset_fd.getFileDescriptor(), asset_fd.getStartOffset(), asset_fd.getLength());
						asset_fd.close();
						// Assets are prepared synchronously on the UI thread, unlike the
						// asynchronous file path above.
						mp.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						// On failure empty stays true and no view is created.
						return;
					}
				}
                
                movie = _bVideo;
                if( movie ){
                	InitVideoView();
                }

				empty = false;
			}
		});
		return true;
	};
	
	// URLを指定して読み込み
	public boolean LoadFile_URL( String url, boolean bVideo ){
		// Same flow as LoadFile but the source is a parsed URI and there is no asset fallback.
		prepear_flag = false;
		Term();
		
		parent_context.runOnUiThread( new MyRunable(url, bVideo){
			public void run(){
				CreateMediaPlayer();
				Uri uri = Uri.parse( _Path );
				try{
					mp.setDataSource( parent_context, uri );
					mp.prepareAsync();
				}catch (Exception e){
					e.printStackTrace();
					return;
				}
				movie = _bVideo;
				if( movie ){
                	InitVideoView();
                }
				empty = false;
			}
		});

		return true;
	}

	public void Play( boolean bLoop ){
		// A repeated Play while playback is wanted is ignored, so loop settings cannot change
		// mid-play.
		if(play_flag) return;//すでに再生中はスキップ
		loop_play = bLoop;
		loop_flag = bLoop;
		play_flag = true;
		if( mp != null ){
			mp.setLooping(loop_flag);
			// Restarts from the start; because Stop only pauses, Play after Stop works without
			// preparing again.
			mp.seekTo(0);
			AutoResize();
	    	// If the player is not prepared yet, only play_flag is set and the prepared or surface
	    	// callbacks start it.
	    	if( prepear_flag ){
	    		if(movie){
	    			if( view_init_flag ) mp.start();
				}else mp.start();
		    }
		}
	}
	public void Pause(){
		if(!play_flag) return;//すでに停止中はスキップ
		if( mp != null ){
			if(mp.isPlaying()) mp.pause();
		}
		play_flag = false;
	}
	public void Resume(){
		if(play_flag) return;//すでに再生中はスキップ
		// While the surface is lost the player is not started, but play_flag is still set so
		// surfaceCreated restarts it.
		if( mp != null && surface_lost == false && !mp.isPlaying()) mp.start();
		play_flag = true;
	}
	public void Stop(){
		if(!play_flag) return;//すでに停止中はスキップ
		if( mp != null ){
			// Paused, not stopped: a stopped player would have to be prepared again before Play
			// could seek and start it.
			mp.pause();
		}
		play_flag = false;
	}
	public void Seek(float position){
		if(mp != null) {
			// Seconds to milliseconds, e.g. 2.5f seeks to 2500 ms.
			mp.seekTo((int) (position * 1000.0f));
		}
	}
	
	public void SetVolume(float fVolume){
		// Out-of-range values are ignored, so 1.2f leaves the volume unchanged.
		if(fVolume < 0.0f || fVolume > 1.0f ) return;
		//音量設定
		if( mp != null ) mp.setVolume(fVolume, fVolume );
	}
	
	//ビューのレイアウトの自動調整
	protected void AutoResize(){
		//その他の情報更新
		if( surfaceView == null ) return;
		if( view_auto_resize == false ) return;
		if( surfaceView.m_bDestoryFlag ) return;
		
		//スクリーンのサイズ調整
		Display disp = ((WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point pnt = new Point();
		disp.getSize(pnt);
		
		switch( type ){
		case Manual:
			surfaceView.SetSizeData( pos_x, pos_y, pos_x+width, pos_y+height );
			break;
		case VideoSize:
			surfaceView.SetSizeData( pos_x, pos_y, pos_x+mp.getVideoWidth(), pos_y+mp.getVideoHeight() );
			break;
		case FullScreen:
			surfaceView.SetSizeData( 0, 0, pnt.x, pnt.y);
			break;
		// Example: a 1080x1920 screen with a 1280x720 video gives a scale of 0.84375, a height of
		// 607 and an offset of 656, so the box is (0, 656, 1080, 1263).
		case FitWidth:
		{
			float scale = (float)pnt.x/mp.getVideoWidth();
			int h = (int)(mp.getVideoHeight()*scale);
			int sub = (int)((pnt.y-h)*0.5f);
			surfaceView.SetSizeData( 0, sub, pnt.x, h+sub );
		}
			break;
		case FitHeight:
		{
			float scale = (float)pnt.y/mp.getVideoHeight();
			int w = (int)(mp.getVideoWidth()*scale);
			int sub = (int)( (pnt.x-w)*0.5f );
			surfaceView.SetSizeData( sub, 0, w+sub, pnt.y );
		}
			break;
		// Uses the smaller scale so the whole video fits. Example: a 1920x1080 screen with a
		// 640x480 video gives scales 3.0 and 2.25, so the width becomes 1440, the offset 240 and
		// the box (240, 0, 1680, 1080).
		case FitAuto:
		{
			float width_scale = (float)pnt.x/mp.getVideoWidth();
			float height_scale = (float)pnt.y/mp.getVideoHeight();
			if( width_scale < height_scale ){
				int h = (int)(mp.getVideoHeight()*width_scale);
				int sub = (int)((pnt.y-h)*0.5f);
				surfaceView.SetSizeData( 0, sub, pnt.x, h+sub );
			}
			else {
			    	int w = (int)(mp.getVideoWidth()*height_scale);
				int sub = (int)( (pnt.x-w)*0.5f );
				surfaceView.SetSizeData( sub, 0, w+sub, pnt.y );				
			}
		}
		} 
        
	}
	
	/**
	 * Switches the type to Manual so later AutoResize calls keep this box; the values are stored
	 * even when there is no view yet.
	 */
	public void SetVideoLayout(int x, int y, int w, int h){
		pos_x = x;
		pos_y = y;
		width = w;
		height = h;
		
		type = SoundObjectBase.Movie_Resize_Type.Manual;
		if( surfaceView == null ) return;
		if( surfaceView.m_bDestoryFlag ) return;
		
		//セットされたパラメータを使用して再配置
		surfaceView.SetSizeData( x, y, x+w, y+h );
	}
	
	/**
	 * When disabled, AutoResize does nothing, but SetVideoLayout still moves the view.
	 */
	public void SetEnableAutoResize(boolean be){
		//自動調整有効フラグを設定
		view_auto_resize = be;
	}

	public void SetAutoResizeType(SoundObjectBase.Movie_Resize_Type t){
		type = t;
	}
	
	/**
	 * Milliseconds, or -1 until the player is prepared.
	 */
	public int GetLength(){
		if(mp!=null&&prepear_flag)return mp.getDuration();
		return -1;
	}
	public int GetPosition(){
		if(mp!=null&&prepear_flag)return mp.getCurrentPosition();
		return -1;
	}
	public int GetVideoWidth(){
		if(mp!=null&&prepear_flag)return mp.getVideoWidth();
		return 0;//エラーの場合は安全なマイナスじゃなくて0を返す
	}
	public int GetVideoHeight(){
		if(mp!=null&&prepear_flag)return mp.getVideoHeight();
		return 0;//エラーの場合は安全なマイナスじゃなくて0を返す
	}
	
	public boolean isPlay(){
		return play_flag;
	}
	
	/**
	 * Carries the path and video flag into the runnable posted to the UI thread.
	 */
	protected abstract class MyRunable implements Runnable{
		protected String _Path;
		protected boolean _bVideo;
		
		public MyRunable(String path,boolean bVideo){
			_Path = path;
			_bVideo = bVideo;
		}
		
		public abstract void run();
	}
	protected abstract class MyParamRunable implements Runnable{
		protected float param;
		
		public MyParamRunable(float value){
			param = value;
		}
		
		public abstract void run();
	}
	
}
