/*
 * Shows the app version and, in the navigation bar's right image, the cover of the book held by
 * MusicService, spinning it while the service reports playback. The first onResume binds to the
 * service; once connected, mConnection stores it and calls refreshState, and later resumes call
 * refreshState directly. refreshState loads the cover and picks the animation state through
 * setPlayAnim, which builds one shared ObjectAnimator on first use. The left bar button closes the
 * screen and the right one opens ActPlay.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.util.ApplicationUtil;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 关于我
 * (type: class)
 * file name:ActAboutUs.java
 * Package:com.android.jacoustic.act
 */

@SuppressLint("NewApi")
public class ActAboutUs extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.tv_version)
    private TextView mTvVersion;

    /**
     * Created lazily in setPlayAnim and reused for every later start and cancel of the right
     * image's rotation.
     */
    private ObjectAnimator mAnimator;
    /**
     * Built once in refreshState; the loading, empty-URI and failure cases all fall back to the
     * enter-play icon, drawn through CircleBitmapDisplayer.
     */
    private DisplayImageOptions mPlayIconOptions;

    private MusicService mMusicService;
    private BookBean mBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_us);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
        mTvVersion.setText("版本号:v" + ApplicationUtil.getVerName(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            turnToActivity(ActPlay.class, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMusicService stays null until onServiceConnected runs, so a resume before connection
        // binds again instead of reading state from a null service.
        if (mMusicService == null) {
            Intent intent = new Intent(this, MusicService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshState();
        }
    }

    private void refreshState() {
        if (mPlayIconOptions == null) {
            mPlayIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_enter_play)
                    .showImageForEmptyUri(R.drawable.icon_enter_play).showImageOnFail(R.drawable.icon_enter_play)
                    .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer()).build();
        }
        // With no book in the service nothing is loaded and the animator keeps whatever state it
        // had.
        mBean = mMusicService.getBookBean();
        if (mBean != null) {
            if (!StringUtil.isEmpty(mBean.getCover())) {
                // An empty cover URL leaves the right image as it is.
                ImageLoader.getInstance().displayImage(mBean.getCover(), mBar.getRightImage(), mPlayIconOptions);
            }
            if (mMusicService.getIsPlaying()) {
                setPlayAnim(true, false);
            } else {
                setPlayAnim(false, false);
            }
        }
    }

    /**
     * isPlay chooses between starting and cancelling; isNew, when true, starts the spin from angle
     * 0 instead of the image's current angle.
     */
    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (mAnimator == null) {
            // Built from the image's current angle, repeating up to Integer.MAX_VALUE times with
            // RESTART, each pass lasting 50 seconds.
            mAnimator = ObjectAnimator.ofFloat(mBar.getRightImage(), "rotation", mBar.getRightImage().getRotation(), 360)
                    .setDuration(50000);
            // 设置匀速旋转
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatMode(ObjectAnimator.RESTART);
            mAnimator.setRepeatCount(Integer.MAX_VALUE);
        }
        if (isPlay) {
            float rotation = mBar.getRightImage().getRotation();
            if (isNew)
                rotation = 0;
            if (mAnimator.isRunning())
                mAnimator.cancel();
            // The end value is always the current angle plus 360, so an image stopped at 120
            // degrees turns from 120 to 480 in one pass and resumes where a cancelled spin
            // stopped.
            mAnimator.setFloatValues(rotation, mBar.getRightImage().getRotation() + 360);
            mAnimator.start();
        } else {
            // cancel leaves the image at the angle it had reached, which the next start reads
            // back.
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Lets go of the service bound on the first resume, once it has connected.
        if (mMusicService != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // refreshState reads mMusicService, so it must be assigned before that call.
            mMusicService = ((MusicService.MyBinder) service).getService();
            refreshState();
        }
    };
}
