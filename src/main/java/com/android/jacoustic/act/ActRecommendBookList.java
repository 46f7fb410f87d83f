/*
 * Lists the books of one recommendation, identified by the Constant.ID extra, as a paged
 * pull-to-refresh list; the screen closes at once when that extra is missing or empty. Pull
 * callbacks set mPageIndex and call loadData, which appends each non-empty page and rolls the
 * index back when a later page fails. Rows show the price with the original price struck through
 * and open the book detail on tap. A quick double tap on the navigation bar scrolls the list to
 * the top.
 */
package com.android.jacoustic.act;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class ActRecommendBookList extends SCSDListActivity<SimpleBookBean>
		implements View.OnClickListener, PullListView.PullListViewListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;

	/**
	 * Recommendation id from the launching intent; when it is empty the screen finishes in
	 * initViews.
	 */
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(Constant.ID)) {
			mId = b.getString(Constant.ID);
			// The title is set only when the "_title" extra is present, and only if the id extra
			// is present too.
			if (b.containsKey("_title")) {
				String name = b.getString("_title");
				mBar.setTitle(name);
			}
		}
		
		// Without an id nothing below runs, so no list is set up and no request is made.
		if(TextUtils.isEmpty(mId)){
			finish();
		}else{
			mBar.setLeftImage(R.drawable.icon_back);
			mBar.setLeftClick(this);
	
			initList();
	
			this.mListView.setPullListener(this);
			this.mListView.setDivider(null);
			this.mListView.startOnRefresh();
	
			mBar.setOnTouchListener(new OnTouchListenerImpl());
		}
	}

	/**
	 * Fetches page mPageIndex of this recommendation's books. An empty or null page adds nothing.
	 * On failure a page index above 1 is stepped back so the next load-more retries it; for
	 * example, a failed page 2 returns the index to 1.
	 */
	private void loadData() {
		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams hp = new HttpParams();
		hp.put("RecommendId", mId);
		hp.put("PageSize", HttpUrl.PAGE_SIZE);
		hp.put("PageIndex", mPageIndex);
		hca.get(HttpUrl.getUrl("services/GetBooksByRecommendId.aspx"), hp,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object object) {
						mListView.onRefreshFinish();
						SimpleBookEntity entity = (SimpleBookEntity) object;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mAdapter.putData(entity.getData());
						}
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception e, String msg) {
						mListView.onRefreshFinish();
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
	protected View getItemView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(this).inflate(R.layout.item_rank, null);
		}

		TextView mTitle = (TextView) ViewHolder.get(view, R.id.tv_title);
		TextView mAuthor = (TextView) ViewHolder.get(view, R.id.tv_author);
		TextView mActor = (TextView) ViewHolder.get(view, R.id.tv_actor);
		TextView mPrice = (TextView) ViewHolder.get(view, R.id.tv_price);
		TextView mPriceOrgin = (TextView) ViewHolder.get(view,
				R.id.tv_priceOrgin);
		TextView mDesc = (TextView) ViewHolder.get(view, R.id.tv_description);

		ImageView mImage = (ImageView) ViewHolder.get(view, R.id.iv_image);

		SimpleBookBean bean = mAdapter.getItem(position);
		mTitle.setText(bean.getBookName());
		mAuthor.setText("作者:" + bean.getBookAuthor());
		mActor.setText("演播:" + bean.getReader());
		mPrice.setText("￥" + bean.getPrice());
		// The strike-through is applied on every bind, so recycled rows always draw the original
		// price crossed out.
		mPriceOrgin.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		mPriceOrgin.setText(bean.getOriginalPrice());
		mDesc.setText(bean.getIntroduction());

		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), mImage,
					mImageOptions);
		} else {
			mImage.setImageResource(R.drawable.img_loading_default);
		}
		view.setTag(R.drawable.ic_launcher, bean);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);
				Bundle b1 = new Bundle();
				b1.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, b1, false);
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

	@Override
	public void onPullRefresh() {
		// Resetting to page 1 and clearing before the request keeps fresh results from being
		// appended to old rows.
		mPageIndex = 1;
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData(); // 加载网络数据
	}

	@Override
	public void onPullLoadMore() {
		// Incremented before loading; the failure path in loadData undoes it.
		mPageIndex++;
		loadData(); // 加载网络数据
	}

	/**
	 * 实现双击Title滚动到顶部功能
	 */
	private class OnTouchListenerImpl implements View.OnTouchListener {
		/**
		 * Hold the times of the last two ACTION_DOWN events. Both start at 0, so the first press
		 * can never count as a double tap.
		 */
		long firClick;
		long secClick;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				firClick = secClick;
				secClick = System.currentTimeMillis();
				// Presses under 350 ms apart, such as at 1000 and 1200 ms, jump the list to its
				// first row. A quick third press also counts, paired with the second.
				if (secClick - firClick < 350) {
					mListView.setSelection(0);
				}
			}
			// Returning false leaves the event unconsumed, so the bar's own touch and click
			// handling still run.
			return false;
		}
	}
}
