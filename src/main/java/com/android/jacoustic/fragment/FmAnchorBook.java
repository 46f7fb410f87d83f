/*
 * Shows the shows that belong to one anchor, loaded from services/getShows.aspx with search set to
 * "anchor" and the anchor's ID. The owner must call setAnchorBean before any refresh, since
 * loadData reads anchorBean.getID() directly. Pull gestures reach onPullRefresh, which clears the
 * adapter and asks for page 1, and onPullLoadMore, which asks for the next page. Results are
 * appended to the adapter, and a failure steps the page back and shows a toast.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.AnchorShowAdapter;
import com.android.jacoustic.bean.AnchorBean;
import com.android.jacoustic.bean.ShowEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class FmAnchorBook extends BaseFragment implements PullListView.PullListViewListener {

	@ViewInject(id = R.id.ll_comment)
	private LinearLayout llComment;
	@ViewInject(id = R.id.pull_list)
	private PullListView booksListView;

	/**
	 * 1-based page number sent as PageNum alongside HttpUrl.PAGE_SIZE.
	 */
	private int mPageIndex = 1;

	private AnchorBean anchorBean;
	private AnchorShowAdapter anchorShowAdapter;

	public AnchorBean getAnchorBean() {
		return anchorBean;
	}

	public void setAnchorBean(AnchorBean anchorBean) {
		this.anchorBean = anchorBean;
	}

	public FmAnchorBook() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fm_anchor_list, container,
				false);
		initViews(convertView);

		return convertView;
	}

	/**
	 * The comment bar from the layout is hidden and load-more is switched off, so only
	 * pull-to-refresh is enabled here; the adapter is attached before the list is primed.
	 */
	protected void initViews(final View view) {
		super.initViews(view);
		booksListView.setHeaderDividersEnabled(false);
		booksListView.setFooterDividersEnabled(false);
		booksListView.setDivider(null);
		booksListView.setPullListener(this);
		llComment.setVisibility(View.GONE);
		anchorShowAdapter = new AnchorShowAdapter(getActivity());
		booksListView.setAdapter(anchorShowAdapter);
		booksListView.startOnRefresh();
		booksListView.onRefreshFinish();
		booksListView.setPullLoadEnable(false);
		booksListView.setPullRefreshEnable(true);
	}

	private void loadData() {
		HttpClientAsync httpClient = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		params.put("PageNum", mPageIndex);
		params.put("search", "anchor");
		// anchorBean must be set before this runs; a null bean throws here.
		params.put("anchorid", anchorBean.getID());

		httpClient.get(HttpUrl.getUrl("services/getShows.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						booksListView.onRefreshFinish();
						booksListView.onLoadFinish();
						ShowEntity data = (ShowEntity) obj;
						if (data != null && data.getData() != null
								&& data.getData().size() > 0) {
							// putData adds this page to whatever the adapter holds; onPullRefresh
							// clears the adapter first so a refresh does not duplicate rows.
							anchorShowAdapter.putData(data.getData());
							anchorShowAdapter.notifyDataSetChanged();
						}

					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						booksListView.onRefreshFinish();
						booksListView.onLoadFinish();
						// Undoes the increment from onPullLoadMore so a retry asks for the same
						// page; page 1 stays 1.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("获取数据失败");

						}

					}
				}, ShowEntity.class);
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		anchorShowAdapter.clearAdapter();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadData();

	}

}
