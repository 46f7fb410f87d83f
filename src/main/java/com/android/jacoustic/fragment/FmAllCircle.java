/*
 * Shows a pull-to-refresh list of circles fetched page by page from services/getCircles.aspx, ten
 * per page. Pull gestures call onPullRefresh and onPullLoadMore, which set mPageIndex and then
 * call loadAllCircles. Its callback appends each returned page to both circleList and the adapter.
 * A refresh clears both before asking for page 1, and a failed request steps the page back so the
 * next load-more asks for it again.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.CircleAdapter;
import com.android.jacoustic.bean.CircleBean;
import com.android.jacoustic.bean.CircleEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.ArrayList;
import java.util.List;

public class FmAllCircle extends BaseFragment implements PullListView.PullListViewListener {

	@ViewInject(id = R.id.lv_pull)
	private PullListView circleListView;

	private CircleAdapter circleAdapter;
	/**
	 * 1-based page number sent as pageNum: the page of the last request, or after a failure the
	 * page before it.
	 */
	private int mPageIndex = 1;
	private List<CircleBean> circleList = new ArrayList<CircleBean>();

	public FmAllCircle() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fm_all_circle, container,
				false);
		initViews(convertView);

		return convertView;
	}

	/**
	 * Registers this fragment as the pull listener so gestures reach onPullRefresh and
	 * onPullLoadMore; the adapter is created with about-me mode off and attached last.
	 */
	protected void initViews(final View view) {
		super.initViews(view);
		circleListView.setHeaderDividersEnabled(false);
		circleListView.setFooterDividersEnabled(false);
		circleListView.setDivider(null);
		circleListView.setPullListener(this);
		circleAdapter = new CircleAdapter(getActivity());
		circleAdapter.setIsAboutMe(false);
		circleList.clear();
		circleListView.startOnRefresh();
		circleListView.onRefreshFinish();
		circleListView.setPullLoadEnable(true);
		circleListView.setPullRefreshEnable(true);
		circleListView.setAdapter(circleAdapter);
	}

	private void loadAllCircles() {
		HttpClientAsync httpClient = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("pageNum", mPageIndex);
		params.put("pageSize", 10);
		httpClient.get(HttpUrl.getUrl("services/getCircles.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						// Both indicators are ended because the same callback serves a refresh and
						// a load-more.
						circleListView.onRefreshFinish();
						circleListView.onLoadFinish();
						CircleEntity data = (CircleEntity) obj;
						if (data != null && data.getData() != null
								&& data.getData().size() > 0) {
							// Pages are appended, not replaced; an empty or missing page changes
							// nothing and leaves mPageIndex on the page just asked for.
							circleList.addAll(data.getData());
							circleAdapter.putData(data.getData());
							circleAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						circleListView.onRefreshFinish();
						circleListView.onLoadFinish();
						// Undoes the increment from onPullLoadMore: at page 4 a failure returns to
						// 3, and the next load-more asks for 4 again; page 1 is never lowered.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("获取数据失败");

						}

					}
				}, CircleEntity.class);
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		circleList.clear();
		circleAdapter.clearAdapter();
		loadAllCircles();

	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadAllCircles();

	}

}
