/*
 * Bottom-of-screen audio player bar for an Activity, plus helpers for saving and setting
 * ringtones. playDirectly shows the popup, inflating its views once, then calls play, which resets
 * or creates a MediaPlayer and prepares the path asynchronously. onPrepared starts playback and a
 * Timer thread; its tick messages, handled by the Handler from createNewHandler, move the seek bar
 * and the current-time label. Releasing the seek bar seeks in proportion to the bar position,
 * playOrPauseAudio toggles playback, and closePlayerWindow releases the player and dismisses the
 * popup.
 */
package com.cc.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cc.settings.Ring;
import com.cc.settings.Settings;
import com.cc.task.HttpDownloadTask;
import com.cc.task.RenameTask;
import com.cc.task.SetRingTask;
import com.cc.task.Task;
import com.cc.task.TaskManager;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.Timer;
import com.dalvolia.R;

import java.util.ArrayList;

public class CCMusicPlayer implements OnSeekBarChangeListener {
	/**
	 * Inflated once by initPlayerView and reused for every later showing; the widget fields below
	 * are looked up from it.
	 */
	View playerView = null;
	ProgressDialog progressDialog;
	ImageView iv_play;
	TextView tv_playerTimeCurrent;
	TextView tv_playerTimeMax;
	ImageView tv_SetRing = null;
	ImageView tv_collection = null;
	TextView tv_MediaName;

	private static final String TAG = CCMusicPlayer.class.getSimpleName();
	PopupWindow playerWindow;

	SeekBar seekbar;
	/**
	 * Created lazily by initPlayer and set back to null by closePlayer after release.
	 */
	MediaPlayer player = null;
	/**
	 * Created on the first startTimer call together with the tick Handler, then reused; each start
	 * runs it on a new Thread.
	 */
	Timer timer;

	boolean interrupter = true;
	private Activity activity;
	private OnClickListener onClickListener;
	private int layoutRootId;
	
	boolean showing = true;
	/**
	 * The click listener receives clicks from the set-ring, collection and play buttons.
	 * layoutRootId names the view the popup is anchored to.
	 */
	public CCMusicPlayer(Activity activity,OnClickListener onClickListener,int layoutRootId) {
		this.activity = activity;
		this.onClickListener = onClickListener;
		this.layoutRootId = layoutRootId;
	}
	
	/**
	 * Same setup as initProgressDiallog, but returns a new dialog instead of storing it. Alpha 0.6
	 * makes the window partly transparent, and max 1 with a non-indeterminate style shows a
	 * horizontal bar.
	 */
	public ProgressDialog createProgressDiallog(){
		ProgressDialog p = new ProgressDialog(activity);
		p.getWindow().getAttributes().alpha = 0.6f;
		p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		p.setTitle("加载中，请稍等...");
		p.setMax(1);
		p.setProgress(0);
		p.setIndeterminate(false);
		return p;
	}
	
	public void initProgressDiallog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.getWindow().getAttributes().alpha = 0.6f;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("加载中，请稍等...");
		progressDialog.setMax(1);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
	}

	public void initPlayerView() {
		// The null check means views and listeners are wired only once. Each lookup is
		// null-checked, so a layout that lacks a widget leaves that field null.
		if (playerView == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			playerView = mLayoutInflater.inflate(
					R.layout.common_audiocontroller, null);
			tv_MediaName = (TextView) playerView
					.findViewById(R.id.common_audiocontroller_MediaName);
			if (tv_MediaName != null) {
				tv_MediaName.setText("");
			}
			seekbar = (SeekBar) playerView
					.findViewById(R.id.common_audiocontroller_SeekBar);
			if (seekbar != null) {
				seekbar.setOnSeekBarChangeListener(this);
			}

			tv_SetRing = (ImageView) playerView
					.findViewById(R.id.common_audiocontroller_SetRing);
			if (tv_SetRing != null) {
				tv_SetRing.setOnClickListener(onClickListener);
			}
			tv_collection = (ImageView) playerView
					.findViewById(R.id.common_audiocontroller_Collection);
			if (tv_collection != null) {
				tv_collection.setOnClickListener(onClickListener);
			}

			iv_play = (ImageView) playerView
					.findViewById(R.id.common_audiocontroller_Play);
			if (iv_play != null) {
				iv_play.setOnClickListener(onClickListener);
			}
			tv_playerTimeCurrent = (TextView) playerView
					.findViewById(R.id.common_audiocontroller_TimeCurrent);
			tv_playerTimeMax = (TextView) playerView
					.findViewById(R.id.common_audiocontroller_TimeTotal);

		}
	}

	
	public void initSeekbar() {
		// The catch absorbs the NullPointerException raised when the seek bar or the time label
		// was not found in the layout.
		try {
			seekbar.setProgress(2);
			seekbar.setSecondaryProgress(0);
			tv_playerTimeCurrent.setText("00:00");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setCollection(String id, String title, String path, int type,
			String onLinePath) {

		My.AddMusicCollection(id, title, path, type, onLinePath);
	}

	// *************************播放相关**************************
	private void seekPlay(int num) {
		// Ignores targets past the media length; for example, with a 180000 ms track a request for
		// 200000 is dropped.
		if (player != null && player.getDuration() >= num) {
			player.seekTo(num);
		}
	}
	
	/**
	 * Returns true only when My.changeRingTone returns true, and only then records the ringtone
	 * through saveMusic. Any exception yields false.
	 */
	public boolean setMyRingtone(String id, String title, String path, int type) {
		boolean b = false;
		try {

			if (My.changeRingTone(title, path, type)) {
				b = true;
				saveMusic(id, title, path, type);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Updates the stored ring list for one type. When at most one entry of that type is enabled,
	 * all entries of that type are disabled first. Then an entry with the same path
	 * (case-insensitive) and type is enabled, or a new Music is appended, and the settings are
	 * saved. A failing loadRing is only logged, and the list held by Settings is used anyway.
	 */
	public static void saveMusic(String id, String title, String path, int type) {
		try {
			Settings.loadRing();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ArrayList<Music> musicList = Settings.getRing().getData();
		// 统计该类型中已开启的项数
		int count = 0;
		for (Music music : musicList) {
			if (music != null && music.getStatus() == 1
					&& music.getType() == type) {
				count = count + 1;
			}
		}

		// With two or more entries already enabled, those stay enabled alongside the chosen one.
		if (count <= 1) {
			// 原先状态全部置为关闭
			for (Music mi : musicList) {
				if (mi != null && mi.getType() == type) {
					mi.setStatus(0);
				}
			}
		}
		// 判断是否存在该项
		Music music = new Music(id, title, path);
		music.setType(type);
		boolean isExists = false;
		// The first match is enabled and saved, and the method returns, so no duplicate entry is
		// appended.
		for (Music mu : musicList) {
			if (mu.getPath().equalsIgnoreCase(path) && mu.getType() == type) {
				mu.setStatus(1);
				Ring.saveRingSettings();
				return;
			}
		}
		if (!isExists) {
			try {
				musicList.add(music);
				Ring.saveRingSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	public void playDirectly(String name, String path) {
		showPlayerWindow(name);
		// The max-time label shows a buffering notice until onPrepared replaces it with the real
		// duration.
		if (tv_playerTimeMax != null) {
			tv_playerTimeMax.setText("正在缓冲...");
		}
		play(path);
	}

	public void play(String path) {
		// Blank paths are ignored. prepareAsync returns at once and playback begins in onPrepared;
		// a failure here is only logged, and the player stays unprepared.
		if (path == null || path.trim().length() == 0) {
			return;
		}
		Log.d(getClass().getName(), "play : " + path);
		stopTimer();
		try {
			initPlayer();
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The icon shows the action a tap will take next: the pause icon while playing, the play icon
	 * otherwise. Calling pause or start in a state MediaPlayer rejects throws
	 * IllegalStateException, which is caught.
	 */
	public void playOrPauseAudio() {
		try {
			if (player == null) {
				iv_play.setImageResource(R.drawable.common_audiocontroller_play_selector);
			} else if (player.isPlaying()) {
				player.pause();
				stopTimer();
				iv_play.setImageResource(R.drawable.common_audiocontroller_play_selector);
			} else {
				player.start();
				startTimer();
				iv_play.setImageResource(R.drawable.common_audiocontroller_pause_selector);
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the name with an animation and resets the seek bar on every call. The PopupWindow
	 * is built once at full width and shown at the bottom of the root view.
	 */
	public void showPlayerWindow(String musicName) {
		try {

			initPlayerView();
			final TextView tv_MediaName = (TextView) playerView
					.findViewById(R.id.common_audiocontroller_MediaName);
			if (tv_MediaName != null) {
				tv_MediaName.setText(musicName);
				Animation anim = AnimationUtils.loadAnimation(activity,
						R.anim.anim1a);
				tv_MediaName.startAnimation(anim);
			}

			initSeekbar();

			if (playerWindow == null) {
				playerWindow = new PopupWindow(playerView,
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			}
			playerWindow.showAtLocation(
					(View) activity.findViewById(layoutRootId),
					Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling both the player and the window means the next playDirectly builds fresh ones.
	 */
	public void closePlayerWindow() {
		closePlayer();
		if (playerWindow != null) {
			playerWindow.dismiss();
			playerWindow = null;
		}
	}

	private void closePlayer() {
		stopTimer();
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.Stop();
		}
	}

	/**
	 * The Timer is stopped before a new Thread runs it again; the same Timer object and its
	 * Handler are reused.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.Stop();
		}
		if (timer == null) {
			timer = new Timer(200, createNewHandler());
		}
		new Thread(timer).start();
	}

	/**
	 * reset returns an existing player to the idle state so setDataSource can be called again. The
	 * listeners are registered again on every call.
	 */
	private void initPlayer() {
		if (player != null) {
			player.reset();
		}
		if (player == null) {
			player = new MediaPlayer();
		}
		player.setLooping(true);
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "onError : " + what + " / " + extra);
				iv_play.setImageResource(R.drawable.common_audiocontroller_play_selector);
				if (tv_playerTimeMax != null) {
					tv_playerTimeMax.setText("00:00");
				}
				stopTimer();
				return true;
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (seekbar != null) {
					seekbar.setSecondaryProgress(percent);
				}
			}
		});
		// Playback and the tick timer start only here, after the asynchronous preparation
		// finishes.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					System.err.println("iv_play="+iv_play);
					iv_play.setImageResource(R.drawable.common_audiocontroller_pause_selector);
					setPlayerTotalTime();// 在这里计算播放总时长
					player.start();
					startTimer();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, " onCompletion");
				player.stop();
				stopTimer();
			}
		});
	}

	/**
	 * Formats the duration as mm:ss; for example, 125000 ms gives 125 s, which is 2 min 5 s and
	 * shows as "02:05". Minutes are not wrapped into hours, so 3725000 ms shows "62:05".
	 */
	private void setPlayerTotalTime() {
		int duration = 0;
		try {
			duration = player.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int seconds = duration / 1000;
		int min = seconds / 60;
		int sec = seconds % 60;
		String minStr = "";
		String secStr = "";
		if (min < 10) {
			minStr = "0" + min;
		} else {
			minStr = min + "";
		}
		if (sec < 10) {
			secStr = "0" + sec;
		} else {
			secStr = sec + "";
		}
		if (tv_playerTimeMax != null) {
			tv_playerTimeMax.setText(minStr + ":" + secStr);
		}

	}

	/**
	 * The Handler is created on the thread that first calls startTimer, so handleMessage runs on
	 * that thread's Looper.
	 */
	private Handler createNewHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Timer.WHAT_TICK && player != null
						&& seekbar != null) {
					try {
						int position = player.getCurrentPosition();
						int mMax = player.getDuration();
						int sMax = seekbar.getMax();
						if (position * sMax / mMax < 5) {
						}

						// Scales the position to the bar's range; for example, 30000 ms of a
						// 120000 ms track on a bar with max 100 gives 25. A duration of 0 throws
						// ArithmeticException, and the catch then skips that tick.
						seekbar.setProgress((position * sMax) / mMax);

						int c = player.getCurrentPosition();
						int sec = c / 1000;
						int min = sec / 60;
						sec = sec % 60;
						String minStr = "";
						if (min < 10) {
							minStr = "0" + min;
						} else {
							minStr = min + "";
						}
						String secStr = "";
						if (sec < 10) {
							secStr = "0" + sec;
						} else {
							secStr = sec + "";
						}
						String timeCur = minStr + ":" + secStr;
						tv_playerTimeCurrent.setText(timeCur);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};
	}

	/**
	 * Builds a chain of tasks: download resItem.getMainPic() to a temporary file, rename that file
	 * to savePath, then set it as a ring with opType. Only the head task is handed to TaskManager,
	 * and the others are linked with setNextTask. Any old file at savePath is deleted first.
	 */
	public void addDownloadRingToTask(String savePath, int opType,
			ResItem resItem) {
		IOUtils.delete(savePath);
		Task t1 = new HttpDownloadTask(resItem.getMainPic(), null, "");
		t1.setAutoDelete(true);
		t1.setAutoStart(true);
		t1.setVisible(true);
		t1.setName(resItem.getTitle());
		t1.setNeedNotification(true);
		t1.setSupportDetailProgress(true);
		// This later call is the one that holds, so auto-delete stays off for the download task.
		t1.setAutoDelete(false);

		RenameTask t2;
		try {
			t2 = new RenameTask(t1.getTmpDataFileName(), savePath, false);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		t2.setName(t1.getName());
		t2.setVisible(true);
		t2.setSupportDetailProgress(false);
		t1.setNextTask(t2);

		Task t3 = new SetRingTask(resItem.getResId(), resItem.getTitle(),
				savePath, opType);
		t3.setName("正在设置铃声");
		t3.setVisible(true);
		t3.setSupportDetailProgress(false);
		t2.setNextTask(t3);

		TaskManager.createTask(t1);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.common_audiocontroller_SeekBar && player != null) {
			int cur = seekbar.getProgress();
			int max = seekbar.getMax();
			int mediaLength = player.getDuration();
			int num = (mediaLength * cur) / max;
			seekPlay(num);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	public PopupWindow getPlayerWindow() {
		return playerWindow;
	}


	public void clearProgressDialog() {
		progressDialog = null;
	}

	/**
	 * type is a View visibility constant such as View.GONE. The call has no effect before
	 * initPlayerView has found the button.
	 */
	public void setTvSetRingVisible(int type) {
		if (tv_SetRing != null) {
			tv_SetRing.setVisibility(type);
		}
	}

	public void setTvCollectionVisible(int type) {
		if (tv_collection != null) {
			tv_collection.setVisibility(type);
		}
	}

}
