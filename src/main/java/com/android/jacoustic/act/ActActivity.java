/*
 * Lists activities from services/getActivities.aspx in a pull-to-refresh list, with one featured
 * activity in a header block. initViews sets up the bar and list and fetches the featured item
 * with search=top; setTopActivity fills or hides the header. Pull refresh resets mPageIndex to 1
 * and clears the adapter, load-more increments it, and both call loadActivityData, which hands
 * each returned page to ActivityAdapter. Tapping the header or its read link opens
 * ActActivityDetail with the featured ID; the right bar button opens ActDiscoverSearch with type
 * "activity".
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.ActivityAdapter;
import com.android.jacoustic.bean.ActivityBean;
import com.android.jacoustic.bean.ActivityEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ActActivity extends BaseActivity implements View.OnClickListener,
		PullListView.PullListViewListener {

	@ViewInject(click = true, id = R.id.ll_top_activity)
	private LinearLayout llTopActivity;

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.pull_list_activities)
	private PullListView pullListActivities;

	@ViewInject(id = R.id.iv_image)
	private ImageView ivImage;

	@ViewInject(id = R.id.tv_title)
	private TextView tvTitle;

	@ViewInject(id = R.id.tv_date)
	private TextView tvDate;

	@ViewInject(id = R.id.tv_desc)
	private TextView tvDesc;

	@ViewInject(click = true, id = R.id.tv_read)
	private TextView tvRead;

	@ViewInject(id = R.id.tv_view_num)
	private TextView tvViewNum;
	private ActivityAdapter activityAdapter;

	/**
	 * Null before the top request returns, and set back to null when it returns no items.
	 */
	private ActivityBean topActivity;
	private List<ActivityBean> listActivity;
	/**
	 * Pattern used to parse createDate strings into a timestamp before StringUtil.timeStampToDate
	 * formats them.
	 */
	private final String timeFormat = "yyyy/MM/dd HH:mm:ss";
	/**
	 * 1-based page number sent as PageNum; changed only by onPullRefresh, onPullLoadMore and the
	 * failure rollback.
	 */
	private int mPageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activity);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mBar.setBackgroundImg(0);
		mBar.setTitleColor(Color.WHITE);
		mBar.setTitle("活动");
		mBar.setBgColor(Color.BLACK);
		mBar.setLeftClick(this);
		mBar.setRightClick(this);

		activityAdapter = new ActivityAdapter(this);
		pullListActivities.setHeaderDividersEnabled(false);
		pullListActivities.setFooterDividersEnabled(false);
		pullListActivities.setDivider(null);
		pullListActivities.setPullListener(this);
		pullListActivities.setAdapter(activityAdapter);
		pullListActivities.startOnRefresh();
		pullListActivities.onRefreshFinish();
		pullListActivities.setPullLoadEnable(true);
		pullListActivities.setPullRefreshEnable(true);
		// Only the featured item is requested here; list pages come from the pull callbacks.
		loadTopActivity();
	}

	private void setTopActivity() {
		// An item without an ID is treated like a missing one and hides the header.
		if (topActivity != null && topActivity.getID() != null) {
			tvTitle.setText(topActivity.getTitle());
			tvDate.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(
					topActivity.getCreateDate(), timeFormat)));
			tvDesc.setText(topActivity.getIntroduction());
			tvViewNum.setText(topActivity.getBrowseNum());
			if (!StringUtil.isEmpty(topActivity.getCoverImg())) {
				// mImageOptions is inherited from BaseActivity; an empty cover URL leaves ivImage
				// unchanged.
				ImageLoader.getInstance().displayImage(
						topActivity.getCoverImg(), ivImage, mImageOptions);
			}
		} else {
			llTopActivity.setVisibility(View.GONE);
		}
	}

	private void loadTopActivity() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Asks for the featured activity; only the first returned item is used.
		params.put("search", "top");
		client.get(HttpUrl.getUrl("services/getActivities.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpSuccess(Object result) {
						ActivityEntity Entity = (ActivityEntity) result;
						if (Entity != null && Entity.getData() != null
								&& Entity.getData().size() > 0) {
							topActivity = Entity.getData().get(0);
							setTopActivity();
						} else {
							topActivity = null;
							// An empty or null result hides the header rather than leaving it
							// blank.
							llTopActivity.setVisibility(View.GONE);
						}

					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						// On failure the header is hidden too, so it never shows unfilled views.
						llTopActivity.setVisibility(View.GONE);
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, ActivityEntity.class);
	}

	private void loadActivityData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// PageSize and PageNum select one block of the list; page 3 asks for the third block of
		// HttpUrl.PAGE_SIZE items.
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		params.put("PageNum", mPageIndex);
		client.get(HttpUrl.getUrl("services/getActivities.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpSuccess(Object result) {
						dismissWaitingDialog();
						// Both finish calls run because either a refresh or a load-more may have
						// started this request.
						pullListActivities.onRefreshFinish();
						pullListActivities.onLoadFinish();
						ActivityEntity Entity = (ActivityEntity) result;
						if (Entity != null && Entity.getData() != null
								&& Entity.getData().size() > 0) {
							Log.i("ActActivity", "list 大小" + Entity.getData().size());
							// An empty or null page changes nothing and, unlike a failure, keeps
							// the incremented mPageIndex.
							activityAdapter.putData(Entity.getData());
							activityAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						dismissWaitingDialog();
						pullListActivities.onRefreshFinish();
						pullListActivities.onLoadFinish();
						// A failed load-more asks for the same page next time.
						if (mPageIndex > 1) {
							mPageIndex--;
						}
						activityAdapter.notifyDataSetChanged();
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, ActivityEntity.class);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "activity");
			turnToActivity(ActDiscoverSearch.class, bundle, false);
		} else if ((v == llTopActivity || v == tvRead) && topActivity != null) {
			Bundle bundle = new Bundle();
			// Uses topActivity's ID, so a tap before the top activity has loaded does nothing.
			bundle.putString(Constant.TAG, topActivity.getID());
			turnToActivity(ActActivityDetail.class, bundle, false);
		}
	}

	@Override
	public void onPullRefresh() {
		// Reset before clearing so the request asks for page 1 into an empty adapter.
		mPageIndex = 1;
		activityAdapter.clearAdapter();
		loadActivityData();
	}

	@Override
	public void onPullLoadMore() {
		// Incremented before the request, e.g. from 2 to 3, and set back to 2 by onHttpFailure if
		// it fails.
		mPageIndex++;
		loadActivityData();
	}

}
