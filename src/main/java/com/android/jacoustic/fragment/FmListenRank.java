/*
 * Shows a paged listening ranking in a pull list and, for a logged-in user, a separate row with
 * their own rank and avatar. initViews sets up round avatar image options, configures the list,
 * and makes one request for the user's own rank. Pull-down clears the adapter and reloads page 1;
 * pull-up fetches the next page. Both go through loadData, which shares the mPageIndex counter
 * with the failure rollback. The personal rank is fetched only from initViews, not on
 * pull-refresh.
 */
package com.android.jacoustic.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.ListenRankAdapter;
import com.android.jacoustic.bean.DataEntity;
import com.android.jacoustic.bean.ListenRankEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class FmListenRank extends BaseFragment implements PullListView.PullListViewListener {
	/**
	 * One-based page number sent as pageNum. It is changed only by the pull callbacks and rolled
	 * back on failure.
	 */
	private int mPageIndex = 1;

	@ViewInject(id = R.id.lv_pull)
	private PullListView mListView;

	@ViewInject(id = R.id.ll_my_rank)
	private LinearLayout llMyRank;
	
	@ViewInject(id = R.id.tv_rank)
	private TextView tvRank;
	
	@ViewInject(id = R.id.iv_head)
	private ImageView ivHead;

	private ListenRankAdapter listenRankAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before initViews runs, because initViews attaches it to the list.
		listenRankAdapter = new ListenRankAdapter(getActivity());
		View view = inflater.inflate(R.layout.fm_listen_rank, container, false);
		initViews(view);
		return view;
	}

	protected void initViews(View view) {
		super.initViews(view);
		// Loading, empty URL and failure all show the default head image, and the circle displayer
		// rounds the avatar.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new CircleBitmapDisplayer()).build();

		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setDivider(null);
		mListView.setPullListener(this);
		mListView.setSelector(android.R.color.transparent);
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		// Both pull directions are enabled, so both onPullRefresh and onPullLoadMore can fire.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAdapter(listenRankAdapter);

		loadMyListenRenk();
	}

	private void loadData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Pages hold 15 rows here, fixed rather than taken from HttpUrl.PAGE_SIZE.
		params.put("pageSize", 15);
		params.put("pageNum", mPageIndex);
		client.get(HttpUrl.getUrl("services/GetListenRank.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpSuccess(Object obj) {
						mListView.onRefreshFinish();
						ListenRankEntity entity = (ListenRankEntity) obj;
						if (entity != null && entity.getData() != null) {
							if (entity.getData().size() > 0) {
								// Runs only for a non-empty list. Because a refresh clears the
								// adapter first, page 1 replaces the old rows.
								listenRankAdapter.putData(entity.getData());
							}
						}
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						mListView.onRefreshFinish();
						// Reverses the increment made in onPullLoadMore, so a failed page is
						// requested again on the next pull-up; page 1 is left as is.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, ListenRankEntity.class);
	}


	private void loadMyListenRenk() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// A user who is not logged in gets the rank row hidden and no request is sent.
		if(!ShareCookie.isLoginAuth()){
			llMyRank.setVisibility(View.GONE);
		}else{
			params.put("userid", ShareCookie.getUserId());
			client.get(HttpUrl.getUrl("services/GetMyListenRank.aspx"), params,
					new HttpCallBack() {
						@Override
						public void onHttpStarted() {
						}

						@Override
						public void onHttpSuccess(Object obj) {
							DataEntity entity = (DataEntity) obj;

							if (entity != null && entity.getData() != null) {
								// The rank value is appended after a fixed label, and the avatar
								// URL comes from the stored user info rather than from this
								// response.
								tvRank.setText("我的排名：  "+entity.getData());
								ImageLoader.getInstance().displayImage(ShareCookie.getUserInfo().getHeadImg(), ivHead, mImageOptions);
							}
						}

						@Override
						public void onHttpFailure(Exception e, String message) {
							// On failure, only a toast is shown; the rank row stays visible with
							// whatever the layout shows by default.
							if (!TextUtils.isEmpty(message)) {
								ToastUtil.showMessage(message);
							} else {
								ToastUtil.showMessage("获取数据失败");
							}
						}
					}, DataEntity.class);
		}
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		// Clearing the adapter before loading keeps a refresh from stacking page 1 on top of
		// earlier pages.
		listenRankAdapter.clearAdapter();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadData();
	}

}
