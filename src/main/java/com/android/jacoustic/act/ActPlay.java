/*
 * Runs the audiobook playback screen: a spinning cover, progress and volume bars, play/pause,
 * previous/next, loop mode, the chapter list and sharing. Playback actions become started-service
 * intents to MusicService, each with a command under Constant.TAG. The service reports back
 * through "com.music.info" broadcasts, which update times, progress, buffering, play state and
 * title. The book either comes in the launching intent, and initViews builds the screen and binds
 * the service only to query it, or it is read from the bound service in onServiceConnected. The
 * flags isFirst, isOnlyBind and isOnlyCheck record which path ran and whether a check-box change
 * should reach the service.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.PlayRecord;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.FastblurBitmapDisplayer;
import com.android.jacoustic.view.MySeekBar;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ShareDialog;
import com.android.jacoustic.view.ViewInject;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * The activity handles its own clicks, the play check box and the progress bar. The volume bar and
 * the gesture layer get separate anonymous listeners.
 */
@SuppressLint("NewApi")
public class ActPlay extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onServiceConnected and null until the bind completes, which is why onResume checks it
     * before use.
     */
    private MusicService mMusicService;

    /**
     * Start index passed under Constant.TAG. It goes to the service under "Integral" only with the
     * first real play request.
     */
    private int mStartPosition;
    /**
     * -1 means none. Otherwise it holds the "Integral" extra from the launch, sent once as
     * "is_first_enter" and then reset to -1.
     */
    private int mCurrPosition = -1;

    private BookBean mBean;

    /**
     * Read from "_flag" or from the service. When set, the next button leaves labels and animation
     * alone. It is also passed on to the service and the chapter list.
     */
    private boolean isTest;
    /**
     * True until the service knows the book. Only the play request made while it is true carries
     * the book, start index and test flag.
     */
    private boolean isFirst = true;

    /**
     * One-shot mark: the next checked change only restarts the spin instead of sending
     * MUSIC_START. onCheckedChanged clears it after use.
     */
    private boolean isOnlyCheck = false;
    /**
     * Set when the book came in the intent, so that onServiceConnected neither replaces mBean nor
     * rebuilds the views.
     */
    private boolean isOnlyBind;

    private AudioManager mAudioManager;

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.iv_circulation, click = true)
    private ImageView mIvPlayMode;

    @ViewInject(id = R.id.iv_image)
    private ImageView mIvImage;

    @ViewInject(id = R.id.iv_background)
    private ImageView mIvPlayBackground;

    /**
     * Used as a percentage. The receiver sets progress from current/duration time and the
     * secondary level from buffering, and onProgressChanged turns a dragged percentage back into a
     * time.
     */
    @ViewInject(id = R.id.sb_music)
    private SeekBar mSbMusic;
    /**
     * Its progress is the STREAM_MUSIC volume index, from 0 up to the stream maximum.
     */
    @ViewInject(id = R.id.sb_voice)
    private MySeekBar mSbVoice;

    @ViewInject(id = R.id.tv_currTime)
    private TextView mTvCurrTime;

    @ViewInject(id = R.id.tv_totalTime)
    private TextView mTvDuringTime;

    @ViewInject(click = true, id = R.id.ib_forward)
    private ImageButton mIbForward;

    @ViewInject(click = true, id = R.id.ib_next)
    private ImageButton mIbNext;

    /**
     * Checked means playing. Changes reach onCheckedChanged once the listener is attached in
     * initViews or onServiceConnected.
     */
    @ViewInject(id = R.id.cb_play)
    private CheckBox mCbPlay;

    @ViewInject(id = R.id.iv_chapters, click = true)
    private ImageView mIvChapters;

    /**
     * Chapter length in milliseconds from the last "during_time" broadcast. It stays 0 until one
     * arrives, and progress is not computed before then.
     */
    private int mDuringTime;

    /**
     * Rotates mIvImage. It is created in initViews or onServiceConnected, and setPlayAnim and
     * onDestroy rely on one of those having run.
     */
    private ObjectAnimator mAnimator;

    private DbHelper mDbHelper = DbHelper.getInstance(this);

    /**
     * Display options for the blurred backdrop behind the cover, rebuilt on whichever setup path
     * runs.
     */
    private DisplayImageOptions mBackOptions;

    @ViewInject(click = true, id = R.id.chapter_share)
    private TextView tvChapterShare;

    /**
     * Transparent layer whose vertical drags are read by MyGuestureListener to change the volume.
     */
    @ViewInject(id = R.id.guesture_volume_layout)
    private RelativeLayout guestVolume;

    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_play);

        Log.i("quting", "actPlay");

        // Paired with unregisterReceiver in onDestroy. Every service update reaches the screen
        // through this receiver.
        IntentFilter filter = new IntentFilter("com.music.info");
        registerReceiver(mBroadcastReceiver, filter);

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        // The detector feeds touches on the gesture layer to MyGuestureListener, which tracks the
        // volume from touch-down.
        detector = new GestureDetector(this, new MyGuestureListener());

        // SimpleOnGestureListener.onDown returns false, so the touch listener does not consume the
        // down event. Being long-clickable makes the view take it instead, so the later move
        // events of the drag still arrive and become onScroll calls.
        guestVolume.setLongClickable(true);
        guestVolume.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing before the service is bound or while it is paused. onServiceConnected
        // performs the same syncing when the bind completes.
        if (mMusicService != null && mMusicService.getIsPlaying()) {
            if (mMusicService.getIsPlaying()) {
                // Marks the next check as coming from code, so onCheckedChanged only restarts the
                // animation and does not send a play request to the service. A box already checked
                // fires no change, so the mark is left off then.
                isOnlyCheck = !mCbPlay.isChecked();
                mCbPlay.setChecked(true);
            } else {
                setPlayAnim(false, false);
            }
            // The selected state of the icon mirrors the service's loop setting, so an outside
            // change shows up here.
            if (mMusicService.isLoop()) {
                mIvPlayMode.setSelected(true);
            } else {
                mIvPlayMode.setSelected(false);
            }
            // The service's chapter name is preferred as the title, falling back to the book name.
            String title = mMusicService.getChapterName();
            if (!TextUtils.isEmpty(title)) {
                mBar.setTitle(title);
            } else {
                mBar.setTitle(mBean.getBookName());
            }
        }
    }

    /**
     * 分享
     *
     * @param platformName 要分享的平台名称
     */
    private void showShare(String platformName) {
        // The link names the book and the chapter the service is on now, found by the service's
        // current index in the book's chapter list.
        String jumpUrl = HttpUrl.getShareChapterUrl(mBean.getID(), mBean
                .getChapters().get(mMusicService.getCurrPostion()).getID());
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle("《" + mBean.getBookName() + "》: "
                        + mMusicService.getChapterName()
                        + "   去听-您随身的有声书店");
        oks.setTitleUrl(jumpUrl);
        // text是分享文本
        oks.setText("《" + mBean.getBookName() + "》: "
                + mMusicService.getChapterName() + "     去听-您随身的有声书店"
                + jumpUrl);
        // imageUrl是图片的网络路径
        String imgUrl = mBean.getCover();
        oks.setImageUrl(imgUrl);
        oks.setUrl(jumpUrl);
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // Limits the share to the platform picked in ShareDialog, passed in by mShareListener.
        oks.setPlatform(platformName);
        // 令编辑页面显示为Dialog模式
        oks.setSilent(false);
        oks.setDialogMode();
        // The share callbacks can run off the UI thread, so each toast is posted through
        // runOnUiThread.
        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {

                dismissWaitingDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showMessage("分享失败" + t.getMessage());
                    }
                });
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

                dismissWaitingDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showMessage("分享成功");
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int action) {

                dismissWaitingDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showMessage("分享取消");
                    }
                });
            }
        });
        oks.show(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Extras read: book under Constant.OBJECT, start index under Constant.TAG, test flag under
        // "_flag" and resume position under "Integral". The others are used only when a book is
        // present.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.OBJECT)) {
            mBean = (BookBean) bundle.getSerializable(Constant.OBJECT);
            if (bundle.containsKey(Constant.TAG)) {
                mStartPosition = bundle.getInt(Constant.TAG);
            }
            if (bundle.containsKey("_flag")) {
                isTest = bundle.getBoolean("_flag");
            }

            if (bundle.containsKey("Integral")) {
                mCurrPosition = bundle.getInt("Integral");
            }

        }
        if (mBean == null) {
            // no book passed in: take it from the service once bound
            Intent service = new Intent(ActPlay.this, MusicService.class);
            bindService(service, mConnection, BIND_AUTO_CREATE);

        } else {

            // The service is still bound, so clicks and onResume can query it. The flag makes
            // onServiceConnected skip its own setup because the views are built here.
            isOnlyBind = true;
            Intent service = new Intent(ActPlay.this, MusicService.class);
            bindService(service, mConnection, BIND_AUTO_CREATE);

            // Blurred, disk-cached cover for the background, with a placeholder while loading, for
            // an empty URL and on failure.
            mBackOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_bd_top)
                    .showImageForEmptyUri(R.drawable.bg_bd_top)
                    .showImageOnFail(R.drawable.bg_bd_top).cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new FastblurBitmapDisplayer(0, 10)).build();
            // Cover image fades in over 150 ms. The service path uses a circular displayer
            // instead.
            mImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.img_default_play)
                    .showImageForEmptyUri(R.drawable.img_default_play)
                    .showImageOnFail(R.drawable.img_default_play)
                    .cacheOnDisk(true).considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(150)).build();
            mBar.setLeftClick(this);
            mBar.setRightClick(this);
            mBar.setTitle(mBean.getBookName());
            // Without a cover URL both image views keep their layout images.
            if (!StringUtil.isEmpty(mBean.getCover())) {
                ImageLoader.getInstance().displayImage(mBean.getCover(),
                        mIvImage, mImageOptions);
                ImageLoader.getInstance().displayImage(mBean.getCover(),
                        mIvPlayBackground, mBackOptions);
            }
            // The listener is attached before the setChecked(true) at the end of this method, so
            // that call reaches onCheckedChanged.
            mCbPlay.setOnCheckedChangeListener(this);
            mSbMusic.setOnSeekBarChangeListener(this);
            // volume
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curr = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            mSbVoice.setProgress(0);
            mSbVoice.setMax(max);
            mSbVoice.setProgress(curr);
            mSbVoice.setOnSeekBarChangeListener(new MySeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(MySeekBar VerticalSeekBar) {
                }

                @Override
                public void onStartTrackingTouch(MySeekBar VerticalSeekBar) {
                }

                @Override
                public void onProgressChanged(MySeekBar VerticalSeekBar,
                                              int progress, boolean fromUser) {
                    // Sets the music stream to the bar's index. FLAG_PLAY_SOUND plays the system
                    // feedback tone with each change.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            progress, AudioManager.FLAG_PLAY_SOUND);
                }
            });

            // start_play animation
            mAnimator = ObjectAnimator.ofFloat(mIvImage, "rotation",
                    mIvImage.getRotation(), 360).setDuration(50000);
            // One turn every 50 seconds at constant speed, repeated as restarts. setPlayAnim
            // replaces the start and end values before each start.
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatMode(ObjectAnimator.RESTART);
            mAnimator.setRepeatCount(Integer.MAX_VALUE);
            // If the box starts unchecked, this fires onCheckedChanged with isOnlyCheck false and
            // isFirst true. That sends MUSIC_START with the book and start index and starts the
            // spin, so playback begins when the screen opens.
            mCbPlay.setChecked(true);

        }

    }

    @Override
    public void onClick(View v) {

        // Left bar button closes the screen, right bar button opens the sleep-timer screen, and
        // both share controls open the same ShareDialog.
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if(v.getId()==R.id.layout_right){
            turnToActivity(ActTiming.class ,  false);
        }else if (v.getId() == R.id.iv_right2) {
            new ShareDialog(ActPlay.this, mShareListener).show();
        } else if (v == mIbForward) {
            // Forward and next are carried out by the service itself. The screen restarts the spin
            // from zero and blanks the times and bars until new broadcasts arrive.
            mMusicService.noticeVisible = 1;
            Intent intent = new Intent(ActPlay.this, MusicService.class);
            intent.putExtra(Constant.TAG, MusicService.MUSIC_FORWARD);
            startService(intent);
            // start anim stop anim
            setPlayAnim(true, true);
            // reset textviews
            resetViews();
        } else if (v == mIbNext) {
            mMusicService.noticeVisible = 1;

            Intent intent = new Intent(ActPlay.this, MusicService.class);
            intent.putExtra(Constant.TAG, MusicService.MUSIC_NEXT);
            startService(intent);
            // start anim stop anim
            if (!isTest) {
                setPlayAnim(true, true);
                // reset textviews
                resetViews();
            }

        } else if (v == mIvChapters) {
            // turn to chapters list
            Bundle b = new Bundle();
            // The chapter list gets the same book and test flag, so it can start a chapter with
            // the same settings.
            b.putSerializable(Constant.OBJECT, mBean);
            b.putBoolean("_flag", isTest);
            turnToActivity(ActPlayChapters.class, b, false);
        } else if (v == mIvPlayMode) {
            // change play mode
            if (mIvPlayMode.isSelected()) {
                mIvPlayMode.setSelected(false);
                Intent s = new Intent(ActPlay.this, MusicService.class);
                s.putExtra(Constant.TAG, MusicService.MUSIC_LOOP);
                s.putExtra(Constant.OBJECT, false);
                startService(s);
            } else {
                mIvPlayMode.setSelected(true);
                Intent service = new Intent(ActPlay.this, MusicService.class);
                service.putExtra(Constant.TAG, MusicService.MUSIC_LOOP);
                service.putExtra(Constant.OBJECT, true);
                startService(service);
            }
        } else if (v == tvChapterShare) {
            new ShareDialog(ActPlay.this, mShareListener).show();
        }

    }

    /**
     * Returns both time labels and both progress levels to zero while the service switches
     * chapters.
     */
    private void resetViews() {
        mTvCurrTime.setText("00:00");
        mTvDuringTime.setText("00:00");

        mSbMusic.setProgress(0);
        mSbMusic.setSecondaryProgress(0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turns the box into service commands. With isOnlyCheck set, a check only starts the spin.
        // A real check sends MUSIC_START, and while isFirst holds it also carries the book, start
        // index, test flag and any pending resume position. Unchecking sends MUSIC_PAUSE and stops
        // the spin.
        Intent intent = new Intent(ActPlay.this, MusicService.class);
        if (isChecked) {
            // start_play music,isChecked == true

            if (isOnlyCheck) {
                isOnlyCheck = false;
                // start play anim
                setPlayAnim(true, false);
            } else {// real click
                intent.putExtra(Constant.TAG, MusicService.MUSIC_START);
                if (isFirst) {
                    intent.putExtra(Constant.OBJECT, mBean);
                    intent.putExtra("Integral", mStartPosition);
                    intent.putExtra("_flag", isTest);

                    // The resume position goes out once. Resetting to -1 keeps later play requests
                    // from sending it again.
                    if (mCurrPosition != -1) {
                        intent.putExtra("is_first_enter", mCurrPosition);
                        mCurrPosition = -1;
                    }
                    isFirst = false;
                }
                startService(intent);
                // start play anim
                setPlayAnim(true, false);
            }

        } else {
            // stop music
            intent.putExtra(Constant.TAG, MusicService.MUSIC_PAUSE);
            startService(intent);
            // stop play anim
            setPlayAnim(false, false);
        }

    }

    /**
     * With isPlay false the spin is cancelled and the cover stays at its angle. With isPlay true
     * it restarts toward one more turn past the current angle. For example, a cover stopped at 90
     * runs from 90 to 450. With isNew the start value is 0 instead of the current angle.
     */
    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (isPlay) {
            // start play animation
            float value = mIvImage.getRotation();
            if (isNew) {
                value = 0;
            }
            // A running animator is cancelled before its values are replaced, so the restart
            // begins from the new start value.
            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mAnimator.setFloatValues(value, mIvImage.getRotation() + 360);
            mAnimator.start();
        } else {
            // stop play animation
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and service binding. The animator is null if neither
        // setup path ran, hence the check before cancelling.
        unregisterReceiver(mBroadcastReceiver);
        unbindService(mConnection);

        super.onDestroy();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * The service returns a MyBinder whose getService hands back the service object, so later
     * calls go straight to its methods.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service goes away, the first stored play record opens the book detail
            // screen with its book id, chapter id and position. With no records, or if the query
            // fails, the screen closes.
            try {
                Dao<PlayRecord, Integer> dao = mDbHelper.getPlayRecordDao();
                List<PlayRecord> list = dao.queryForAll();
                if (list.size() > 0) {
                    PlayRecord pr = list.get(0);
                    Bundle b = new Bundle();
                    b.putString(Constant.TAG, pr.getBookId());
                    b.putString("_flag", pr.getChapterId());
                    b.putInt("Integral", pr.getCurrPosition());
                    turnToActivity(ActBookDetail.class, b, true);
                } else {
                    finish();
                }
            } catch (SQLException e) {
                finish();
            }

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MyBinder) service).getService();
            Log.i("quting",
                    "绑定services是否在播放：" + mMusicService.getIsPlaying());

            if (isOnlyBind) {
                Log.i("quting", "isOnlyBind" + isOnlyBind);
            } else {
                // With no book in the intent, the screen is rebuilt from what the service is
                // playing.
                mBean = mMusicService.getBookBean();

                Log.i("quting", "notification...");

                // The service has no book either, so the first play record decides where to go, as
                // on disconnect.
                if (mBean == null) {
                    Log.i("quting", "书本信息为空");
                    try {
                        Dao<PlayRecord, Integer> dao = mDbHelper
                                .getPlayRecordDao();
                        List<PlayRecord> list = dao.queryForAll();
                        if (list.size() > 0) {
                            PlayRecord pr = list.get(0);
                            Bundle b = new Bundle();
                            b.putString(Constant.TAG, pr.getBookId());
                            b.putString("_flag", pr.getChapterId());
                            b.putInt("Integral", pr.getCurrPosition());
                            Log.i("quting", "跳转到ActBookDetail");
                            turnToActivity(ActBookDetail.class, b, true);
                        } else {
                            Log.i("quting", "finish()");
                            finish();
                        }
                    } catch (SQLException e) {
                        finish();
                    }
                } else {
                    if (mMusicService.isLoop()) {
                        mIvPlayMode.setSelected(true);
                    } else {
                        mIvPlayMode.setSelected(false);
                    }
                    // The test flag and the loop icon are taken from the service, because no
                    // intent extras were given on this path.
                    isTest = mMusicService.isTest();
                    String title = mMusicService.getChapterName();
                    if (!TextUtils.isEmpty(title)) {
                        mBar.setTitle(title);
                    } else {
                        mBar.setTitle(mBean.getBookName());
                    }


                    // The cover is drawn as a circle here, with the same placeholders for loading,
                    // an empty URL and failure.
                    mImageOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.img_default_play)
                            .showImageForEmptyUri(R.drawable.img_default_play)
                            .showImageOnFail(R.drawable.img_default_play)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .cacheOnDisk(true).considerExifParams(true)
                            .displayer(new CircleBitmapDisplayer()).build();
                    mBackOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.bg_play)
                            .showImageForEmptyUri(R.drawable.bg_play)
                            .showImageOnFail(R.drawable.bg_play)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .displayer(new FastblurBitmapDisplayer(0, 10))
                            .build();

                    mBar.setLeftClick(ActPlay.this);
                    mBar.setRightClick(ActPlay.this);
                    // Only this path wires the share click on the navigation bar.
                    mBar.setShareClick(ActPlay.this);

                    ImageLoader.getInstance().displayImage(mBean.getCover(),
                            mIvImage, mImageOptions);
                    ImageLoader.getInstance().displayImage(mBean.getCover(),
                            mIvPlayBackground, mBackOptions);

                    // Listeners are attached only after the service state is known, so the
                    // setChecked below reaches onCheckedChanged.
                    mCbPlay.setOnCheckedChangeListener(ActPlay.this);
                    mSbMusic.setOnSeekBarChangeListener(ActPlay.this);

                    // volume
                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int max = mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int curr = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);

                    mSbVoice.setMax(max);
                    mSbVoice.setProgress(curr);
                    mSbVoice.setEnabled(true);

                    mSbVoice
                            .setOnSeekBarChangeListener(new MySeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(
                                        MySeekBar VerticalSeekBar) {
                                }

                                @Override
                                public void onStartTrackingTouch(
                                        MySeekBar VerticalSeekBar) {
                                }

                                @Override
                                public void onProgressChanged(
                                        MySeekBar VerticalSeekBar,
                                        int progress, boolean fromUser) {
                                    mAudioManager.setStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            progress,
                                            AudioManager.FLAG_PLAY_SOUND);
                                }
                            });

                    // start_play animation
                    mAnimator = ObjectAnimator
                            .ofFloat(mIvImage, "rotation",
                                    mIvImage.getRotation(), 360)
                            .setDuration(50000);
                    mAnimator.setInterpolator(new LinearInterpolator());
                    mAnimator.setRepeatMode(ObjectAnimator.RESTART);
                    mAnimator.setRepeatCount(Integer.MAX_VALUE);
                    // If the service is already playing, the box is checked with isOnlyCheck set,
                    // so only the spin starts and no second start command is sent.
                    if(mMusicService.getIsPlaying()){
                        isOnlyCheck = true;
                        mCbPlay.setChecked(true);
                    }
                    // The service already holds the book, so a later real play sends MUSIC_START
                    // without the book extras.
                    isFirst = false;
                }
            }
        }
    };
    /**
     * Maps each ShareDialog choice to a platform name and hands it to showShare.
     */
    private ShareDialog.ShareListener mShareListener = new ShareDialog.ShareListener() {

        @Override
        public void shareWxFriends() {
            showShare(WechatMoments.NAME);

        }

        @Override
        public void shareWx() {
            showShare(Wechat.NAME);
        }

        @Override
        public void shareTentent() {
            showShare(TencentWeibo.NAME);

        }

        @Override
        public void shareSina() {
            showShare(SinaWeibo.NAME);
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.music.info")) {

                if (intent.hasExtra("buffer_percent")) {
                    int percent = intent.getIntExtra("buffer_percent", 0);
                    // The buffer percentage goes straight into the secondary level, which assumes
                    // a 0–100 bar.
                    mSbMusic.setSecondaryProgress(percent);
                }
                if (intent.hasExtra("during_time")) {
                    mDuringTime = intent.getIntExtra("during_time", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    // The duration in milliseconds is shown as mm:ss after a slash. For example,
                    // 185000 ms shows as "/03:05".
                    String time = sdf.format(new Date(mDuringTime));
                    mTvDuringTime.setText("/" + time);
                }
                if (intent.hasExtra("curr_time")) {
                    int time = intent.getIntExtra("curr_time", 0);
                    if (mDuringTime > 0) {
                        // For example, 45000 ms into a 180000 ms chapter gives 25. It is skipped
                        // until a duration has arrived.
                        int percent = (int) (((double) time / (double) mDuringTime) * 100);
                        mSbMusic.setProgress(percent);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    String timeStr = sdf.format(new Date(time));
                    mTvCurrTime.setText(timeStr);

                }
                // "_flag" means the service paused and "play" means it is playing. These checks
                // run through onCheckedChanged, so they also send a pause or start intent back to
                // the service.
                if (intent.hasExtra("_flag")) {
                    mCbPlay.setChecked(false);
                }
                if (intent.hasExtra("play")) {
                    mCbPlay.setChecked(true);
                }
                if (intent.hasExtra("_title")) {
                    String title = intent.getStringExtra("_title");
                    // An empty title leaves the current one in place.
                    if(!StringUtil.isEmpty(title)){
                        mBar.setTitle(title);
                    }
                    Log.i("quting",title);
                }
            }
        }
    };

    private void downloadFile() {
        FinalHttp fh = new FinalHttp();
        fh.download("http://media.example:8045//upload/BookChapter/射雕英雄传/bca2be0c-f854-4fd4-8d43-6b75c6c5df35.mp3", "/mnt/sdcard/test/test.mp3", true, new AjaxCallBack<File>() {

            @Override
            public void onLoading(long count, long current) {
                Log.d("Dream", "---" + count + ":" + current);
            }

            @Override
            public void onSuccess(File t) {
                Log.d("Dream", "---" + (t == null ? "null" : t.getAbsoluteFile().toString()));
            }

        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // After a hardware volume key changes the stream, the bar is moved to match. The key
            // still goes to the default handling.
            mSbVoice.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Turns vertical drags on the gesture layer into volume changes measured from the volume at
     * touch-down.
     */
    private class MyGuestureListener extends GestureDetector.SimpleOnGestureListener {

        private int mDownVol;

        @Override
        public boolean onDown(MotionEvent e) {
            // The starting volume is stored here because each onScroll works out its target from
            // this value and the total drag.
            mDownVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean retFlag = false;

            int volMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume steps per pixel, so the full range takes a drag of twice the layer's height.
            // For example, a maximum of 15 and a height of 600 give 0.0125, and a 200 px drag
            // gives 2.5, rounded to 3 steps.
            float step = (float) volMax / guestVolume.getMeasuredHeight() / 2;
            float fvol = 0.0f;
            int tarVol = 0;
            int curVol = mDownVol;
            // Drags under 10 px either way change nothing. The distance is measured from where the
            // gesture started, not from the previous callback, so it changes the volume the
            // gesture started at.
            if (e2.getRawY() - e1.getRawY() > 10) {
                // swipe down: lower the volume
                fvol = (e2.getRawY() - e1.getRawY()) * step;
                tarVol = Math.round(fvol);
                retFlag = true;
                // Lowers the starting volume by the rounded step count, clamped at 0.
                if (curVol > tarVol)
                    tarVol = curVol - tarVol;
                else {
                    tarVol = 0;
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tarVol,
                        AudioManager.FLAG_PLAY_SOUND);

                // The bar follows the gesture so it shows the new index.
                mSbVoice.setProgress(tarVol);
            } else if (e1.getRawY() - e2.getRawY() > 10) {
                // swipe up: raise the volume
                fvol = (e1.getRawY() - e2.getRawY()) * step;
                tarVol = Math.round(fvol);
                retFlag = true;
                curVol += tarVol;
                // Raises the starting volume by the rounded step count, clamped at the stream
                // maximum.
                if (curVol > volMax) {
                    tarVol = volMax;
                } else {
                    tarVol = curVol;
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tarVol,
                        AudioManager.FLAG_PLAY_SOUND);
                mSbVoice.setProgress(tarVol);
            } else {
                retFlag = super.onFling(e1, e2, distanceX, distanceY);
            }
            return retFlag;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags seek. Progress set by the broadcast receiver arrives with fromUser
        // false. The percentage is turned back into milliseconds: 40 of a 180000 ms chapter seeks
        // to 72000.
        if (fromUser && seekBar == mSbMusic) {
            Intent intent = new Intent(ActPlay.this, MusicService.class);
            intent.putExtra(Constant.TAG, MusicService.MUSIC_SEEK);
            intent.putExtra("Integral", (int) (mDuringTime * (progress / 100.0)));
            startService(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
