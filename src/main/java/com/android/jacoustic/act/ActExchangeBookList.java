/*
 * Shows a paged list of exchangeable books from "services/GetChangAreaBook.aspx", requested with
 * PageSize and PageIndex. Pull-to-refresh resets mPageIndex to 1 and clears the list; load-more
 * increments it; both then call loadData. A non-empty data list from a parsed SimpleBookEntity is
 * handed to mAdapter.putData, while a failure steps the page back and shows a toast. Tapping a row
 * opens ActExchangeCode with the book's ID under Constant.TAG, and two presses on the nav bar
 * within 350 ms scroll the list to the top.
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

/**
 * 兑换书籍列表
 */
public class ActExchangeBookList extends SCSDListActivity<SimpleBookBean> implements View.OnClickListener, PullListView.PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		//导航
		mBar.setLeftImage(R.drawable.icon_back);
		mBar.setLeftClick(this);
		mBar.setTitle("选择兑换书籍");
		initList();
		mListView.setPullListener(this);
		mListView.setDivider(null);
		// loadData is never called directly here; it runs only from the two pull callbacks.
		mListView.startOnRefresh();
		//双击导航栏回到顶部
		mBar.setOnTouchListener(new OnTouchListenerImpl());
	}
	
	//获取可兑换书籍
	private void loadData() {
		HttpClientAsync httpClient = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		params.put("PageIndex", mPageIndex);
		// SimpleBookEntity.class names the type the response is parsed into, and onHttpSuccess
		// casts its result to that type.
		httpClient.get(HttpUrl.getUrl("services/GetChangAreaBook.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpStarted() {

			}

			@Override
			public void onHttpSuccess(Object result) {
				
				// The refresh indicator is finished before the result is checked, so a null or
				// empty response still ends it.
				mListView.onRefreshFinish();
				SimpleBookEntity entity = (SimpleBookEntity) result;
				if (entity != null) {
					// An empty page leaves the list untouched, but mPageIndex stays advanced.
					if (entity.getData() != null && entity.getData().size() > 0) {
						mAdapter.putData(entity.getData());
					}
				}
			}

			@Override
			public void onHttpFailure(Exception exception, String msg) {

				mListView.onRefreshFinish();
				// A failed load-more asks for the same page next time.
				if (mPageIndex > 1) {
					mPageIndex--;
				}
				// The server's message is shown when there is one, otherwise a generic failure
				// text.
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
		//给原价添加删除线
		tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvPriceOrign.setText(bean.getOriginalPrice());

		tvDesc.setText(bean.getIntroduction());

		// 封面
		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
					mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}

		// The tag lets the listener read whichever book the recycled row shows now, not the one it
		// was first bound to.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);

				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActExchangeCode.class, bundle, false);
			}
		});

		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

	@Override
	public void onPullRefresh() {
		// The old rows are cleared and redrawn before the request, so they vanish while page 1
		// loads.
		mPageIndex = 1;
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		// The index moves forward before the request, and onHttpFailure moves it back.
		mPageIndex++;
		loadData();
	}
	
	
	//两次按下间隔小于350毫秒时回到列表顶部
	private class OnTouchListenerImpl implements View.OnTouchListener {

		/**
		 * Times of the previous and the latest ACTION_DOWN. Downs at 1000 and 1300 ms differ by
		 * 300, which is under 350, so the list jumps to row 0; downs at 1000 and 1400 ms do
		 * nothing.
		 */
		long firClick;
		long secClick;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
