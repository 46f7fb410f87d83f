/*
 * Shows a program screen built from two requests to the same getShows service: a grid of
 * recommended shows loaded once, and a paged pull-to-refresh list. loadShowRecommendData fills the
 * grid using search=recommend. loadData fetches the list page given by mPageIndex, 15 items per
 * page, and is called from the pull callbacks. Both requests show and dismiss the same waiting
 * dialog, so when they overlap the first one to finish closes it. The right bar button opens the
 * discovery search with type "show".
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.ShowAdapter;
import com.android.jacoustic.adapter.ShowRecommendAdapter;
import com.android.jacoustic.bean.ShowBean;
import com.android.jacoustic.bean.ShowEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.List;

public class ActShow extends BaseActivity implements View.OnClickListener, PullListView.PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.mgv_recommand_show)
	private MyGridView mgvRecommandShow;

	@ViewInject(id = R.id.list_recommand_show)
	private PullListView listRecommandShow;

	private ShowAdapter showAdapter;
	private ShowRecommendAdapter showRecommendAdapter;
	private List<ShowBean> showList;
	private List<ShowBean> showRecommendList;

	/**
	 * Page number of the list: 1 after a refresh, raised by load-more, and lowered again when that
	 * load fails.
	 */
	private int mPageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mBar.setBackgroundImg(0);
		mBar.setTitleColor(Color.WHITE);
		mBar.setTitle("节目");
		mBar.setBgColor(Color.BLACK);
		mBar.setLeftClick(this);
		mBar.setRightClick(this);

		showAdapter = new ShowAdapter(this);
		showRecommendAdapter = new ShowRecommendAdapter(this);
		listRecommandShow.setHeaderDividersEnabled(false);
		listRecommandShow.setFooterDividersEnabled(false);
		listRecommandShow.setDivider(null);
		listRecommandShow.setPullListener(this);
		// The refresh is started and then ended at once; loading the list itself runs only through
		// onPullRefresh and onPullLoadMore.
		listRecommandShow.startOnRefresh();
		listRecommandShow.onRefreshFinish();
		listRecommandShow.setPullLoadEnable(true);// 设置可以加载更多
		listRecommandShow.setPullRefreshEnable(true);// 设置可以刷新
		listRecommandShow.setAdapter(showAdapter);
		mgvRecommandShow.setAdapter(showRecommendAdapter);

		// Only the recommended grid is loaded directly here.
		loadShowRecommendData();
	}

	private void loadData() {

		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Page size is fixed at 15 and the page number goes in pageNum; for example, the second
		// load-more after a refresh asks for page 3.
		params.put("pageSize", 15);
		params.put("pageNum", mPageIndex);
		client.get(HttpUrl.getUrl("services/getShows.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				// Both the refresh and the load-more indicators are closed on every reply, because
				// this callback serves either kind of pull.
				listRecommandShow.onRefreshFinish();
				listRecommandShow.onLoadFinish();// 加载更多结束

				ShowEntity entity = (ShowEntity) obj;
				if (entity != null) {
					if (entity.getData() != null && entity.getData().size() > 0) {
						// showList keeps only the latest page, so what the list shows depends on
						// how the adapter's putData combines pages.
						showList = entity.getData();
						showAdapter.putData(showList);
						showAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception error, String msg) {
				dismissWaitingDialog();
				listRecommandShow.onRefreshFinish();
				listRecommandShow.onLoadFinish();// 加载更多结束
				// Example: load-more raised the page from 3 to 4 and the request failed, so the
				// index returns to 3 and the next load-more asks for 4 again.
				if (mPageIndex > 1) mPageIndex--;

				if (!TextUtils.isEmpty(msg)) {
					ToastUtil.showMessage(msg);
				} else {
					ToastUtil.showMessage("获取数据失败");
				}
			}
		}, ShowEntity.class);
	}

	private void loadShowRecommendData() {

		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("search", "recommend");
		// Same endpoint as the list, but sent with search=recommend and no paging values.
		client.get(HttpUrl.getUrl("services/getShows.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();

				ShowEntity entity = (ShowEntity) obj;
				if (entity != null) {
					if (entity.getData() != null && entity.getData().size() > 0) {
						showRecommendList = entity.getData();
						showRecommendAdapter.putData(showRecommendList);
						showRecommendAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception error, String msg) {

				// A grid failure leaves the list's page index and indicators untouched.
				dismissWaitingDialog();

				if (!TextUtils.isEmpty(msg)) {
					ToastUtil.showMessage(msg);
				} else {
					ToastUtil.showMessage("获取数据失败");
				}
			}
		}, ShowEntity.class);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "show");
			turnToActivity(ActDiscoverSearch.class, bundle, false);
		}
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		// The adapter is cleared and the index reset before page 1 is requested, so a refresh
		// starts from an empty list.
		showAdapter.clearAdapter();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadData();
	}

}
