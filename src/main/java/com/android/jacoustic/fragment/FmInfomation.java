/*
 * Shows a paged news list in a pull-to-refresh list and opens a different screen for each item,
 * depending on its content type. Pulling down resets the page counter to 1, and pulling up
 * advances it; both then call loadData, which fetches that page and hands the result to the
 * inherited adapter. A failed load of a later page rolls the counter back. getItemView binds each
 * row and attaches a click handler to its read button that branches on the item's ContentID.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActNewsDetail;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.act.ActServiceWebView;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.NewsEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FmInfomation extends SCSDListFragment<NewsEntity.NewsBean> implements PullListView.PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		initViews(v);
		return v;
	}

	protected void initViews(View view) {
		super.initViews(view);
		mBar.setVisibility(View.GONE);
		// The listener is set before startOnRefresh, so any pull callback that the refresh
		// triggers reaches this fragment.
		mListView.setPullListener(this);
		mListView.startOnRefresh();
	}

	private void loadData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		params.put("PageIndex", mPageIndex);

		// PageSize is fixed and PageIndex comes from mPageIndex, which onPullRefresh and
		// onPullLoadMore set before calling here. The response is parsed as NewsEntity.
		client.get(HttpUrl.getUrl("services/GetNews.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpStarted() {
			}

			@Override
			public void onHttpSuccess(Object obj) {
				// Ends the refresh or load-more indicator whether or not any items came back. An
				// empty or null data list leaves the adapter unchanged.
				mListView.onRefreshFinish();
				NewsEntity entity = (NewsEntity) obj;
				if (entity != null && entity.getData() != null) {
					if (entity.getData().size() > 0) {
						mAdapter.putData(entity.getData());
					}
				}
			}

			@Override
			public void onHttpFailure(Exception e, String message) {
				mListView.onRefreshFinish();
				// onPullLoadMore increments the page before the request, so this undoes it. For
				// example, a failed page 3 drops the counter to 2, and the next load-more asks for
				// page 3 again. Page 1 is never lowered.
				if (mPageIndex > 1) mPageIndex--;
				if (!TextUtils.isEmpty(message)) {
					ToastUtil.showMessage(message);
				} else {
					ToastUtil.showMessage("获取数据失败");
				}
			}
		}, NewsEntity.class);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_info, null);
		}
		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvDate = ViewHolder.get(convertView, R.id.tv_date);
		TextView tvDesc = ViewHolder.get(convertView, R.id.tv_desc);
		TextView tvRead = ViewHolder.get(convertView, R.id.tv_read);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		// Only the last row gets 90dp of bottom space, and only when the list holds more than one
		// row. With 5 rows, position 4 is padded; with a single row, nothing is. The else branch
		// clears padding that a recycled view may still carry from being the last row.
		if (position == (mAdapter.getCount() - 1) && mAdapter.getCount() > 1) {
			convertView.setPadding(0, 0, 0, CommUtil.dip2px(getActivity(), 90));
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}
		NewsEntity.NewsBean bean = mAdapter.getItem(position);

		tvTitle.setText(bean.getTitle());
		tvDate.setText(bean.getCreateDate());
		// The content is parsed as HTML, so its markup shows as styled text rather than raw tags.
		tvDesc.setText(Html.fromHtml(bean.getContent()));

		ImageLoader.getInstance().displayImage(bean.getCoverImg(), ivImage, mImageOptions);

		// The bean is stored on the button, and the click handler reads it back from the tag, so
		// each click uses the item currently bound to this row.
		tvRead.setTag(bean);
		tvRead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewsEntity.NewsBean b = (NewsEntity.NewsBean) v.getTag();
				// ContentID selects which screen the item opens
				if (TextUtils.equals(b.getContentID(), "0")) {
					// ContentID "0" opens the recommended book list, passing ContentChildID as the
					// ID and the title.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.ID, b.getContentChildID());
					bundle.putString("_title", b.getTitle());
					turnToActivity(ActRecommendBookList.class, bundle, false);
				} else if (TextUtils.equals(b.getContentID(), "1")) {
					// "1" opens the special book list and also passes the cover image URL.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.ID, b.getContentChildID());
					bundle.putString("_title", b.getTitle());
					bundle.putString("image_url", b.getCoverImg());
					turnToActivity(ActSpecialBookList.class, bundle, false);
				} else if (TextUtils.equals(b.getContentID(), "2")) {
					// "2" opens book detail, and the ContentChildID travels under the TAG key
					// rather than ID.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.TAG, b.getContentChildID());
					turnToActivity(ActBookDetail.class, bundle, false);
				} else if (TextUtils.equals(b.getContentID(), "3")) {
					// "3" opens a web view on the item's URL.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.TAG, b.getUrl());
					turnToActivity(ActServiceWebView.class, bundle, false);
				} else {
					// Any other value, including null, passes the whole bean as a Serializable to
					// the news detail screen.
					Bundle bundle = new Bundle();
					bundle.putSerializable(Constant.OBJECT, b);
					turnToActivity(ActNewsDetail.class, bundle, false);
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		return convertView;
	}

	@Override
	public void onPullRefresh() {
		// A refresh always restarts from page 1.
		mPageIndex = 1;
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		// Incremented before the request; onHttpFailure decrements it if the load fails.
		mPageIndex++;
		loadData();
	}

}
