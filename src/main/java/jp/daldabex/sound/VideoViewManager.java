/*
 * Each track plays one video file or URL in a VideoView that this class creates, adds over the
 * activity's content and later removes, both on the UI thread via runOnUiThread. LoadFile or
 * LoadFile_URL stores the source and schedules InitVideoView. The view's onPrepared callback
 * records the video size, lays the view out through AutoResize and sets prepear_flag. play_flag
 * holds a play request: Play before preparation only sets it and onPrepared starts playback, while
 * Play after preparation seeks to 0 and starts at once. videoView, play_flag and prepear_flag are
 * written both from the caller's thread and from UI-thread callbacks.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.IOException;

import jp.daldabex.DebugLog;
import jp.daldabex.MainFragment;
import jp.daldabex.ViewData;

public class VideoViewManager extends SoundObjectBase
{
	//プライベート変数
	private boolean view_auto_resize = true;									//**自動的に画面サイズに引き延ばすかどうか
	private Movie_Resize_Type type = Movie_Resize_Type.FitAuto;				//**拡大比率の設定
	private Activity parent_context;											//**VideoViewを管理しているアクティビティ
	private String file_path;													//**動画の場所
	private Uri file_uri;														//**動画の場所
	/**
	 * Copy of the video argument of the last load; both loaders return before reaching it when
	 * video is false.
	 */
	private boolean movie;	
	private MyVideoView videoView = null;										//**動画表示用ビュー
	/**
	 * True from Play or Resume until Pause or Stop, and it can be true before the video is
	 * prepared.
	 */
	private boolean play_flag = false;
	/**
	 * Cleared by each load and set in onPrepared; Play starts the view directly only when it is
	 * true.
	 */
	private boolean prepear_flag = false;
	/**
	 * Rectangle stored by SetVideoLayout, used whole by the Manual resize type and for its
	 * position only by VideoSize.
	 */
	private int pos_x,pos_y,width,height;

	public VideoViewManager(Activity activity)
	{
		videoView = null;
		// A new track starts empty, so SoundManager's free-slot search can pick it.
		empty = true;
		parent_context = activity;
		play_flag = false;
		prepear_flag = false;
	}
	
	protected class MyVideoView extends VideoView
	{
		public ViewData myData = new ViewData();
		/**
		 * Natural video size filled in onPrepared; it stays 0 until then, and the size getters
		 * return that 0.
		 */
		public int video_width;
		public int video_height;

		public MyVideoView(Context context)
		{
			super(context);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	//再生終了処理
	protected void PlayFinish()
	{
		// This runs on completion and also on any touch of the view. Unless loop_play is set, the
		// track is stopped and released; a playing loop starts again.
		DebugLog.v("Movie", "onCompletion");
		if(loop_play==false)
		{
			Stop();
			Term();
		}
		else if(play_flag) videoView.start();
	}

	@Override
	public void Term()
	{
		if(videoView!=null)
		{
			// The view is removed and dropped later on the UI thread, but empty is set at once, so
			// the slot reads as free before videoView is null.
			parent_context.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					parent_context.unregisterForContextMenu(videoView);
					((ViewGroup)videoView.getParent()).removeView(videoView);
					videoView = null;
				}});
		}
		empty = true;
	}


	/**
	 * Must follow setting file_path or file_uri, because the runnable reads them later on the UI
	 * thread; SoundManager terminates an occupied track before loading, so one view exists per
	 * track.
	 */
	protected void InitVideoView()
	{
		parent_context.runOnUiThread(new Runnable(){
		@Override
			public void run(){

				videoView = new MyVideoView(parent_context);
				videoView.setVisibility(View.INVISIBLE);										//見えなくする。
				videoView.myData.mView = videoView;

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						videoView.video_width = mp.getVideoWidth();									//動画サイズ
						videoView.video_height = mp.getVideoHeight();								//動画サイズ
						AutoResize();																//ビデオビューとしてのレイアウト設定
						prepear_flag = true;
						// If Play ran before preparation, play_flag is already true, and this is
						// where playback actually begins.
						if(play_flag==true)
						{
							videoView.start();														//ビデオの再生をスタート
						}

						}});
		
				videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						PlayFinish();
				}
				});

				videoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						PlayFinish();
						// Returning false leaves the touch event unconsumed after PlayFinish has
						// run.
						return false;
					}
				});
				
				   //SurfaceViewの背景を透明にする
			    videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
			    //SurfaceViewを前面に
			    videoView.setZOrderOnTop(true);
			    videoView.setZOrderMediaOverlay(true);

				// A null file_path, as set by LoadFile_URL, selects the parsed URI instead of a
				// path.
				if(file_path==null)
				{
					videoView.setVideoURI(file_uri);
				}
				else
				{
					videoView.setVideoPath(file_path);
				}
				
				// The view is added over the activity's existing content at MATCH_PARENT size.
				parent_context.addContentView(videoView,new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT
					));

			
		}});
	}

	protected void AutoResize()
	{
		// Called from onPrepared and from Play; it returns before reading the display when there
		// is no view or auto resize is off.
		if(videoView==null)return;
		if(view_auto_resize==false)return;
		
		WindowManager wm = (WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float scale;
		
		// Each case passes a left, top, right, bottom rectangle to the view's ViewData.
		switch(type)
		{
			case Manual:
				videoView.myData.SetLayout(pos_x,pos_y,pos_x+width,pos_y+height);
			break;
			
			case VideoSize:
				videoView.myData.SetLayout(pos_x,pos_y,pos_x+videoView.video_width,pos_y+videoView.video_height);
			break;
			
			//フルスクリーン
			case FullScreen:
				videoView.myData.SetLayout(0,0,size.x,size.y);
			break;
			
			//幅全部
			case FitWidth:
				// Scales to the screen width and centres vertically; e.g. a 1280x720 video on a
				// 1920x1080 screen gives scale 1.5, h 1080 and y 0.
				scale = (float)size.x / videoView.video_width;
				int h = (int)(videoView.video_height * scale);
				int y = (int)((size.y-h)*0.5f);
				videoView.myData.SetLayout(0,y,size.x,y+h);
			break;
			
			//高さ全部
			case FitHeight:
				scale = (float)size.y / videoView.video_height;
				int w = (int)(videoView.video_width * scale);
				int x = (int)((size.x-w)*0.5f);
				videoView.myData.SetLayout(x,0,x+w,size.y);
			break;


			//縦横比率を自動で調整
			case FitAuto:
			
				// The smaller scale fits the whole video on screen; e.g. 1280x720 on a 1080x1920
				// screen gives w_scale 0.84375 and h_scale 2.67, so h is 607, y is 656 and the
				// rectangle is (0, 656, 1080, 1263).
				float w_scale = (float)size.x / videoView.video_width;
				float h_scale = (float)size.y / videoView.video_height;
				if(w_scale < h_scale)
				{
					h = (int)(videoView.video_height * w_scale);
					y = (int)((size.y-h)*0.5f);
					videoView.myData.SetLayout(0,y,size.x,y+h);
				}
				else
				{
					w = (int)(videoView.video_width * h_scale);
					x = (int)((size.x-w)*0.5f);
					videoView.myData.SetLayout(x,0,x+w,size.y);
				}
			break;

			default:
			break;
		}
	}

	@Override
	public boolean LoadFile(final String pFilePath, final boolean video)
	{
		// No state is touched before this return.
		if(video == false)return false;							//ビデオだけ受け付ける
		
		DebugLog.v("VideoView", "Path:" + pFilePath+":video:"+video);
		
		prepear_flag = false;
		file_path = pFilePath;
		
		//外部ディレクトリ
		boolean b_from_asset = false;
		try {
			// Opening a FileInputStream tests whether the path is a readable file; any exception
			// switches to checking the app's assets.
			FileInputStream fis = new FileInputStream(pFilePath);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			b_from_asset = true;
		}
		
		if(b_from_asset==true)
		{
			//アセットディレクトリ
			String assetFilePath;
			
			if(pFilePath.indexOf(MainFragment.LocalDocuments_Path)==0)
			{
				// A path under MainFragment.LocalDocuments_Path is mapped into the Data asset
				// folder; e.g. LocalDocuments_Path + "/m.mp4" becomes "Data/m.mp4".
				assetFilePath = "Data" + pFilePath.substring(MainFragment.LocalDocuments_Path.length());
			}
			else
			{
				assetFilePath = pFilePath;
			}
			
			try
			{
				DebugLog.v("MeditPlayer", "PathChange:" + assetFilePath);
				AssetFileDescriptor fd;
				fd = parent_context.getAssets().openFd(assetFilePath);
				fd.close();
				// The asset path is only probed with openFd; file_path keeps the caller's path
				// whether or not the probe succeeds.
				file_path = pFilePath;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		movie = video;
		if(movie)
		{
			InitVideoView();
		}

		empty = false;
		return(true);
	}

	@Override
	public boolean LoadFile_URL(final String pFilePath, final boolean video)
	{
		if(video == false)return false;								//ビデオだけ受け付ける

		// Clearing file_path makes InitVideoView use file_uri instead.
		file_path = null;
		file_uri = Uri.parse(pFilePath);
		
		prepear_flag = false;
		movie = video;

		if(movie)
		{
			InitVideoView();
		}
	
		empty = false;
		return(true);
	}

	@Override
	public void Play(final boolean Loop)
	{
		// A second Play while playing is ignored, so it neither restarts the video nor changes the
		// loop flag.
		if(play_flag==true)return;
		loop_play = Loop;											//ループ再生フラグ
		play_flag = true;
		if(prepear_flag == true)
		{
			if(videoView!=null)
			{
				AutoResize();
				// The view is already prepared, so playback restarts from the beginning now;
				// otherwise onPrepared starts it.
				videoView.seekTo(0);														//ビデオの再生ポジションの位置を先頭に戻す
				videoView.start();															//ビデオの再生をスタート
			}
		}
	}

	@Override
	public void Pause()
	{
		if(play_flag==true)
		{
			// play_flag is cleared only when a view exists, so a pause with no view leaves isPlay
			// true.
			if(videoView!=null)
			{
				videoView.pause();															//ビデオの一時停止
				play_flag = false;
			}
		}
	}

	@Override
	public void Resume()
	{
		if(play_flag==false)
		{
			// This branch also runs after Stop, since Stop clears the same flag.
			if(videoView!=null)
			{
				videoView.start();															//ビデオの再生をスタート
				play_flag = true;
			}
		}
	}

	@Override
	public void Stop()
	{
		if(play_flag==false)return;
		if(videoView!=null) videoView.stopPlayback();
		// play_flag is cleared even when no view exists; prepear_flag is left as it was.
		play_flag = false;
	}

    @Override
    public void Seek(final float seek_time)
    {
        // seek_time is in seconds; e.g. 2.5 becomes 2500 ms for seekTo.
        if(videoView!=null) videoView.seekTo((int)(seek_time*1000.0f));    //秒指定の位置へ再生ポジションを移動
    }
    

	@Override
	public void SetVolume(final float Volume)
	{
		//VideoViewでは音量設定を行わない
	}

	@Override
	public void SetVideoLayout(final int x,final int y,final int w,final int h)
	{
		pos_x = x;
		pos_y = y;
		width = w;
		height= h;
		
		// Switching to Manual makes a later AutoResize reuse this rectangle instead of computing
		// one from the screen.
		type = Movie_Resize_Type.Manual;	//自動伸縮の無効化
		if(videoView == null)return;
		// An existing view is laid out at once; without one, only the stored values take effect
		// later.
		videoView.layout(x,y,x+w,y+h);
	}

	//画面に合わせて自動で伸縮可か不可か
	@Override
	public void SetEnableAutoResize(final boolean enable)
	{
		view_auto_resize = enable;
	}
	
	//拡大の種類
	@Override
	public void SetAutoResizeType(final Movie_Resize_Type t)
	{
		type = t;
	}

	@Override
	public int GetLength()
	{
		if(videoView == null)return 0;
		// Duration and position both come straight from the VideoView in milliseconds.
		return videoView.getDuration();
	}
	
	@Override
	public int GetPosition()
	{
		if(videoView == null)return 0;
		return videoView.getCurrentPosition();
	}
	
	//幅取得
	@Override
	public int GetVideoWidth()
	{
		if(videoView == null)return 0;
		return videoView.video_width;
	}

	//高さ取得
	@Override
	public int GetVideoHeight()
	{
		if(videoView == null)return 0;
		return videoView.video_height;
	}
	
	@Override
	public boolean isPlay()
	{
		// Reports the play request, so it is already true after Play and before onPrepared has
		// started the view.
		return play_flag;
	}
}
