/*
 * Hosts the four main tabs in a pager, plus a round play button that shows the current book cover
 * and spins while audio plays. The radio buttons switch the pager page and reconfigure the host
 * ActMain's navigation bar for each tab. Playback state comes from MusicService: onResume binds it
 * the first time and refreshes on later resumes, and the connection callback refreshes once it is
 * bound. A receiver registered in onCreate stops the spin when a flagged music broadcast arrives.
 * onDestroy unregisters it, unbinds if connected and cancels the animator.
 */
package com.android.jacoustic.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActDiscoverSearch;
import com.android.jacoustic.act.ActExchangeBookList;
import com.android.jacoustic.act.ActExchangeCode;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.PlayRecord;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.ViewInject;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class FmMain extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Its selected state mirrors whether the service reports playing; refreshState and the
     * broadcast receiver set it.
     */
    @ViewInject(id = R.id.iv_play)
    private ImageView mIvPalyState;
    /**
     * Round cover image that mAnimator rotates; it is filled from the first play record in
     * initViews, then from the service's book in refreshState.
     */
    @ViewInject(id = R.id.iv_playImage)
    private ImageView mIvPlayImage;
    /**
     * Marked click = true in its injection; onClick compares the clicked view against it to open
     * the player screen.
     */
    @ViewInject(click = true, id = R.id.layout_play)
    private RelativeLayout mRLPlay;
    /**
     * One rotation animator reused for every play and pause; setPlayAnim retargets its float
     * values instead of building a new animator.
     */
    private ObjectAnimator mAnimator;
    @ViewInject(id = R.id.iv_discover_new)
    private ImageView ivDiscoverNew;

    /**
     * Obtained in initViews and only used there to read play records for the initial cover.
     */
    private DbHelper mDbHelper = null;

    @ViewInject(id = R.id.rb_bookCity)
    private RadioButton mRbBookCity;
    @ViewInject(id = R.id.rb_bookShelf)
    private RadioButton mRbBookShelf;
    @ViewInject(id = R.id.rb_rank)
    private RadioButton mRbRank;
    @ViewInject(id = R.id.rb_info)
    private RadioButton mRbDiscover;

    @ViewInject(id = R.id.vp_content)
    private ForbidScrollViewPager mViewPager;

    /**
     * Tab pages, created once in initViews; their order in the pager list fixes the page index
     * each radio button selects.
     */
    private FmBookCity mBookCity;
    private FmBookShelf mBookShelf;
    private FmRank mRank;
    private FmDiscover mDiscover;

    /**
     * Book last read from the service in refreshState; null until the service holds a book.
     */
    public BookBean mBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_main, container, false);

        initViews(view);

        return view;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // Must be set before the play-record query at the end of this method, which goes through
        // this helper.
        mDbHelper = DbHelper.getInstance(getActivity());

        // Loading, empty-URI and failed loads all show the same default play image; RGB_565 and
        // in-sample scaling keep the bitmap small, and CircleBitmapDisplayer draws it round.
        mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_enter_play)
                        .showImageForEmptyUri(R.drawable.img_enter_play)
                        .showImageOnFail(R.drawable.img_enter_play).cacheOnDisk(true)
                        .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .displayer(new CircleBitmapDisplayer()).build();

        // 每50秒转一圈
        mAnimator = ObjectAnimator.ofFloat(mIvPlayImage, "rotation",
                        new float[] {mIvPlayImage.getRotation(), 360f}).setDuration(50 * 1000);
        // 匀速
        mAnimator.setInterpolator(new LinearInterpolator());
        // RESTART with Integer.MAX_VALUE repeats makes the 50-second turn repeat without a
        // practical end, so only cancel() in setPlayAnim or onDestroy stops it.
        mAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mAnimator.setRepeatCount(Integer.MAX_VALUE);

        mBookCity = new FmBookCity();
        mBookShelf = new FmBookShelf();
        mRank = new FmRank();
        mDiscover = new FmDiscover();

        // Index order is 0 book city, 1 shelf, 2 discover, 3 rank, which is what the
        // setCurrentItem calls in onCheckedChanged rely on.
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(mBookCity);
        list.add(mBookShelf);
        list.add(mDiscover);
        list.add(mRank);

        mViewPager.setAdapter(new FrmPagerAdapter(getActivity().getSupportFragmentManager(), list));
        // A limit of 4 is at least the page count minus one, so all four tab fragments stay alive
        // while switching tabs.
        mViewPager.setOffscreenPageLimit(4);
        mRbBookCity.setOnCheckedChangeListener(this);
        mRbBookShelf.setOnCheckedChangeListener(this);
        mRbDiscover.setOnCheckedChangeListener(this);
        mRbRank.setOnCheckedChangeListener(this);

        // Checking the first tab fires onCheckedChanged, which shows page 0 and sets up the
        // navigation bar; this casts the host to ActMain, so the fragment must sit in that
        // activity.
        mRbBookCity.setChecked(true);

        // 显示最近播放记录的封面
        try {
            // Cover fallback for before the service connects: the first row queryForAll returns is
            // used; with no rows, a null image or an SQLException, the default play image stays.
            Dao<PlayRecord, Integer> playRecordDao = mDbHelper.getPlayRecordDao();
            List<PlayRecord> list2 = playRecordDao.queryForAll();
            if (list2 != null && list2.size() > 0) {
                PlayRecord playRecord = list2.get(0);
                if (playRecord != null) {
                    if (playRecord.getImage() != null)
                        ImageLoader.getInstance().displayImage(playRecord.getImage(), mIvPlayImage,
                                        mImageOptions);
                }
            }
        } catch (SQLException e) {
        }

    }

    /**
     * VISIBLE shows the ivDiscoverNew badge; hideDiscoverNew uses GONE, which also removes its
     * layout space.
     */
    public void showDiscoverNew() {
        ivDiscoverNew.setVisibility(View.VISIBLE);
    }

    public void hideDiscoverNew() {
        ivDiscoverNew.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null service means no connection has completed yet, so bind and let onServiceConnected
        // call refreshState; later resumes refresh directly.
        if (mMusicService == null) {
            Log.d("test", " 绑定service");
            Intent service = new Intent(getActivity(), MusicService.class);
            getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshState();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other buttons below fires this listener again with isChecked false, which
        // this guard ignores, so each tap reconfigures the bar only once.
        if (isChecked) {
            if (buttonView == mRbBookCity) {
                mRbDiscover.setChecked(false);
                mRbBookShelf.setChecked(false);
                mRbRank.setChecked(false);
                mRbBookCity.setChecked(true);
                // Page 0 is book city; the bar gets the image background, search mode, and an
                // exchange icon whose click depends on login.
                mViewPager.setCurrentItem(0, false);

                ((ActMain) getActivity()).getNavigationBar().setBackgroundImg(
                                R.drawable.bg_navigation_bar);
                ((ActMain) getActivity()).getNavigationBar().setBackgroundColor(Color.TRANSPARENT);
                ((ActMain) getActivity()).getNavigationBar().setIsSearchMode(true);
                ((ActMain) getActivity()).getNavigationBar().setIsLeft2();
                ((ActMain) getActivity()).getNavigationBar().setRightImage(R.drawable.icon_ec);
                ((ActMain) getActivity()).getNavigationBar().setRightClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Logged-in users get a two-item dialog, others go straight to the login
                        // screen.
                        if (ShareCookie.isLoginAuth()) {
                            new AlertDialog.Builder(getActivity()).setTitle("兑换码专区").setItems(
                                            new String[] {"选择兑换书籍", "立即兑换"},
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                int which) {
                                                    // which is the item index in the array above: 0
                                                    // opens the exchange book list, 1 opens code entry.
                                                    switch (which) {
                                                    case 0:
                                                        turnToActivity(ActExchangeBookList.class,
                                                                        false);
                                                        break;
                                                    case 1:
                                                        turnToActivity(ActExchangeCode.class,
                                                                        false);
                                                        break;
                                                    }
                                                }
                                            }).create().show();
                        } else {
                            turnToActivity(ActLogin.class, false);
                        }
                    }
                });


            } else if (buttonView == mRbBookShelf) {
                mRbDiscover.setChecked(false);
                mRbBookShelf.setChecked(true);
                mRbRank.setChecked(false);
                mRbBookCity.setChecked(false);
                // Page 1 is the shelf; this branch sets no right click itself, and calls
                // mBookShelf.setRightImage() before styling the bar.
                mViewPager.setCurrentItem(1, false);
                mBookShelf.setRightImage();

                ((ActMain) getActivity()).getNavigationBar().setBackgroundImg(
                                R.drawable.bg_navigation_bar);
                ((ActMain) getActivity()).getNavigationBar().setBackgroundColor(Color.TRANSPARENT);
                ((ActMain) getActivity()).getNavigationBar().setIsLeft2();
                ((ActMain) getActivity()).getNavigationBar().setIsSearchMode(true);

            } else if (buttonView == mRbDiscover) {
                mRbDiscover.setChecked(true);
                mRbBookShelf.setChecked(false);
                mRbRank.setChecked(false);
                mRbBookCity.setChecked(false);
                // Page 2 is discover; unlike the other tabs it turns search mode off, drops the
                // background image, uses a black bar with a white title and hides the left image.
                mViewPager.setCurrentItem(2, false);

                ((ActMain) getActivity()).getNavigationBar().setIsSearchMode(false);
                ((ActMain) getActivity()).getNavigationBar().setBackgroundImg(0);
                ((ActMain) getActivity()).getNavigationBar().setTitleColor(Color.WHITE);
                ((ActMain) getActivity()).getNavigationBar().setTitle("发现");
                ((ActMain) getActivity()).getNavigationBar().hideLeftImage();
                ((ActMain) getActivity()).getNavigationBar().setRightImage(R.drawable.icon_search);
                ((ActMain) getActivity()).getNavigationBar()
                                .setBackgroundColor(Color.parseColor("#FF000000"));
                ((ActMain) getActivity()).getNavigationBar().setRightClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The search screen receives type "discover" in its extras.
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "discover");
                        turnToActivity(ActDiscoverSearch.class, bundle, false);
                    }
                });
            } else if (buttonView == mRbRank) {
                mRbDiscover.setChecked(false);
                mRbBookShelf.setChecked(false);
                mRbRank.setChecked(true);
                mRbBookCity.setChecked(false);
                // Page 3 is rank; setting a transparent right image and a null click leaves the
                // right slot blank and inert.
                mViewPager.setCurrentItem(3, false);

                ((ActMain) getActivity()).getNavigationBar().setBackgroundImg(
                                R.drawable.bg_navigation_bar);
                ((ActMain) getActivity()).getNavigationBar().setBackgroundColor(Color.TRANSPARENT);
                ((ActMain) getActivity()).getNavigationBar().setIsLeft2();
                ((ActMain) getActivity()).getNavigationBar().setIsSearchMode(true);
                ((ActMain) getActivity()).getNavigationBar()
                                .setRightImage(R.color.transparent);
                ((ActMain) getActivity()).getNavigationBar().setRightClick(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Other clicks reach this handler too but do nothing.
        if (v == mRLPlay) {
            turnToActivity(ActPlay.class, false);
        }

    }

    /**
     * 刷新界面状态
     */
    private void refreshState() {

        // Called only after mMusicService is set; a null book leaves the cover, selected state and
        // animation as they were.
        mBean = mMusicService.getBookBean();

        if (mBean != null) {
            ImageLoader.getInstance().displayImage(mBean.getCover(), mIvPlayImage, mImageOptions);
            if (mMusicService.getIsPlaying()) {
                mIvPalyState.setSelected(true);
                // isNew false keeps the current angle, so a paused cover resumes spinning from
                // where it stopped.
                setPlayAnim(true, false);
            } else {
                mIvPalyState.setSelected(false);
                setPlayAnim(false, false);
            }
        }

    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also accepts "com.notification.cancel", but only a "com.music.info"
            // intent carrying "_flag" changes anything: it marks the button not playing and stops
            // the spin.
            if (TextUtils.equals(intent.getAction(), "com.music.info")) {
                if (intent.hasExtra("_flag")) {
                    mIvPalyState.setSelected(false);
                    setPlayAnim(false, false);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 注册广播
        IntentFilter filter = new IntentFilter("com.music.info");
        // Registered in onCreate, before any view exists, and paired with the unregister in
        // onDestroy.
        filter.addAction("com.notification.cancel");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    public MusicService mMusicService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to MusicService.MyBinder assumes the bind in onResume reached MusicService
            // in this process.
            mMusicService = ((MusicService.MyBinder) service).getService();
            refreshState();
        }
    };

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        // Unbinding only when a connection has completed pairs with the bind in onResume.
        if (mConnection != null && mMusicService != null) {
            getActivity().unbindService(mConnection);
        }

        if (mAnimator != null)
            mAnimator.cancel();
        System.gc();

        super.onDestroy();
    }

    /**
     * Example: rotation at 90 and playing gives start 90 and end 450, one full turn over 50 s;
     * with isNew true the start is 0, so the turn runs from 0 to 450.
     */
    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (isPlay) {
            float start = mIvPlayImage.getRotation();
            if (isNew)
                start = 0;

            // Cancelling first stops a running animation before its values change and it is
            // restarted.
            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mAnimator.setFloatValues(start, mIvPlayImage.getRotation() + 360f);

            mAnimator.start();

        } else {
            // cancel() leaves the view at its current angle, which the next play call reads as its
            // start.
            mAnimator.cancel();
        }
    }
}
