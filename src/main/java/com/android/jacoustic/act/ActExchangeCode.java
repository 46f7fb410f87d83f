/*
 * Lets a signed-in user redeem an 18-character code and shows the current playing book in the
 * navigation bar. The code is posted to the CodeExchange service along with the stored user id
 * and, when the launching intent supplied one, a book id. On each resume the screen either binds
 * to MusicService or, if already connected, refreshes right away. Each refresh loads the current
 * book's cover into the bar's right image and spins it while playback is on. The binding is
 * released in onDestroy.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

@SuppressLint("NewApi")
public class ActExchangeCode extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.et_code)
    private EditText mEtCode;
    @ViewInject(id = R.id.btn_exchange, click = true)
    private Button mBtnExchange;
    /**
     * Built once on the first refresh and reused for later cover loads.
     */
    private DisplayImageOptions mPlayIconOptions;
    /**
     * Created on the first setPlayAnim call and reused; it rotates the bar's right image.
     */
    private ObjectAnimator mAnimator;
    /**
     * Stays null when the extras lack Constant.TAG, and then no bookid parameter is sent.
     */
    private String mBookId;
    /**
     * Null until onServiceConnected runs, so it doubles as the "bound" flag checked in onResume
     * and onDestroy.
     */
    private MusicService mMusicService;
    private BookBean mBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exchange_code);
    }

    @Override
    protected void initViews() {
        super.initViews();
        Bundle data=getIntent().getExtras();
        if(null!=data){
            if(data.containsKey(Constant.TAG)){
                mBookId=data.getString(Constant.TAG);
            }
        }
        // The left area closes the screen and the right area opens the player, both routed through
        // onClick by view id.
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
    }

    @Override
    public void onClick(View v) {
        // The exchange button is matched by reference, the bar areas by id.
        if (v == mBtnExchange) {
            doExchange();
        } else if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            turnToActivity(ActPlay.class, false);
        }
    }

    private void doExchange() {
        String code = mEtCode.getText().toString().trim();
        // Only an exactly 18-character trimmed code is sent; for example, a 17-character entry
        // shows the prompt and makes no request.
        if (!TextUtils.isEmpty(code) && code.length() == 18) {
            // 可以请求兑换接口
            HttpClientAsync client = HttpClientAsync.getInstance();
            HttpParams params = new HttpParams();
            params.put("UserId", ShareCookie.getUserId());
            params.put("Code", code);
            if(!TextUtils.isEmpty(mBookId)){
                params.put("bookid", mBookId);
            }
            // onHttpStarted shows the waiting dialog and both outcomes dismiss it; the parsed
            // BaseEntity from a success is not read.
            client.post(HttpUrl.getUrl("services/CodeExchange.aspx"),
                    params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(Object obj) {
                            dismissWaitingDialog();
                            ToastUtil.showMessage("兑换成功，请到已购买查看");
                            finish();
                        }

                        @Override
                        public void onHttpStarted() {
                            showWaitingDialog();
                        }

                        @Override
                        public void onHttpFailure(Exception e, String des) {
                            dismissWaitingDialog();
                            // The server's description is shown when present, otherwise a generic
                            // failure text.
                            if (!TextUtils.isEmpty(des)) {
                                ToastUtil.showMessage(des);
                            } else {
                                ToastUtil.showMessage("操作失败");
                            }
                        }
                    }, BaseEntity.class);
        } else {
            ToastUtil.showMessage("请输入18位兑换码");
        }

    }
    @Override
    public void onDestroy() {
        // Unbinds only after a connection has delivered the service, since the field is set
        // nowhere else.
        if (mMusicService != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume binds and refreshState then runs from onServiceConnected; later resumes
        // refresh directly.
        if (mMusicService == null) {
            Intent i = new Intent(this, MusicService.class);
            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshState();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to MusicService.MyBinder, so this expects an in-process binding
            // to MusicService.
            mMusicService = ((MusicService.MyBinder) binder).getService();
            refreshState();
        }
    };

    private void refreshState() {
        // The play icon is the placeholder while loading, for an empty URI and on failure, and
        // covers are drawn as circles.
        if (mPlayIconOptions == null) {
            mPlayIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_enter_play)
                    .showImageForEmptyUri(R.drawable.icon_enter_play)
                    .showImageOnFail(R.drawable.icon_enter_play)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new CircleBitmapDisplayer()).build();
        }
        // With no current book, neither the cover nor the animation is touched.
        mBean = mMusicService.getBookBean();
        if (mBean != null) {
            if (!StringUtil.isEmpty(mBean.getCover())) {
                ImageLoader.getInstance().displayImage(mBean.getCover(),
                        mBar.getRightImage(), mPlayIconOptions);
            }
            // Both calls pass isNew false, so the spin resumes from the image's current angle.
            boolean isPlay = mMusicService.getIsPlaying();
            if (isPlay) {
                setPlayAnim(true, false);
            } else {
                setPlayAnim(false, false);
            }
        }
    }

    /**
     * Each start spins through one full turn from the start angle; for example, at 90° with isNew
     * false it animates 90→450 over 50 s, and with isNew true it animates 0→450.
     */
    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (mAnimator == null) {
            mAnimator = ObjectAnimator.ofFloat(mBar.getRightImage(),
                    "rotation", mBar.getRightImage().getRotation(), 360)
                    .setDuration(50000);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            // Integer.MAX_VALUE repeats, each a 50 s turn, keep it spinning for as long as the
            // screen stays up.
            mAnimator.setRepeatCount(Integer.MAX_VALUE);
        }
        if (isPlay) {
            float rotation = mBar.getRightImage().getRotation();
            if (isNew) {
                rotation = 0;
            }
            // Cancels any running spin so the new start and end values take effect on a fresh run.
            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mAnimator.setFloatValues(rotation, mBar.getRightImage().getRotation()
                    + 360);
            mAnimator.start();
        } else {
            // Cancel leaves the image at its current angle, which the next start reads as its
            // starting point.
            mAnimator.cancel();
        }
    }
}
