/*
 * Links and unlinks Sina Weibo and Tencent Weibo accounts through ShareSDK, and shows the user
 * name bound to each. onResume fetches both platforms and registers this activity as their action
 * listener. It must run before any click, because onClick reads the platform fields. A tap on a
 * row authorizes the platform if it is not valid, and otherwise removes the account. Authorization
 * results come back through onComplete or onError, which post to the UI thread before touching
 * views; a cancelled authorization does nothing.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

import java.util.HashMap;

/**
 * 第三方绑定管理
 */
public class ActBindManage extends BaseActivity implements View.OnClickListener,
        PlatformActionListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.tv_sinaState)
    private TextView mTvSinaState;

    @ViewInject(id = R.id.tv_tententState)
    private TextView mTvTententState;

    @ViewInject(click = true, id = R.id.tv_sina)
    private TextView mTvSina;

    @ViewInject(click = true, id = R.id.tv_tentent)
    private TextView mTvTentent;

    /**
     * Both stay null until onResume. They are fetched again on each resume, so the labels are
     * rebuilt from each platform's stored state whenever the screen returns to the foreground.
     */
    private Platform mSinaPlatform, mTententPlatform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bind_manage);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSinaPlatform = ShareSDK.getPlatform(SinaWeibo.NAME);
        mTententPlatform = ShareSDK.getPlatform(TencentWeibo.NAME);
        mSinaPlatform.setPlatformActionListener(this);
        mTententPlatform.setPlatformActionListener(this);

        // isValid decides the bound state. When it is valid, the user name stored in the
        // platform's db is shown inside full-width parentheses.
        if (!mSinaPlatform.isValid()) {
            mTvSinaState.setText("未绑定");
        } else {
            mTvSinaState.setText("（" + mSinaPlatform.getDb().getUserName() + "）");
        }

        if (!mTententPlatform.isValid()) {
            mTvTententState.setText("未绑定");
        } else {
            mTvTententState.setText("（" + mTententPlatform.getDb().getUserName()
                    + "）");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v == mTvSina) {
            if (!mSinaPlatform.isValid()) {
                mSinaPlatform.authorize();
            } else {
                // The label is reset here because removing an account is not reported through any
                // of the listener methods below.
                mSinaPlatform.removeAccount();
                mTvSinaState.setText("未绑定");
            }
        } else if (v == mTvTentent) {
            if (!mTententPlatform.isValid()) {
                mTententPlatform.authorize();
            } else {
                mTententPlatform.removeAccount();
                mTvTententState.setText("未绑定");
            }
        }
    }

    @Override
    public void onCancel(Platform arg0, int arg1) {
    }

    @Override
    public void onComplete(final Platform platform, int action,
            HashMap<String, Object> res) {
        // The callback is not assumed to arrive on the main thread, so the toast and label changes
        // are posted with runOnUiThread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtil.showMessage("绑定成功");
                // The platform name picks which label to update; a completion from any other
                // platform only shows the toast.
                if (TextUtils.equals(platform.getName(), SinaWeibo.NAME)) {
                    mTvSinaState.setText("（" + platform.getDb().getUserName()
                            + "）");
                } else if (TextUtils.equals(platform.getName(),
                        TencentWeibo.NAME)) {
                    mTvTententState.setText("（" + platform.getDb().getUserName()
                            + "）");
                }

            }
        });
    }

    @Override
    public void onError(Platform arg0, int arg1, final Throwable throwable) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The throwable's message is appended as it is, so a throwable without a message
                // shows the text "null" after the prefix.
                ToastUtil.showMessage("绑定出错：" + throwable.getMessage());
            }
        });
    }

}
