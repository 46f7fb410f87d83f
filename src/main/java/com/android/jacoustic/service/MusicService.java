/*
 * Plays the chapters of one book through a single static MediaPlayer inside a background service,
 * and reports playback state to the rest of the app by broadcast. Commands arrive two ways:
 * onStartCommand reads an integer code from the Constant.TAG extra, and the ongoing notification's
 * buttons send broadcast actions that intentReceiver handles. Both paths end in playMusic,
 * pauseMusic, nextMusic or forwardMusic. playMusic picks the chapter at mStartPosition from either
 * the trial or the full chapter list, prefers a downloaded file over the remote URL, and prepares
 * asynchronously, so onPrepared starts playback and posts the notification. A TimeThread started
 * with the first player ticks once a second to count down the sleep timer and broadcast progress
 * on MUSIC_ACTION, while listening time and the last position are sent to the server or stored in
 * the database when playback pauses, ends or the service is destroyed.
 */
package com.android.jacoustic.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.jacoustic.R;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.ChapterBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.db.PlayRecord;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

@SuppressLint("NewApi")
public class MusicService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnTimedTextListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Codes 1001 to 1009 are the values onStartCommand expects in the Constant.TAG extra; any
	 * other value, or a missing extra, falls to the default branch and does nothing.
	 */
	public static final int MUSIC_START = 1001;// 开始播放
	public static final int MUSIC_PAUSE = 1002;// 暂停
	public static final int MUSIC_STOP = 1003;// 停止
	public static final int MUSIC_SEEK = 1004;// 跳转拖动seek
	public static final int MUSIC_LOOP = 1005;// 循环播放
	public static final int MUSIC_FORWARD = 1006;// 上一首
	public static final int MUSIC_NEXT = 1007;// 下一首
	public static final int MUSIC_SAVE_RECORD = 1008;// 保存记录
	public static final int MUSIC_SET_SLEEP = 1009;// 设置定时 Integral

	/**
	 * Static, so the player is held by the class rather than by one service instance's fields;
	 * null means nothing is loaded, and most callers test it before use.
	 */
	private static MediaPlayer mPlayer;

	/**
	 * Cleared only in onDestroy, which ends the TimeThread loop once its current one-second tick
	 * finishes.
	 */
	private boolean mTimeThreadRunning = true;
	private TimeThread mTimeThread;// 进度线程，每个服务只开一个

	public static final String BUFFER_PERCENT = "buffer_percent";// 缓冲进度
	public static final String DURING_TIME = "during_time";// 总时常
	public static final String CURR_TIME = "curr_time";// 现在位置
	public static final String MUSIC_ACTION = "com.music.info";// 广播 音乐信息
	public static final String MUSIC_NEXT_ACTION = "com.music.next";// 下一曲
	public static final String MUSIC_PREVIOSS_ACTION = "com.music.previous";// 上一曲
	public static final String MUSIC_PAUSE_ACTION = "com.music.pause";// 暂停
	public static final String NOTICATION_CANCEL = "com.notification.cancel";
	/**
	 * Duration in milliseconds from getDuration, set in onPrepared and reset to 0 whenever a new
	 * player is created, so broadcasts sent during preparation report 0.
	 */
	private int mDuringTime = 0;// 总时常
	private int mBuffered = 0;// 已缓冲百分比0~100

	private DbHelper mDbHelper = null;
	private BookBean mBookBean;
	/**
	 * Millisecond offset to seek to once the next player is prepared; -1 means start from the
	 * beginning, and onPrepared resets it to -1 after using it.
	 */
	private int mCurrPosition = -1;
	/**
	 * Remaining seconds of the sleep timer, decremented once per TimeThread tick; mSleepMode keeps
	 * the originally chosen value so getSleepMode can report it while this one counts down.
	 */
	private int mSleepTime = -1;// 定时 默认-1 没有定时
	private int mSleepMode = -1;// 之前选择的模式 只有定时点击之后才有保存值

	private ActivityManager activityManager;

	/**
	 * Time the current chapter started or resumed; addTime compares it with the current time to
	 * decide whether a listening session is long enough to report.
	 */
	private long mStartTime;
	private AudioManager mAm;

	// 当前播放模式
	private boolean isLoop;// 是否循环
	private boolean isTest;// 是否播放试听章节

	/**
	 * Index of the current chapter in the trial list when isTest is set, otherwise in the full
	 * chapter list.
	 */
	private int mStartPosition;// 开始播放的位置

	public interface MediaListener {
		public void onBufferingUpdate(int percent);

		public void getTime(String time);
	}

	// 按钮的点击事件
	public BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("quting", "收到broadcast的action  " + action);
			int currPosition;
			if (action.equals(MUSIC_PAUSE_ACTION)) {// 播放或者暂停
				if (getIsPlaying()) {// 正在播放，则暂停
					pauseMusic();
					// Read after pausing so the broadcast position matches where playback stopped;
					// mPlayer is non-null here because getIsPlaying returned true.
					currPosition = mPlayer.getCurrentPosition();
					Intent intentPasue = new Intent(MUSIC_ACTION);
					intentPasue.putExtra(CURR_TIME, currPosition);
					intentPasue.putExtra(DURING_TIME, mDuringTime);
					intentPasue.putExtra(BUFFER_PERCENT, mBuffered);
					intentPasue.putExtra("_title", getChapterName());
					intentPasue.putExtra("_flag", true);
					sendBroadcast(intentPasue);
				} else {
					// With false, an existing paused player simply resumes; the current chapter is
					// loaded again only when no player exists.
					playMusic(false);
					currPosition = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
					Intent intentPlay = new Intent(MUSIC_ACTION);
					intentPlay.putExtra(CURR_TIME, currPosition);
					intentPlay.putExtra(DURING_TIME, mDuringTime);
					intentPlay.putExtra(BUFFER_PERCENT, mBuffered);
					intentPlay.putExtra("_title", getChapterName());
					intentPlay.putExtra("play", true);
					sendBroadcast(intentPlay);
				}
			} else if (action.equals(MUSIC_NEXT_ACTION)) {
				nextMusic();
				currPosition = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
				Intent intentPlay = new Intent(MUSIC_ACTION);
				intentPlay.putExtra(CURR_TIME, currPosition);
				intentPlay.putExtra(DURING_TIME, mDuringTime);
				intentPlay.putExtra(BUFFER_PERCENT, mBuffered);
				intentPlay.putExtra("_title", getChapterName());
				intentPlay.putExtra("play", true);
				sendBroadcast(intentPlay);
			} else if (action.equals(MUSIC_PREVIOSS_ACTION)) {
				forwardMusic();
				currPosition = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
				Intent intentPlay = new Intent(MUSIC_ACTION);
				intentPlay.putExtra(CURR_TIME, currPosition);
				intentPlay.putExtra(DURING_TIME, mDuringTime);
				intentPlay.putExtra(BUFFER_PERCENT, mBuffered);
				intentPlay.putExtra("_title", getChapterName());
				intentPlay.putExtra("play", true);
				sendBroadcast(intentPlay);
			} else if (action.equals(NOTICATION_CANCEL)) {
				// Set before pauseMusic so that pausing does not repost the notification that is
				// about to be cancelled.
				noticeVisible = 0;
				currPosition = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
				Intent intentCancel = new Intent(MUSIC_ACTION);
				intentCancel.putExtra(CURR_TIME, currPosition);
				intentCancel.putExtra(DURING_TIME, mDuringTime);
				intentCancel.putExtra(BUFFER_PERCENT, mBuffered);
				intentCancel.putExtra("_flag", true);
				sendBroadcast(intentCancel);

				pauseMusic();
				// When no app screen is visible, closing the notification also gives up audio
				// focus and broadcasts APP_KILL; when a screen is showing, only the notification
				// is removed.
				if (isBackground()) {
					mAm.abandonAudioFocus(audioChangeListener);
					Intent intentCloseActivity = new Intent(APP_KILL);
					sendBroadcast(intentCloseActivity);
				}
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(2003);
			} else {
				Log.i("quting", "接收的请求不对应  " + action);
			}
		}
	};
	public static final String APP_KILL = "com.app.kill";
    /**
     * Registers intentReceiver for the notification actions; onDestroy unregisters it, so the two
     * must stay paired.
     */
    public void onCreate() {
		super.onCreate();
		noticeVisible = 1;
		mDbHelper = DbHelper.getInstance(MusicService.this);
		mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(MUSIC_NEXT_ACTION);
		filter.addAction(MUSIC_PAUSE_ACTION);
		filter.addAction(MUSIC_PREVIOSS_ACTION);
		filter.addAction(NOTICATION_CANCEL);
		registerReceiver(intentReceiver, filter);
	}

	/**
	 * 1 while the notification may be shown; the cancel action sets it to 0, updateNotification
	 * sets it back to 1, and pauseMusic refreshes the notification only while it is 1.
	 */
	public int noticeVisible = 1;
	private RemoteViews remoteView = null;
	private Notification notify = null;
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder mBuilder = null;

	/**
	 * Rebuilds the notification's remote view with the book and chapter names and a play or pause
	 * icon taken from getIsPlaying, and wires each button to a broadcast that intentReceiver
	 * handles.
	 */
	private void updateNotification() {
		if (remoteView == null) {
			remoteView = new RemoteViews(getPackageName(),
					R.layout.notification);
		}
		noticeVisible = 1;
		if (mBookBean != null) {
			remoteView.setTextViewText(R.id.chapter, getChapterName());
			remoteView.setTextViewText(R.id.book_name, mBookBean.getBookName());
		}

		if (getIsPlaying()) {
			Log.i("quting", "播放音乐");
			remoteView.setImageViewResource(R.id.play, R.drawable.icon_pause);
		} else {
			Log.i("quting", "暂停音乐");
			remoteView.setImageViewResource(R.id.play, R.drawable.icon_play_);
		}

		Intent intent = new Intent(Intent.ACTION_MAIN); // 要跳转的activity
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, ActMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// All four broadcast PendingIntents share request code 0 but differ by action, so the
		// system keeps them as separate intents rather than replacing one with another.
		Intent pauseIntent = new Intent(MUSIC_PAUSE_ACTION);
		PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(this, 0,
				pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent nextIntent = new Intent(MUSIC_NEXT_ACTION);
		PendingIntent pendingNextIntent = PendingIntent.getBroadcast(this, 0,
				nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent previousIntent = new Intent(MUSIC_PREVIOSS_ACTION);
		PendingIntent pendingPreiousIntent = PendingIntent.getBroadcast(this, 0,
				previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent cancelIntent = new Intent(NOTICATION_CANCEL);
		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, 0,
				cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteView.setOnClickPendingIntent(R.id.cancel, pendingCancelIntent);
		remoteView.setOnClickPendingIntent(R.id.play, pendingPauseIntent);
		remoteView.setOnClickPendingIntent(R.id.forward, pendingPreiousIntent);
		remoteView.setOnClickPendingIntent(R.id.next, pendingNextIntent);

		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(this);
		}
		mBuilder.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).setOngoing(true)
				.setSmallIcon(R.drawable.icon_logo_yuan);
		// The Notification object is built once and reused, with only its content view and click
		// intent replaced on later calls; FLAG_NO_CLEAR together with setOngoing stops the user
		// swiping it away, leaving the cancel button to remove it.
		if (notify == null) {
			notify = mBuilder.build();
		}
		notify.contentView = remoteView;
		notify.contentIntent = pendingIntent;
		notify.flags |= Notification.FLAG_NO_CLEAR;

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// Id 2003 is the same id cancelled in stopMusic, onDestroy and the cancel action, so all
		// of them must use one value.
		notificationManager.notify(2003, notify);
	}

	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	public class MyBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the intent is null or lacks the tag, tag stays -1 and the default branch ignores
		// the call; the other cases read their argument from the "Integral" or Constant.OBJECT
		// extras.
		int tag = -1;
		if (intent != null && intent.hasExtra(Constant.TAG)) {
			tag = intent.getIntExtra(Constant.TAG, -1);
		}
		switch (tag) {
		case MUSIC_START:
			if (intent.hasExtra(Constant.OBJECT)) {// 播放新的
				BookBean bookBean = (BookBean) intent
						.getSerializableExtra(Constant.OBJECT);
				int currPosition = -1;
				if (intent.hasExtra("Integral")) {
					currPosition = intent.getIntExtra("Integral", 0);
				}
				// A repeated start for the same book ID and chapter index while a player exists is
				// ignored, so the same book at index 3 sent twice is loaded only once.
				if (mBookBean != null
						&& TextUtils.equals(bookBean.getID(),
								mBookBean.getID())
						&& currPosition == mStartPosition && mPlayer != null) {
					return super.onStartCommand(intent, flags, startId);
				}
				mBookBean = bookBean;
				mStartPosition = currPosition;
				// "_flag" selects the trial chapter list; a start without it plays full chapters.
				if (intent.hasExtra("_flag")) {
					isTest = intent.getBooleanExtra("_flag", false);
				} else {
					isTest = false;
				}
				Log.i("quting", isTest + "  test?");
				// "is_first_enter" carries a millisecond offset that onPrepared seeks to, so a
				// chapter can resume part-way through.
				if (intent.hasExtra("is_first_enter")) {
					mCurrPosition = intent.getIntExtra("is_first_enter", -1);
				}

				playMusic(true);
			} else {// 继续播放
				playMusic(false);
			}
			break;
		case MUSIC_PAUSE:
			pauseMusic();
			break;
		case MUSIC_STOP:
			stopMusic();
			break;
		case MUSIC_SEEK:
			int currPostion = intent.getIntExtra("Integral", -1);
			// -1 stands for a missing extra and is ignored, so position 0 still seeks to the
			// start.
			if (currPostion != -1) {
				seekMusic(currPostion);
			}
			break;
		case MUSIC_LOOP:
			boolean isLoop = intent.getBooleanExtra(Constant.OBJECT, false);
			setLoop(isLoop);
			break;
		case MUSIC_FORWARD:
			forwardMusic();
			break;
		case MUSIC_NEXT:
			nextMusic();
			break;
		case MUSIC_SAVE_RECORD:
			saveRecord();
			break;
		case MUSIC_SET_SLEEP:
			// Seconds until playback stops; the same value is also kept as the sleep mode for the
			// UI.
			int time = intent.getIntExtra("Integral", -1);
			setSleepTime(time);
			break;
		default:
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 异步播放
	 * 
	 * @param isNewUrl
	 */
	private void playMusic(boolean isNewUrl) {
		// Without audio focus nothing is resumed or loaded.
		if (!requestFocus())
			return;

		// Resets the listening-session start for addTime on every play or resume request that gets
		// focus.
		mStartTime = System.currentTimeMillis();
		// A new URL releases any current player; the TimeThread is started only when no player
		// exists and no thread was started yet, so the service runs at most one thread.
		if (isNewUrl) {
			if (mPlayer == null) {
				if (mTimeThread == null) {
					mTimeThread = new TimeThread();
					mTimeThread.start();
				}
			} else {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		} else {
			// Resuming an existing player skips loading entirely; the code below runs only for a
			// new chapter or when there is no player to resume.
			if (mPlayer != null) {
				if (!mPlayer.isPlaying()) {
					mPlayer.start();
					updateNotification();
				}
				return;
			}
		}

		// Reports the chapter to the server before loading it; addPlayRecord returns early for
		// trial chapters or when the user is not logged in.
		addPlayRecord();
		mPlayer = new MediaPlayer();
		if (mPlayer == null) {
			Log.i("quting", "mPlayer为空");
		}
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mPlayer.reset();
				return false;
			}
		});
		mDuringTime = 0;
		mBuffered = 0;
		try {
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			String url = "";
			// The trial list is used only when isTest is set and the list is non-empty; otherwise
			// the full list supplies the URL at mStartPosition.
			if (isTest && mBookBean.getmTestChapters() != null
					&& mBookBean.getmTestChapters().size() > 0) {
				url = mBookBean.getmTestChapters().get(mStartPosition)
						.getVideoName();
			} else {
				url = mBookBean.getChapters().get(mStartPosition).getVideoName();
			}
			// A downloaded chapter is found by its remote URL, and the local file is played only
			// if it still exists on disk; otherwise the URL is streamed.
			List<DownloadChapter> mDownloadChapter = dao.queryForEq("url", url);
			Uri uri;
			if (mDownloadChapter != null && mDownloadChapter.size() > 0) {
				DownloadChapter chapter = mDownloadChapter.get(0);
				File file = new File(chapter.getPath());
				if (file.exists()) {
					uri = Uri.fromFile(new File(chapter.getPath()));
				} else {
					uri = Uri.parse(url);
				}
			} else {
				uri = Uri.parse(url);
			}
			Log.i("quting", uri.toString());
			mPlayer.setDataSource(getApplicationContext(), uri);
			// Returns at once and playback starts in onPrepared; any failure in lookup, parsing or
			// setDataSource lands in the catch and shows a toast, leaving the new player
			// unprepared.
			mPlayer.prepareAsync();
			mPlayer.setOnBufferingUpdateListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnInfoListener(this);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnSeekCompleteListener(this);
			mPlayer.setOnTimedTextListener(this);
			mPlayer.setOnVideoSizeChangedListener(this);
			if (isLoop) {
				mPlayer.setLooping(true);
			} else {
				mPlayer.setLooping(false);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			ToastUtil.showMessage("加载音乐失败");
		}
	}

	/**
	 * 暂停
	 */
	private void pauseMusic() {
		if (mPlayer != null) {
			// Reports the listening time before pausing, then refreshes the notification icon
			// unless the notification was dismissed.
			addTime(mStartPosition);
			mPlayer.pause();
			if (noticeVisible == 1) {
				updateNotification();
			}
		}
	}

	/**
	 * 继续
	 */
	private void resumeMusic() {
		if (mPlayer != null) {
			// Restores full volume after the focus listener ducked it to 0.1.
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.start();
		}
	}

	/**
	 * 停止
	 */
	private void stopMusic() {
		// Releases the player and audio focus; the notification is cancelled even when no player
		// existed.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mAm.abandonAudioFocus(audioChangeListener);
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2003);
	}

	/**
	 * 跳转特定位置
	 */
	private void seekMusic(int currPostion) {
		if (mPlayer != null) {
			mPlayer.seekTo(currPostion);
		}
	}

	/**
	 * 设置是否循环
	 */
	private void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
		if (mPlayer != null) {
			mPlayer.setLooping(isLoop);
		}
	}

	/**
	 * 下一首
	 */
	private void nextMusic() {
		// Moves one chapter forward in the active list and does nothing without a player; at the
		// last chapter the index is clamped back and nothing reloads, so with 5 chapters at index
		// 4 the index becomes 5, then 4 again, and playback is unchanged.
		if (mPlayer != null && mBookBean != null) {
			mStartPosition = mStartPosition + 1;
			if (isTest) {
				if (mStartPosition >= mBookBean.getmTestChapters().size()) {
					mStartPosition = mBookBean.getmTestChapters().size() - 1;
					return;
				}
			} else {
				if (mStartPosition >= mBookBean.getChapters().size()) {
					mStartPosition = mBookBean.getChapters().size() - 1;
					return;
				}
			}
			playMusic(true);
		}
	}

	/**
	 * 上一首
	 */
	private void forwardMusic() {
		// Moves one chapter back; at index 0 the index stays 0 and the current chapter keeps
		// playing.
		if (mPlayer != null && mBookBean != null) {
			mStartPosition = mStartPosition - 1;
			if (mStartPosition < 0) {
				mStartPosition = 0;
			} else {
				playMusic(true);
			}
		}

	}

	/**
	 * 设置定时
	 * 
	 * @param sleepTime
	 *            以秒为单位
	 */
	private void setSleepTime(int sleepTime) {
		mSleepTime = sleepTime;
		mSleepMode = sleepTime;
	}

	public int getSleepMode() {
		return mSleepMode;
	}

	/**
	 * Trial chapters report no listening time. With looping off and another chapter in the list,
	 * playback moves on: with 10 chapters at index 8, 9 < 10 so index 9 plays, while at index 9
	 * the player is released and a zeroed MUSIC_ACTION with "_flag" tells the UI that playback
	 * ended.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.d("Dream", "onCompletion");
		if (!isTest) {
			addTime(mStartPosition);
		}
		int size = 0;
		if (isTest) {
			size = mBookBean.getmTestChapters().size();
		} else {
			size = mBookBean.getChapters().size();
		}
		if (!isLoop && mStartPosition + 1 < size) {// 非循环模式并且下一首存在
			nextMusic();
		} else {
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				mAm.abandonAudioFocus(audioChangeListener);
			}
			Intent intent = new Intent(MUSIC_ACTION);
			intent.putExtra(CURR_TIME, 0);
			intent.putExtra(DURING_TIME, 0);
			intent.putExtra(BUFFER_PERCENT, 0);
			intent.putExtra("_flag", true);
			sendBroadcast(intent);
		}
	}

	/**
	 * Starts playback as soon as the source is ready, applies any pending resume offset once, then
	 * posts the notification with the pause icon.
	 */
	public void onPrepared(MediaPlayer mp) {
		mDuringTime = mp.getDuration();
		mPlayer.start();
		if (mCurrPosition != -1) {
			seekMusic(mCurrPosition);
			mCurrPosition = -1;
		}
		updateNotification();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d("Dream", "onBufferingUpdate---percent:" + percent);
		mBuffered = percent;
	}

	public void onSeekComplete(MediaPlayer mp) {
		Log.d("Dream", "onSeekComplete");
	}

	public void onTimedText(MediaPlayer mp, TimedText text) {
		Log.d("Dream", "onSeekComplete---text:" + text.getText());
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("Dream", "onVideoSizeChanged---width:" + width + ",height:"
				+ height);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("Dream", "播放错误---what:" + what + ",extra:" + extra);
		return false;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d("Dream", "onInfo---,what:" + what + ",extra:" + extra);
		return false;
	}

	public BookBean getBookBean() {
		return mBookBean;
	}

	/**
	 * Loops once a second until mTimeThreadRunning is cleared; exceptions inside a tick are
	 * swallowed, so a failing broadcast or a released player does not end the loop.
	 */
	class TimeThread extends Thread {
		@Override
		public void run() {
			super.run();
			int currPosition;
			while (mTimeThreadRunning) {
				try {
					Thread.sleep(1000);
					// With mSleepTime 1800 the timer fires after about 1800 ticks, that is 30
					// minutes; at zero it reports time, releases the player, broadcasts the
					// stopped state and clears both timer fields.
					if (mSleepTime != -1) {
						mSleepTime = mSleepTime - 1;
						if (mSleepTime == 0) {
							addTime(mStartPosition);
							if (mPlayer != null) {
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}
							Intent intent = new Intent(MUSIC_ACTION);
							intent.putExtra(CURR_TIME, 0);
							intent.putExtra(DURING_TIME, 0);
							intent.putExtra(BUFFER_PERCENT, 0);
							intent.putExtra("_flag", true);
							sendBroadcast(intent);
							mSleepTime = -1;
							mSleepMode = -1;
						}
					}

					// Progress is broadcast only while actually playing, so a paused or preparing
					// player produces no updates.
					if (mPlayer != null && mPlayer.isPlaying()) {
						currPosition = mPlayer.getCurrentPosition();
						Intent intent = new Intent(MUSIC_ACTION);
						intent.putExtra(CURR_TIME, currPosition);
						intent.putExtra(DURING_TIME, mDuringTime);
						intent.putExtra(BUFFER_PERCENT, mBuffered);
						intent.putExtra("_title", getChapterName());
						intent.putExtra("play", true);
						sendBroadcast(intent);
						Log.i("quting", getChapterName());
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 返回当前的播放状态
	 */
	public boolean getIsPlaying() {
		return mPlayer != null ? mPlayer.isPlaying() : false;
	}

	public boolean isLoop() {
		return isLoop;
	}

	public boolean isTest() {
		return isTest;
	}

	public String getChapterName() {
		// Returns "" when no book is set or the chosen list is empty; the trial list is chosen
		// only when isTest is set and it has entries.
		if (mBookBean != null) {
			if (isTest && mBookBean.getmTestChapters() != null
					&& mBookBean.getmTestChapters().size() > 0) {
				return mBookBean.getmTestChapters().get(mStartPosition)
						.getChapterName();
			} else if (mBookBean.getChapters() != null
					&& mBookBean.getChapters().size() > 0) {
				return mBookBean.getChapters().get(mStartPosition)
						.getChapterName();
			}
		}
		return "";
	}

	public int getCurrPostion() {
		return mStartPosition;
	}

	/**
	 * Tells the server which chapter the logged-in user opened, ignoring the reply; any failure to
	 * read the IDs, such as an index outside the list, skips the call.
	 */
	private void addPlayRecord() {
		if (isTest) {
			return;
		}
		if (!ShareCookie.isLoginAuth()) {
			return;
		}
		String bookId = "", chapterId = "";
		try {
			bookId = mBookBean.getID();
			chapterId = mBookBean.getChapters().get(mStartPosition).getID();
		} catch (Exception e) {
			return;
		}
		if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(chapterId)) {
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserId", ShareCookie.getUserId());
		params.put("BookId", bookId);
		params.put("ChapterId", chapterId);

		client.get(HttpUrl.getUrl("services/modifyPlayRecord.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object entity) {
					}

					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpFailure(Exception e, String statusMessae) {
					}
				}, BaseEntity.class);
	}

	/**
	 * 保存播放记录
	 */
	private void saveRecord() {
		// Keeps a single record: all existing rows are deleted before the current book, chapter,
		// position and cover are written, and nothing is written when the player is gone or sits
		// exactly at the end. StringUtil.onExit runs after the write, after a database failure and
		// when nothing was written.
		try {
			if (isTest) {
				return;
			}
			if (mPlayer != null && mPlayer.getCurrentPosition() != mDuringTime
					&& mBookBean != null) {
				try {
					Dao<PlayRecord, Integer> dao = mDbHelper.getPlayRecordDao();
					dao.deleteBuilder().delete();
					PlayRecord mPlayRecord = new PlayRecord();
					mPlayRecord.setBookId(mBookBean.getID());
					mPlayRecord.setChapterId(mBookBean.getChapters()
							.get(mStartPosition).getID());
					mPlayRecord.setCurrPosition(mPlayer.getCurrentPosition());
					mPlayRecord.setImage(mBookBean.getCover());
					dao.createOrUpdate(mPlayRecord);
					StringUtil.onExit(this);
				} catch (SQLException e) {
					StringUtil.onExit(this);
				}
			} else {
				StringUtil.onExit(this);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reports a session only when at least 60 seconds passed since mStartTime: pausing 45 seconds
	 * after play sends nothing, while 90 seconds sends the start and end times converted by
	 * StringUtil.listenTimeToDate; trial chapters are never reported.
	 */
	private void addTime(final int position) {
		if (isTest) {
			return;
		}
		long nowTime = System.currentTimeMillis();
		if (nowTime - mStartTime >= 60 * 1000) {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			params.put("UserId", ShareCookie.getUserId());
			params.put("bookid", mBookBean.getID());
			params.put("chapterid", mBookBean.getChapters().get(position)
					.getID());
			params.put("sdt", StringUtil.listenTimeToDate(mStartTime));
			params.put("edt", StringUtil.listenTimeToDate(nowTime));
			client.get(HttpUrl.getUrl("services/SaveListenBookTime.aspx"), params,
					new HttpCallBack() {
						@Override
						public void onHttpSuccess(Object entity) {
						}

						@Override
						public void onHttpStarted() {
						}

						@Override
						public void onHttpFailure(Exception e,
								String statusMessae) {
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		mTimeThreadRunning = false;
		unregisterReceiver(intentReceiver);
		try {
			if (mPlayer != null && mPlayer.getCurrentPosition() != mDuringTime
					&& mBookBean != null) {
				try {
					Dao<PlayRecord, Integer> dao = mDbHelper.getPlayRecordDao();
					dao.deleteBuilder().delete();
					PlayRecord mPlayRecord = new PlayRecord();
					mPlayRecord.setBookId(mBookBean.getID());
					mPlayRecord.setChapterId(mBookBean.getChapters()
							.get(mStartPosition).getID());
					mPlayRecord.setCurrPosition(mPlayer.getCurrentPosition());
					mPlayRecord.setImage(mBookBean.getCover());
					dao.createOrUpdate(mPlayRecord);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mAm.abandonAudioFocus(audioChangeListener);
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2003);
		super.onDestroy();
	}

	public boolean isBackground() {
		// True only when this app's process is found and is neither foreground nor visible; if the
		// process is missing from the list the result is false.
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(getPackageName())) {
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private boolean requestFocus() {
		// Asks for lasting focus on the music stream; any result other than granted counts as
		// refused.
		int result = mAm.requestAudioFocus(audioChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A transient loss pauses but keeps focus so a later GAIN resumes; a permanent loss pauses and
	 * abandons focus, so only a new play request brings sound back; a duckable loss lowers volume
	 * to 0.1 until GAIN restores 1.0.
	 */
	AudioManager.OnAudioFocusChangeListener audioChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				resumeMusic();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {// 短暂丢失焦点，暂停播放
				pauseMusic();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				mAm.abandonAudioFocus(audioChangeListener);
				pauseMusic();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				if (mPlayer != null) {
					mPlayer.setVolume(0.1f, 0.1f);// can_duck模式下，focus丢失，继续播放，但调小音量
				}
			}
		}
	};
}
