/*
 * Shows the specials as a paged, pull-to-refresh list, each row a title and an image, and opens a
 * special's book list on tap. Pages come from the GetSpecials service through loadData, which
 * onPullRefresh and onPullLoadMore drive by resetting or advancing the inherited page index. On
 * every resume the screen binds to, or reuses, the music service and shows its current book in the
 * navigation bar's right icon, a round cover that spins during playback.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.SpecialEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * @文件 ActSpecialList.java
 * @描述 专题列表页面
 */
@SuppressLint("NewApi")
public class ActSpecialList extends SCSDListActivity<SpecialEntity.SpecialBean>
        implements View.OnClickListener, PullListView.PullListViewListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.layout_top)
    private LinearLayout mLlTop;

    /**
     * Null until the first connection; it controls both whether onResume binds and whether
     * onDestroy unbinds.
     */
    private MusicService mMusicService;
    /**
     * Built once by setPlayAnim and reused for every later start and stop of the icon's spin.
     */
    private ObjectAnimator mAnimator;
    /**
     * Book held by the music service, re-read on each refreshState; null leaves the play icon as
     * it is.
     */
    private BookBean mBean;
    private DisplayImageOptions mPlayIconOptions;

    /**
     * 双击标题栏回到列表顶部
     */
    private class OnTouchListenerImpl implements View.OnTouchListener {
        /**
         * Last two press times in milliseconds, starting at 0, so a first press can never count as
         * a double tap.
         */
        long firClick, secClick;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                firClick = secClick;
                secClick = System.currentTimeMillis();
                // Two presses at 500 and 800 ms are 300 apart, under 350, so the list scrolls back
                // to its first row.
                if (secClick - firClick < 350) {
                    mListView.setSelection(0);
                }
            }
            return false;
        }
    }

    /**
     * 播放服务连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // onResume only binds while the service is missing, so the icon's first refresh
            // happens here.
            mMusicService = ((MusicService.MyBinder) service).getService();
            refreshState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftImage(R.drawable.icon_back);
        mBar.setRightImage(R.drawable.icon_enter_play);
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
        mBar.setTitle("专题");

        initList();

        mListView.setPullListener(this);
        mListView.setDivider(null);
        mListView.startOnRefresh();
        mBar.setOnTouchListener(new OnTouchListenerImpl());
    }

    /**
     * 加载专题列表数据
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        // The inherited page index is set to 1 by onPullRefresh and raised by onPullLoadMore just
        // before this call.
        params.put("PageIndex", mPageIndex);
        client.get(HttpUrl.getUrl("services/GetSpecials.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                mListView.onRefreshFinish();
                SpecialEntity entity = (SpecialEntity) obj;
                // Empty or missing data appends nothing, so a load-more past the last page leaves
                // the list as it was.
                if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                    mAdapter.putData(entity.getData());
                }
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception exception, String message) {
                mListView.onRefreshFinish();
                // A failed load-more asks for the same page next time.
                if (mPageIndex > 1) {
                    // Example: load-more moved the index from 4 to 5, so a failure puts it back at
                    // 4. Page 1 is never lowered.
                    mPageIndex--;
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showMessage(message);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, SpecialEntity.class);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_speical_list, null);
        }

        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_title);
        ImageView ivImage = (ImageView) ViewHolder.get(convertView, R.id.iv_image);

        SpecialEntity.SpecialBean bean = mAdapter.getItem(position);
        tvTitle.setText(bean.getNAME());
        // The default drawable keeps a recycled row from showing the image of the special it held
        // before.
        if (!StringUtil.isEmpty(bean.getImg())) {
            ImageLoader.getInstance().displayImage(bean.getImg(), ivImage, mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }

        // The row carries its current bean under a resource-ID key, so clicks on a reused view
        // open the special shown now.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialEntity.SpecialBean b = (SpecialEntity.SpecialBean) view.getTag(R.drawable.ic_launcher);
                Bundle bundle = new Bundle();
                // These three keys match what ActSpecialBookList reads: the ID it needs, the title
                // for its bar and the header image URL.
                bundle.putString(Constant.ID, b.getSpecialId());
                bundle.putString("_title", b.getNAME());
                bundle.putString("image_url", b.getImg());
                turnToActivity(ActSpecialBookList.class, bundle, false);
            }
        });
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Left area closes the screen; right area opens the player.
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            //进入播放页面
            turnToActivity(ActPlay.class, false);
        }
    }

    @Override
    public void onPullRefresh() {
        // Clearing and notifying before the request removes the old specials before page 1 is
        // appended.
        mPageIndex = 1;
        mListData.clear();
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        mPageIndex++;
        loadData();
    }

    @Override
    public void onDestroy() {
        // Lets go of the service bound on the first resume, once it has connected.
        if (mMusicService != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume binds, and later resumes refresh the icon straight away from the held
        // service.
        if (mMusicService == null) {
            Intent intent = new Intent(this, MusicService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshState();
        }
    }

    /**
     * Requires a connected service; the only calls come after mMusicService is assigned.
     */
    private void refreshState() {
        if (mPlayIconOptions == null) {
            mPlayIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_enter_play)
                    .showImageForEmptyUri(R.drawable.icon_enter_play)
                    .showImageOnFail(R.drawable.icon_enter_play)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        // If the service has no book, neither the cover nor the spin changes.
        mBean = mMusicService.getBookBean();
        if (mBean != null) {
            if (!StringUtil.isEmpty(mBean.getCover())) {
                ImageLoader.getInstance().displayImage(mBean.getCover(), mBar.getRightImage(), mPlayIconOptions);
            }

            if (mMusicService.getIsPlaying()) {
                setPlayAnim(true, false);
            } else {
                setPlayAnim(false, false);
            }
        }
    }

    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (mAnimator == null) {
            // One turn takes 50 s at constant speed and repeats; the start value is replaced
            // before every start.
            mAnimator = ObjectAnimator.ofFloat(mBar.getRightImage(), "rotation", mBar.getRightImage().getRotation(), 360).setDuration(50000); //50s转一圈
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatMode(ObjectAnimator.RESTART);
            mAnimator.setRepeatCount(Integer.MAX_VALUE);
        }

        if (isPlay) {
            float rotation = mBar.getRightImage().getRotation();
            if (isNew) {
                rotation = 0;
            }

            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            // The end is one full turn beyond the current angle, so from 200 degrees it runs to
            // 560.
            mAnimator.setFloatValues(rotation, 360 + mBar.getRightImage().getRotation());
            mAnimator.start();
        } else {
            // Cancelling keeps the icon at its angle, and the next play resumes from it.
            mAnimator.cancel();
        }
    }
}
