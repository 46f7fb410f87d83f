/*
 * Shows the logged-in user's consumption records as a paged pull-to-refresh list, 15 records per
 * page. Pull-to-refresh returns to page 1 and clears the adapter, load-more moves to the next
 * page, and both go through loadRecordData. When the user is not logged in, a load opens ActLogin
 * and sends no request. On failure the page counter is stepped back, so the next load-more asks
 * for the same page again.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.ResumeAdapter;
import com.android.jacoustic.bean.ResumeEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.PullListView.PullListViewListener;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActResumeRecord extends BaseActivity implements OnClickListener,
		PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.lv_pull)
	private PullListView pullRecord;
	/**
	 * One-based page number sent as pageNum; it is reset to 1 on refresh.
	 */
	private int mPageIndex = 1;
	private ResumeAdapter resumeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_resume_record);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
		resumeAdapter = new ResumeAdapter(this);
		pullRecord.setAdapter(resumeAdapter);
		pullRecord.setHeaderDividersEnabled(false);
		pullRecord.setFooterDividersEnabled(false);
		pullRecord.setDivider(null);
		pullRecord.setPullListener(this);
		pullRecord.startOnRefresh();
		pullRecord.onRefreshFinish();
		// Pulling in both directions is enabled after setup, so the user can refresh or load
		// further pages.
		pullRecord.setPullLoadEnable(true);
		pullRecord.setPullRefreshEnable(true);
	}

	private void loadRecordData() {
		// Login is checked on every load, not just once when the screen opens.
		if (!ShareCookie.isLoginAuth()) {
			turnToActivity(ActLogin.class, false);
		} else {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			// Each request asks for page mPageIndex with 15 rows, for example pageNum 3 with
			// pageSize 15.
			params.put("pageSize", 15);
			params.put("pageNum", mPageIndex);
			params.put("userid", ShareCookie.getUserId());
			client.get(HttpUrl.getUrl("services/GetConsumeRecords.aspx"),
					params, new HttpCallBack() {

						@Override
						public void onHttpSuccess(Object obj) {
							dismissWaitingDialog();
							// The callback cannot tell which gesture started the request, so both
							// indicators are stopped.
							pullRecord.onRefreshFinish();
							pullRecord.onLoadFinish();
							ResumeEntity entity = (ResumeEntity) obj;
							// A null or empty page leaves the list unchanged; the adapter is
							// notified only when rows are added.
							if (entity != null && entity.getData() != null
									&& entity.getData().size() > 0) {
								Log.i("ResumeRecord", "list 大小" + entity.getData().size());
								resumeAdapter.putData(entity.getData());
								resumeAdapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onHttpStarted() {
							showWaitingDialog();
						}

						@Override
						public void onHttpFailure(Exception ex, String strMsg) {
							dismissWaitingDialog();
							pullRecord.onRefreshFinish();
							pullRecord.onLoadFinish();
							// A failed load-more is undone. For example, if page 2 fails the
							// counter returns to 1 and the next load-more asks for page 2 again.
							// The counter never goes below 1.
							if (mPageIndex > 1) mPageIndex--;
							if (!TextUtils.isEmpty(strMsg)) {
								ToastUtil.showMessage(strMsg);
							} else {
								ToastUtil.showMessage("获取数据失败");
							}
						}
					}, ResumeEntity.class);
		}
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		// The adapter is cleared before the request, so the list is empty until page 1 arrives.
		resumeAdapter.clearAdapter();
		loadRecordData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadRecordData();
	}

}
