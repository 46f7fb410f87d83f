/*
 * Shows the books of one special as a paged, pull-to-refresh list. The screen is opened with a
 * special ID and, optionally, a title and header image in the intent extras; without an ID it
 * closes at once. Pages come from the GetBooksBySpecial service through loadData, which
 * onPullRefresh and onPullLoadMore drive by resetting or advancing the inherited page index. Each
 * row opens its book's detail screen. On every resume the screen binds to, or reuses, the music
 * service and mirrors its current book in the navigation bar's right icon, a round cover that
 * spins while playback runs.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.CommUtil;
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
 * @文件 ActSpecialBookList.java
 * @描述 专题书籍列表页面
 */
@SuppressLint("NewApi")
public class ActSpecialBookList extends SCSDListActivity<SimpleBookBean>
        implements View.OnClickListener, PullListView.PullListViewListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.layout_top)
    private LinearLayout mLlTop;

    /**
     * Stays null until the first onServiceConnected. onResume binds only while it is null, and
     * onDestroy unbinds only when it is set; the disconnect callback never clears it.
     */
    private MusicService mMusicService;
    /**
     * Created on first use by setPlayAnim and then reused, so the icon keeps one animator for the
     * life of the screen.
     */
    private ObjectAnimator mAnimator;
    private BookBean mBean;
    private DisplayImageOptions mPlayIconOptions;

    /**
     * Special ID from the extras, sent as SpecialId with every page request; if it is empty,
     * initViews closes the screen.
     */
    private String mId;

    /**
     * 双击标题栏回到列表顶部
     */
    private class OnTouchListenerImpl implements View.OnTouchListener {
        /**
         * Times in milliseconds of the last two ACTION_DOWN events. Both start at 0, so the very
         * first press gives a huge gap and never jumps.
         */
        long firClick, secClick;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each press shifts the previous time into firClick. Presses at 1000 and 1200 ms
            // differ by 200, under 350, so the list returns to row 0; a gap of 400 does nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                firClick = secClick;
                secClick = System.currentTimeMillis();
                if (secClick - firClick < 350) {
                    mListView.setSelection(0);
                }
            }
            // Returning false leaves the event unconsumed, so the bar's own click handling still
            // runs.
            return false;
        }
    }

    /**
     * 播放服务连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Left empty, so mMusicService keeps its old reference if the connection drops.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The icon is refreshed here because onResume skips refreshState while no service is
            // held.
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
        Bundle bundle = getIntent().getExtras();
        // The title and header are read only when an ID is present; without one the screen is
        // finished below.
        if (bundle != null && bundle.containsKey(Constant.ID)) {
            mId = bundle.getString(Constant.ID);
            if (bundle.containsKey("_title")) {
                String title = bundle.getString("_title");
                mBar.setTitle(title);
            } else {
                mBar.setTitle("专题");
            }

            if (bundle.containsKey("image_url")) {
                String imageUrl = bundle.getString("image_url");
                ImageView imageView = new ImageView(this);
                // The header is a full-width image 170 dp high, cropped to fill and added to the
                // top layout, which stays hidden unless "image_url" was passed.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommUtil.dip2px(this, 170));
                imageView.setLayoutParams(lp);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!StringUtil.isEmpty(imageUrl)) {
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, mImageOptions);
                }

                mLlTop.setVisibility(View.VISIBLE);
                mLlTop.addView(imageView);
            }
        }

        // mId is also empty when there were no extras at all; the screen finishes instead of
        // querying with no special.
        if (TextUtils.isEmpty(mId)) {
            finish();
        } else {
            mBar.setLeftImage(R.drawable.icon_back);
            mBar.setRightImage(R.drawable.icon_enter_play);
            mBar.setRightClick(this);
            mBar.setLeftClick(this);

            initList();

            mListView.setPadding(0, CommUtil.dip2px(this, 7), 0, 0);
            mListView.setPullListener(this);
            mListView.setDivider(null);
            mListView.startOnRefresh();
            mBar.setOnTouchListener(new OnTouchListenerImpl());
        }
    }

    /**
     * 加载书籍列表数据
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        // PageIndex is the inherited counter that onPullRefresh resets to 1 and onPullLoadMore
        // advances before calling here.
        params.put("SpecialId", mId);
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageIndex", mPageIndex);
        client.get(HttpUrl.getUrl("services/GetBooksBySpecial.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                mListView.onRefreshFinish();
                SimpleBookEntity entity = (SimpleBookEntity) obj;
                // A null entity, null data or an empty page adds nothing and keeps the current
                // rows. Rows are appended, which is why onPullRefresh clears them first.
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
                    // Example: load-more raised the index from 2 to 3, so on failure it drops back
                    // to 2. A failed page 1 stays at 1.
                    mPageIndex--;
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showMessage(message);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, SimpleBookEntity.class);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field below is overwritten to clear values from
        // its previous book.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_rank, null);
        }

        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_title);
        TextView tvAuthor = (TextView) ViewHolder.get(convertView, R.id.tv_author);
        TextView tvActor = (TextView) ViewHolder.get(convertView, R.id.tv_actor);
        TextView tvPrice = (TextView) ViewHolder.get(convertView, R.id.tv_price);
        TextView tvPriceOrign = (TextView) ViewHolder.get(convertView, R.id.tv_priceOrgin);
        TextView tvDesc = (TextView) ViewHolder.get(convertView, R.id.tv_description);
        ImageView ivImage = (ImageView) ViewHolder.get(convertView, R.id.iv_image);

        SimpleBookBean bean = mAdapter.getItem(position);
        tvTitle.setText(bean.getBookName());
        tvAuthor.setText("作者:" + bean.getBookAuthor());
        tvActor.setText("演播:" + bean.getReader());
        tvPrice.setText("￥" + bean.getPrice());
        tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
        tvPriceOrign.setText(bean.getOriginalPrice());
        tvDesc.setText(bean.getIntroduction());
        // Without the placeholder, a recycled row with no cover would keep the previous book's
        // image.
        if (!StringUtil.isEmpty(bean.getCover())) {
            ImageLoader.getInstance().displayImage(bean.getCover(), ivImage, mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }

        // The bean is stored on the row under a resource-ID key and read back on click, so a
        // recycled row opens the book it shows now.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleBookBean b = (SimpleBookBean) view.getTag(R.drawable.ic_launcher);
                Bundle bundle = new Bundle();
                bundle.putString(Constant.TAG, b.getID());
                turnToActivity(ActBookDetail.class, bundle, false);
            }
        });
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The bar reports its left and right areas by these IDs: left closes the screen, right
        // opens the player.
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            //进入播放页面
            turnToActivity(ActPlay.class, false);
        }
    }

    @Override
    public void onPullRefresh() {
        // The rows are cleared and the adapter notified before the request, so the old list is
        // gone before page 1 is appended.
        mPageIndex = 1;
        mListData.clear();
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        // The index is advanced before the request, and loadData's failure handler steps it back.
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

        // Binds only while no service is held. Later resumes call refreshState directly, because
        // onServiceConnected does not fire again.
        if (mMusicService == null) {
            Intent intent = new Intent(this, MusicService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshState();
        }
    }

    /**
     * Needs mMusicService set; it is called only from onServiceConnected, or from onResume once
     * the service is held.
     */
    private void refreshState() {
        if (mPlayIconOptions == null) {
            mPlayIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_enter_play)
                    .showImageForEmptyUri(R.drawable.icon_enter_play)
                    .showImageOnFail(R.drawable.icon_enter_play)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        // With no current book, the icon and any spin are left untouched.
        mBean = mMusicService.getBookBean();
        if (mBean != null) {
            if (!StringUtil.isEmpty(mBean.getCover())) {
                ImageLoader.getInstance().displayImage(mBean.getCover(), mBar.getRightImage(), mPlayIconOptions);
            }

            // isNew is false at both calls, so a spin resumes from the icon's present angle.
            if (mMusicService.getIsPlaying()) {
                setPlayAnim(true, false);
            } else {
                setPlayAnim(false, false);
            }
        }
    }

    private void setPlayAnim(boolean isPlay, boolean isNew) {
        if (mAnimator == null) {
            // The start range is from the current angle to 360 over 50 s, linear and restarting up
            // to Integer.MAX_VALUE times; the range is reset before each start below.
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
            // Each cycle is one full turn from where the icon stopped: at 90 degrees it runs from
            // 90 to 450.
            mAnimator.setFloatValues(rotation, 360 + mBar.getRightImage().getRotation());
            mAnimator.start();
        } else {
            // cancel() leaves the icon at its present angle, which the next start resumes from.
            mAnimator.cancel();
        }
    }
}
