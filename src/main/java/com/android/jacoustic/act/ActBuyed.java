/*
 * Shows the user's purchased books as a paged pull-to-refresh list and keeps a spinning
 * now-playing icon in the navigation bar. Each refresh or load-more call sets mPageIndex, and
 * loadData then requests that page and appends the returned rows to the adapter. Tapping a row
 * opens that book's detail page with its ID. On resume the activity binds to MusicService; once
 * connected, refreshState shows the current book's cover as the bar's right icon and rotates it
 * only while the service reports playback.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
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

/***
 * 已购买页面
 * */
@SuppressLint("NewApi")
public class ActBuyed extends SCSDListActivity<SimpleBookBean> implements
		View.OnClickListener, PullListView.PullListViewListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;

	/**
	 * Rotation of the bar's right icon, created on first use by setPlayAnim and reused afterwards,
	 * so a pause keeps the angle it reached.
	 */
	private ObjectAnimator mAnimator;
	/**
	 * Circular-cropped options for the cover shown as the play icon; built once in refreshState.
	 */
	private DisplayImageOptions mPlayIconOptions;
	/**
	 * Book last read from the service; refreshState overwrites it on every call.
	 */
	private BookBean mBean;
	/**
	 * Null until onServiceConnected runs; onResume and onDestroy both branch on it.
	 */
	private MusicService mMusicService;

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
		mBar.setTitle("已购买");
		initList();
		// Registered before startOnRefresh, so the refresh begun on the next line has this
		// activity as its listener.
		mListView.setPullListener(this);
		mListView.setDivider(null);
		mListView.startOnRefresh();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserId", ShareCookie.getUserId());
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		// Set to 1 by a refresh and raised by one on each load-more, so pages are requested in
		// order.
		params.put("PageIndex", mPageIndex);
		params.put("Type", 1);
		client.get(HttpUrl.getUrl("services/GetShelfMyBuyeds.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpSuccess(Object obj) {
						// Ends the list's refreshing state whatever the response holds; the
						// failure path does the same.
						mListView.onRefreshFinish();
						SimpleBookEntity entity = (SimpleBookEntity) obj;
						// A null entity or empty data adds nothing, so the rows already shown stay
						// as they are.
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							// Appends rather than replaces; onPullRefresh clears mListData
							// beforehand when starting over at page 1.
							mAdapter.putData(entity.getData());
						}
					}

					@Override
					public void onHttpFailure(Exception e, String error) {
						mListView.onRefreshFinish();
						// Uses the server's message and falls back to a fixed text when it is
						// empty or null.
						if (!TextUtils.isEmpty(error)) {
							ToastUtil.showMessage(error);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, SimpleBookEntity.class);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; ViewHolder.get then finds the child views
		// inside it.
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(R.layout.item_rank,
					null);
		}
		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
		TextView tvPriceOrign = ViewHolder
				.get(convertView, R.id.tv_priceOrgin);
		TextView tvDesc = ViewHolder.get(convertView, R.id.tv_description);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		SimpleBookBean bean = mAdapter.getItem(position);
		tvTitle.setText(bean.getBookName());
		tvAuthor.setText("作者:" + bean.getBookAuthor());
		tvActor.setText("演播:" + bean.getReader());
		tvPrice.setText("￥" + bean.getPrice());
		// Strikes through the original price so it reads as the old price next to tvPrice.
		tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvPriceOrign.setText(bean.getOriginalPrice());
		tvDesc.setText(bean.getIntroduction());
		// Rows without a cover get the default image; setting it explicitly also replaces a
		// picture left over from a recycled row.
		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
					mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}

		// Stores the row's book on the view under a resource ID used only as a tag key; the click
		// listener reads it back from the clicked view.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				// The detail page receives only the book ID, under Constant.TAG.
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, bundle, false);
			}
		});

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Left button closes the page; right button opens the player screen.
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {
			turnToActivity(ActPlay.class, false);
		}
	}

	@Override
	public void onPullRefresh() {
		// Starts over at page 1 and empties the shown list at once, before the fresh request
		// returns.
		mPageIndex = 1;
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		// Moves to the next page before loading; its rows are appended after the current ones.
		mPageIndex = mPageIndex + 1;
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// While mMusicService is still null each resume binds to the service; once connected, a
		// resume only redraws the play icon from the service's state.
		if (mMusicService == null) {
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, mConnection, BIND_AUTO_CREATE);
		} else {
			refreshState();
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
			// The cast holds for the binder MusicService returns; the service instance is kept for
			// refreshState.
			MusicService.MyBinder myBinder = (MusicService.MyBinder) service;
			mMusicService = myBinder.getService();
			// Draws the icon as soon as the connection exists, since the onResume that did the
			// binding had no service to read yet.
			refreshState();
		}
	};

	private void refreshState() {
		// Built on the first call and kept; later calls reuse it.
		if (mPlayIconOptions == null) {
			mPlayIconOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_enter_play)
					// 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.icon_enter_play)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.icon_enter_play)
					// 设置图片加载或解码过程中发生错误显示的图片
					.cacheOnDisk(true)
					// 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true)
					// 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.bitmapConfig(Bitmap.Config.RGB_565)
					// 设置图片的解码类型
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					// 设置图片以何种比例缩放
					.displayer(new CircleBitmapDisplayer()).build();
		}

		mBean = mMusicService.getBookBean();
		// With no current book, the icon and its animation are left untouched.
		if (mBean == null)
			return;

		if (!StringUtil.isEmpty(mBean.getCover()))
			ImageLoader.getInstance().displayImage(mBean.getCover(),
					mBar.getRightImage(), mPlayIconOptions);
		// isNew is always false from here, so rotation resumes from the icon's current angle.
		if (mMusicService.getIsPlaying())
			setPlayAnim(true, false);
		else
			setPlayAnim(false, false);
	}

	private void setPlayAnim(boolean isPlay, boolean isNew) {
		if (mAnimator == null) {
			// Created with the icon's current angle to 360; the range is set again below before
			// every start.
			mAnimator = ObjectAnimator
					.ofFloat(
							mBar.getRightImage(),
							"rotation",
							new float[] { mBar.getRightImage().getRotation(),
									360f }).setDuration(50000);
			// One turn takes 50000 ms at constant speed, restarting up to Integer.MAX_VALUE times.
			mAnimator.setInterpolator(new LinearInterpolator());
			mAnimator.setRepeatMode(ObjectAnimator.RESTART);
			mAnimator.setRepeatCount(Integer.MAX_VALUE);
		}


		if (isPlay) {
			// Example: with the icon at 90 degrees and isNew false the values become 90 to 450,
			// one full turn from where it stopped; with isNew true the start is 0 while the end is
			// still the current angle plus 360.
			float start = mBar.getRightImage().getRotation();
			if (isNew)
				start = 0;
			// Cancelling a running animation first lets the new range take effect from the current
			// angle.
			if (mAnimator.isRunning())
				mAnimator.cancel();
			mAnimator.setFloatValues(start, mBar.getRightImage().getRotation() + 360);
			mAnimator.start();
		} else {
			// cancel leaves the icon at its current angle rather than resetting it, and the next
			// play starts from there.
			mAnimator.cancel();
		}

	}
}
