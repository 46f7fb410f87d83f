/*
 * Shows book search results for a keyword passed in the launching intent, one page at a time, in a
 * pull-to-refresh list. initViews reads the keyword and starts a refresh. The list's pull
 * callbacks set the page number and call loadData, which requests that page and passes any
 * non-empty result to the inherited adapter. getItemView binds each row and opens the book's
 * detail screen when the row is tapped. The page index, data list, adapter and list view come from
 * the base list activity, so refresh, load-more and the failure path all change the same counter.
 */
package com.android.jacoustic.act;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActSearchList extends SCSDListActivity<SimpleBookBean> implements
		View.OnClickListener, PullListView.PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;

	/**
	 * Search keyword from the intent, also used as the bar title; an empty or absent keyword
	 * closes the screen before any request is made.
	 */
	private String mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Constant.TAG)) {
			// The value is read with getSerializable and cast, so the sender must put a String
			// under Constant.TAG.
			mKey = (String) bundle.getSerializable(Constant.TAG);
		}

		if (TextUtils.isEmpty(mKey)) {
			// Without a keyword nothing is set up and no request is made.
			finish();
		} else {
			mBar.setLeftImage(R.drawable.icon_back);
			mBar.setLeftClick(this);
			mBar.setTitle(mKey);

			initList();
			mListView.setPullListener(this);
			mListView.setDivider(null);

			// loadData is reached only from the two pull callbacks below, so the first page
			// depends on this refresh start.
			mListView.startOnRefresh();
		}
	}

	private void loadData() {

		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("SearchKey", mKey);
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		// mPageIndex is 1 after a refresh and grows by one per load-more; for example, the third
		// load-more after a refresh asks for page 4.
		params.put("PageIndex", mPageIndex);
		client.get(HttpUrl.getUrl("services/GetSearchBooks.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {

						mListView.onRefreshFinish();
						SimpleBookEntity entity = (SimpleBookEntity) obj;
						// A null entity or an empty data list leaves the adapter unchanged, and
						// the refresh indicator has already been closed above.
						if (entity != null) {
							if (entity.getData() != null
									&& entity.getData().size() > 0) {
								mAdapter.putData(entity.getData());
							}
						}
					}

					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {

						// Failure ends the refresh too; a failed page is asked for again next.
						mListView.onRefreshFinish();
						// Example: load-more raised the index from 2 to 3 and the request failed,
						// so it returns to 2 and the next load-more asks for 3 again; page 1 is
						// never lowered to 0.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, SimpleBookEntity.class);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled, and a new one is inflated only when the list offers none to
			// reuse.
			convertView = LayoutInflater.from(this).inflate(R.layout.item_rank,
					null);
		}

		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
		TextView tvPriceOrign = ViewHolder.get(convertView, R.id.tv_priceOrgin);
		TextView tvDesc = ViewHolder.get(convertView, R.id.tv_description);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		SimpleBookBean bean = mAdapter.getItem(position);

		tvTitle.setText(bean.getBookName());
		tvAuthor.setText("作者:" + bean.getBookAuthor());
		tvActor.setText("演播:" + bean.getReader());
		tvPrice.setText("￥" + bean.getPrice());

		// Strike-through is set on every bind, so a recycled row always shows the original price
		// crossed out.
		tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvPriceOrign.setText(bean.getOriginalPrice());
		tvDesc.setText(bean.getIntroduction());

		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
					mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}
		// The bean is stored on the row at each bind, so a reused row opens the book it now shows,
		// not the one it was first built for; the drawable id serves only as a tag key.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);

				Bundle bundle = new Bundle();
				// The detail screen receives only the book ID, under the same Constant.TAG key
				// that carried the search keyword here.
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, bundle, false);
			}
		});

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Only the navigation bar's left button is registered with this listener.
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		// Clearing the shared data list and notifying the adapter empties the screen before page 1
		// arrives, so a refresh does not pile new rows onto old ones.
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		// The index is raised before the request is sent, and a failure lowers it again in
		// onHttpFailure.
		mPageIndex++;
		loadData();
	}
}
