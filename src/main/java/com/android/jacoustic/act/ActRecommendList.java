/*
 * Shows a pull-to-refresh list of recommendation groups, each row holding a group name and a grid
 * of that group's books. initViews sets up the navigation bar and list, then starts a refresh on
 * the list; onPullRefresh resets the page and clears the shown rows before loadData sends a GET
 * with no parameters. A successful response is handed to the shared adapter and load-more is
 * switched off, so the list holds only what that one request returns. Tapping a group name opens
 * ActRecommendBookList for that group.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.RecomendAdapter;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.HomeRecommendEntity;
import com.android.jacoustic.bean.HomeRecommendEntity.HomeRecommendBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView.PullListViewListener;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;

public class ActRecommendList extends SCSDListActivity<HomeRecommendBean>
		implements OnClickListener, PullListViewListener {

	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftImage(R.drawable.icon_back);
		mBar.setLeftClick(this);
		mBar.setTitle("更多推荐");
		initList();
		mListView.setPullListener(this);
		mListView.setDivider(null);
		// The refresh starts only after the pull listener is registered, so the listener is in
		// place when the list reports it.
		mListView.startOnRefresh();
		mBar.setOnTouchListener(new OnTouchListenerImpl());
	}

	private void loadData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		client.get(HttpUrl.getUrl("services/GetRecommendList.aspx"), null,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						// The indicator is stopped before the body is checked, so it also stops
						// when the response is null or empty.
						mListView.onRefreshFinish();
						HomeRecommendEntity entity = (HomeRecommendEntity) obj;
						// A null or empty data list leaves the adapter as it was.
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mAdapter.putData(entity.getData());
						}
						// Load-more is disabled after every success, so onPullLoadMore cannot
						// fetch a further page from this screen.
						mListView.setPullLoadEnable(false);
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						mListView.onRefreshFinish();
						// The server's message is preferred; the fixed text is shown only when it
						// is null or empty.
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("获取推荐失败");
						}
					}
				}, HomeRecommendEntity.class);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout; only its contents are rebound below.
		if (null == convertView) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.item_more_recommend, null);
		}
		TextView textView = (TextView) ViewHolder.get(convertView, R.id.tv_recommendName);
		MyGridView gridView = (MyGridView) ViewHolder
				.get(convertView, R.id.gv_recommendGrid);
		HomeRecommendBean bean = mAdapter.getItem(position);
		textView.setText(bean.getName());
		// A new RecomendAdapter is built on each bind; when the group has no books, the grid is
		// hidden rather than left showing a recycled row's books.
		if (bean.getBooks().size() > 0) {
			gridView.setVisibility(View.VISIBLE);
			RecomendAdapter adapter = new RecomendAdapter(this);
			adapter.putData(bean.getBooks());
			gridView.setAdapter(adapter);
		} else {
			gridView.setVisibility(View.GONE);
		}
		// The bean goes in the tag so the click handler reads the row it is bound to now, even
		// after the view is recycled.
		textView.setTag(bean);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeRecommendBean bean = (HomeRecommendBean) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString(Constant.ID, bean.getRecommendId());
				bundle.putString("_title", bean.getName());
				turnToActivity(ActRecommendBookList.class, bundle, false);
			}
		});
		// An empty listener makes the row itself clickable, so taps outside the name are taken and
		// do nothing.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		}
	}

	@Override
	public void onPullRefresh() {
		// Refresh always returns to the first page and empties the data before reloading, so stale
		// rows never mix with new ones.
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

	// A double tap on the navigation bar scrolls the list back to the top
	private class OnTouchListenerImpl implements View.OnTouchListener {

		/**
		 * Times in milliseconds of the two most recent ACTION_DOWN events; both start at zero.
		 */
		long firClick = 0;
		long secClick = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The previous press shifts into firClick. For example, presses at 1000 ms and
				// 1200 ms give a gap of 200, which is under 350, so the list jumps to its first
				// item. On the first press the gap is the full clock value, so nothing happens.
				firClick = secClick;
				secClick = System.currentTimeMillis();
				if (secClick - firClick < 350) {
					mListView.setSelection(0);
				}
			}
			// Returning false leaves the touch unconsumed, so the bar's own click handling still
			// runs.
			return false;
		}
	}
}
