/*
 * Hosts the main screen: an FmMain fragment sits under a navigation bar, with a left swipe menu
 * holding account and navigation entries. initViews builds the menu, installs the fragment, starts
 * a version check and sends a launch intent that carries "type" and "id" on to a book or news
 * detail screen. onResume redraws the menu's profile area and coin label from the login state in
 * ShareCookie, while onClick and the dialogs route the user on, sending them to login first for
 * some entries. Back presses, a "com.app.kill" broadcast and a push event decide when the music
 * service stops and when the push alias and tag get bound.
 */
package com.android.jacoustic.act;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.PushStartEvent;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.bean.UserInfoEntity;
import com.android.jacoustic.bean.VersionEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmMain;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ApplicationUtil;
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
import com.special.ResideMenu.ResideMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import de.greenrobot.event.EventBus;

public class ActMain extends BaseActivity implements ResideMenu.OnMenuListener, View.OnClickListener {

    /**
     * Fields marked click = true are told apart in onClick by comparing the clicked view with the
     * field, so each field must hold the exact view that was clicked.
     */
    @ViewInject(click = true, id = R.id.tv_setting)
    private TextView mTvSetting;
    @ViewInject(click = true, id = R.id.tv_buyed)
    private TextView mTvBuyed;
    @ViewInject(click = true, id = R.id.tv_playRecord)
    private TextView mTvPlayRecord;
    @ViewInject(click = true, id = R.id.tv_aboutUs)
    private TextView mTvAboutUs;
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(click = true, id = R.id.tv_downloaded)
    private TextView mTvDownloadTask;
    @ViewInject(id = R.id.iv_gender)
    private ImageView mIvGender;
    @ViewInject(id = R.id.tv_name)
    private TextView mTvName;
    @ViewInject(click = true, id = R.id.tv_exchangeCode)
    private TextView mTvExchangeCode;
    @ViewInject(click = true, id = R.id.tv_logout)
    private TextView mTvLogout;
    @ViewInject(click = true, id = R.id.iv_head)
    private ImageView mIvHead;
    @ViewInject(click = true, id = R.id.tv_bind)
    private TextView mTvbind;
    @ViewInject(click = true, id = R.id.tv_quting_coin)
    private TextView tvQutingCoin;
    @ViewInject(click = true, id = R.id.tv_person_center)
    private TextView tvPersonCenter;

    /**
     * Created in initViews, and every touch is forwarded to it in dispatchTouchEvent, so it must
     * exist before the first touch arrives.
     */
    private ResideMenu mResideMenu;
    /**
     * Stays null until initViews runs, and showDiscoverNew and hideDiscoverNew read it without a
     * check.
     */
    private FmMain fmMain;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always sees a gap far above 2000 ms and only shows the toast.
     */
    private long mExitTime;
    /**
     * Filled by loadUserInfo; only its balance is read, to build the coin label.
     */
    private UserInfoEntity.UserInfoBean userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        // Registering here and unregistering in onDestroy keeps this activity on the bus only
        // while it exists.
        EventBus.getDefault().register(this);
        // Calls the push handler directly with a null event, so push setup also runs once at
        // creation; the handler never reads its argument.
        onEventMainThread(null);
        // The receiver is unregistered in onDestroy, so the two calls must stay paired or the
        // receiver leaks or the unregister throws.
        IntentFilter intentFilter = new IntentFilter("com.app.kill");
        registerReceiver(mBroadcastReceiver,intentFilter);
    }

    /**
     * On the "com.app.kill" action it stops the music service and then closes this activity; any
     * other action is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(),"com.app.kill")){
                Intent serviceIntent = new Intent(ActMain.this, MusicService.class);
                stopService(serviceIntent);
                finish();
            }
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        // The left and search clicks both come into onClick, where the layout_left and tv_search
        // branches handle them.
        mBar.setIsSearchMode(true);
        mBar.setLeftClick(this);
        mBar.setSearchClick(this);
        mBar.setIsLeft2();
        mResideMenu = new ResideMenu(this);
        mResideMenu.setBackground(R.drawable.bg_login);
        mResideMenu.attachToActivity(this);
        mResideMenu.setMenuListener(this);
        // Only the left menu can be opened by swiping, and the content shrinks to 0.8 of its size
        // while the menu shows.
        mResideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        mResideMenu.setScaleValue(0.8f);
        // create menu items;
        View view = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
        // Runs the view injection on the separately inflated menu, so annotated fields whose views
        // sit in that layout are found and wired.
        BaseActivity.initInjectedView(this, view);
        mResideMenu.addMenuView(view, ResideMenu.DIRECTION_LEFT);
        mResideMenu.clearIgnoredViewList();
        fmMain = new FmMain();
        // Uses replace with the tag "fragment", so running this again swaps the fragment in that
        // container instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fmMain, "fragment").setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        // The default head shows while loading, for an empty URI and on failure. RGB_565 takes 2
        // bytes per pixel instead of 4, and the circle displayer draws heads round.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircleBitmapDisplayer())
                .build();
        // Runs asynchronously and only shows a dialog later if the server sends update data.
        updateVersion();
        Intent intent = getIntent();
        // Type 0 opens the book detail and type 1 the news detail, each with the id under
        // Constant.TAG. If "type" is present but not an int, the default -1 reaches the default
        // branch, which does nothing.
        if (intent != null && intent.hasExtra("type")) {
            int type = intent.getIntExtra("type", -1);
            String id = intent.getStringExtra("id");
            Bundle bundle = null;
            switch (type) {
                case 0:
                    bundle = new Bundle();
                    bundle.putString(Constant.TAG, id);
                    turnToActivity(ActBookDetail.class, bundle, false);
                    break;
                case 1:
                    bundle = new Bundle();
                    bundle.putString(Constant.TAG, id);
                    turnToActivity(ActNewsDetail.class, bundle, false);
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Passes straight through to the fragment, so it may only be called after initViews has
     * created fmMain.
     */
    public void showDiscoverNew(){
        fmMain.showDiscoverNew();

    }
    public void hideDiscoverNew(){

        fmMain.hideDiscoverNew();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the reside menu instead of the default dispatch, so the menu decides
        // what reaches the content and can pick up the opening swipe.
        return mResideMenu.dispatchTouchEvent(ev);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The balance is fetched only when logged in. It arrives asynchronously, so the label
        // changes after this method returns.
        if (ShareCookie.isLoginAuth()){
            loadUserInfo();
        } else {
            tvQutingCoin.setText("去听币");
        }

        MobclickAgent.onResume(this);
        // Redrawn on every resume, so a login or logout made on another screen shows up when the
        // user comes back here.
        if (ShareCookie.isLoginAuth()) {
            mTvLogout.setText("退出");
            UserEntity.UserBean user = ShareCookie.getUserInfo();
            Log.i("quting","用户id" + user.getID() + "");
            mTvName.setText(user.getNickName());

            mIvGender.setVisibility(View.VISIBLE);
            // Only the sex value "1" picks the male icon; any other value, including null, shows
            // the female icon.
            if (TextUtils.equals(user.getSex(), "1")) {
                mIvGender.setImageResource(R.drawable.icon_man);
            } else {
                mIvGender.setImageResource(R.drawable.icon_woman);
            }
            if (!StringUtil.isEmpty(user.getHeadImg())) {
                // The head image loads into both the menu avatar and the bar's left image, but
                // only while the bar is visible; otherwise both keep what they showed before.
                if (mBar.getVisibility() == View.VISIBLE) {
                    ImageLoader.getInstance().displayImage(user.getHeadImg(), mIvHead, mImageOptions);
                    ImageLoader.getInstance().displayImage(user.getHeadImg(), mBar.getLeft2Image(), mImageOptions);
                }

            }
        } else {
            mTvLogout.setText("登录");
            mTvName.setText("未登录");

            mIvGender.setVisibility(View.GONE);
            mIvHead.setImageResource(R.drawable.default_head);
            mBar.getLeft2Image().setImageResource(R.drawable.default_head);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Required by ResideMenu.OnMenuListener; opening and closing the menu need no extra work here.
     */
    @Override
    public void openMenu() {

    }

    @Override
    public void closeMenu() {

    }

    /**
     * Routes by view id or by identity against the injected fields. The logout, head or person
     * center, play record, purchase and coin entries go to ActLogin when not logged in.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            toggleMenu();
        } else if (v == mTvSetting) {
            turnToActivity(ActSetting.class, false);
        } else if (v == mTvLogout) {
            if (ShareCookie.isLoginAuth()) {
                showLogoutDialog();
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == mIvHead || v == tvPersonCenter) {
            if (ShareCookie.isLoginAuth()) {
                turnToActivity(ActPersonCenter.class, false);
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v.getId() == R.id.tv_search) {
            //搜索
            turnToActivity(ActSearch.class, false);
        } else if (v == mTvbind) {
            //绑定管理
            turnToActivity(ActBindManage.class, false);
        } else if (v == mTvAboutUs) {
            //关于我们
            turnToActivity(ActAboutUs.class, false);
        } else if (v == mTvPlayRecord) {
            //播放记录
            if (ShareCookie.isLoginAuth()) {
                turnToActivity(ActPlayRecord.class, false);
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == mTvBuyed) {
            //购买记录
            if (ShareCookie.isLoginAuth()) {
                turnToActivity(ActBuyed.class, false);
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == mTvDownloadTask) {
            //下载任务
            turnToActivity(ActDownloadTask.class, false);
        } else if( v == tvQutingCoin){
            if (ShareCookie.isLoginAuth()) {
                turnToActivity(ActCoinRecharge.class, false);
            } else {
                turnToActivity(ActLogin.class, false);
            }
        } else if (v == mTvExchangeCode) {
            // Item index 0 opens the book list for exchange codes and index 1 opens code entry;
            // any other index is ignored.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("兑换码专区").setItems(
                    new String[]{"选择兑换书籍", "立即兑换"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    turnToActivity(ActExchangeBookList.class, false);
                                    break;
                                case 1:
                                    turnToActivity(ActExchangeCode.class, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * Confirming removes the stored accounts of the three share platforms, clears the login flag,
     * resets the menu to the logged-out look and opens login; cancel just closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出账户吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                Platform qzone = ShareSDK.getPlatform(ActMain.this, QQ.NAME);
                Platform weibo = ShareSDK.getPlatform(ActMain.this, SinaWeibo.NAME);
                Platform wx = ShareSDK.getPlatform(ActMain.this, Wechat.NAME);

                qzone.removeAccount(true);
                weibo.removeAccount(true);
                wx.removeAccount(true);
                ShareCookie.setLoginAuth(false);
                mTvLogout.setText("登录");
                mTvName.setText("未登录");
                mIvGender.setVisibility(View.GONE);
                mIvHead.setImageResource(R.drawable.bg_head);
                mBar.getLeft2Image().setImageResource(R.drawable.head_default);
                turnToActivity(ActLogin.class, false);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Opens the left menu, or closes it if it is already open, so one control serves both ways.
     */
    public void toggleMenu() {

        if (mResideMenu.isOpened()) {
            mResideMenu.closeMenu();
        } else {
            mResideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
        }
    }

    public ResideMenu getResideMenu() {

        return mResideMenu;
    }

    /**
     * Looks the bar up directly when injection has not set the field yet, so a caller never gets
     * null just because it came too early.
     */
    public NavigationBar getNavigationBar() {
        if (mBar == null) {
            mBar = (NavigationBar) findViewById(R.id.nb_bar);
        }
        return mBar;
    }

    /**
     * Fetched again on each back press and used only there.
     */
    private AudioManager audioManager;
    @Override
    public void onBackPressed() {
        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // While music plays, confirming sends MUSIC_START to the service and moves the task to the
        // back, so playback goes on. Cancelling sends MUSIC_SAVE_RECORD, stops the service, clears
        // all notifications and finishes.
        if (audioManager.isMusicActive()){
            Log.i("quting","音乐服务还在，需要判断是否保留后台服务");
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("是否继续后台播放").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ActMain.this, MusicService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.putExtra(Constant.TAG,MusicService.MUSIC_START);
                    startService(intent);
                    moveTaskToBack(false);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    //销毁service
                    Intent intent = new Intent(ActMain.this, MusicService.class);
                    // The save request is sent before the stop request, so the service is asked to
                    // save the record before it is told to stop.
                    intent.putExtra(Constant.TAG, MusicService.MUSIC_SAVE_RECORD);
                    startService(intent);
                    Intent serviceIntent = new Intent(ActMain.this, MusicService.class);
                    stopService(serviceIntent);
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancelAll();
                    finish();
                }
            }).create();
            alertDialog.show();
        } else {
            // Two presses within 2000 ms close the app. A press at 10000 stores 10000 and shows
            // the toast; one at 11500 (a gap of 1500) exits, while one at 12500 (a gap of 2500)
            // would only show the toast again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                ToastUtil.showMessage("再按一次，退出程序");
                mExitTime = System.currentTimeMillis();
            } else {
                //销毁service
                Intent intent = new Intent(this, MusicService.class);
                intent.putExtra(Constant.TAG, MusicService.MUSIC_SAVE_RECORD);
                // Unlike the dialog path, this exit also asks the service to hide its
                // notification.
                intent.putExtra("hide_notification", true);
                startService(intent);
                Intent serviceIntent = new Intent(this, MusicService.class);
                stopService(serviceIntent);
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancelAll();
                finish();

            }
        }
    }

    /**
     * Sends the current version code and shows the update dialog for any non-null data in the
     * reply; no version comparison happens here, and failures are silently ignored.
     */
    private void updateVersion() {
        HttpClientAsync http = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("VersionCode", ApplicationUtil.getVersionCode(this));
        http.get(HttpUrl.getUrl("services/CheckUpdate.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                VersionEntity version = (VersionEntity) obj;
                final VersionEntity.VersionBean data = version.getData();
                if (data != null) {
                    builderDialog(data);

                }
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String errorMsg) {

            }
        }, VersionEntity.class);

    }

    /**
     * Confirm opens the APK URL with ACTION_VIEW, leaving the download to whatever app handles the
     * link; cancel only closes the dialog.
     */
    private void builderDialog(VersionEntity.VersionBean data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("检测到新版本");
        builder.setMessage(StringUtil.getDefultString(data.getVersionDESC()));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri mUri = Uri.parse(HttpUrl.getApkUrl()); //下载新版本
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: both the bus registration and the kill receiver are released here.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Bus handler for PushStartEvent, called on the main thread and also called directly from
     * onCreate. It binds once when push registration succeeds and again after 3000 ms either way,
     * so the binding may run twice.
     */
    public void onEventMainThread(PushStartEvent event) {
        Log.e("pusherror","onEventMainThread");
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable(new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String s) {
                // 不需要为了注册成功而延时
                new PushBindTagThread().start();

            }
        });
        // The Handler is created on the thread calling this method, so the delayed bind is posted
        // to that thread before it starts its own worker thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延时3秒后再绑定
                new PushBindTagThread().start();
            }
        }, 3000);

    }

    /**
     * Does the push binding off the main thread: it adds the stored user's name as an alias of
     * type "quting" and adds the tag "quting". Any exception is logged and swallowed, so a failed
     * bind just ends the thread.
     */
    class PushBindTagThread extends Thread {
        @Override
        public void run() {
            super.run();

                PushAgent mPushAgent = PushAgent.getInstance(ActMain.this);
            Log.e("pusherror","run");
            try {
                mPushAgent.addAlias(ShareCookie.getUserInfo().getUserName(), "quting");
                mPushAgent.getTagManager().add("quting");
                Log.e("pusherror","started");
            } catch (Exception e) {
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    Log.e("pusherror",e.getMessage());
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the stored user id. On success with non-null data it keeps the result and appends the
     * balance to the coin label; on failure it toasts the server message, or a generic message
     * when that is empty.
     */
    private void loadUserInfo(){
        HttpClientAsync http = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("userid", ShareCookie.getUserId());
        http.post(HttpUrl.getUrl("services/GetUserInfo.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                UserInfoEntity entity = (UserInfoEntity) obj;
                    if ((entity != null) && (entity.getData() != null)) {
                        userInfo = entity.getData();
                        tvQutingCoin.setText("去听币："+userInfo.getBalance());
                    }
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showMessage(msg);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, UserInfoEntity.class);
    }
}
