/*
 * Lists books related to one source book, page by page, from services/GetRelativeBooks.aspx with
 * Type "0", behind a pull-to-refresh list. The source book must be supplied through setmBean
 * before initViews starts the first refresh. Pull-to-refresh and load-more both adjust the
 * inherited mPageIndex and then call loadData. The loadData callback passes the rows to the
 * adapter or steps the page back on error. Each row shows title, author, reader, prices,
 * introduction and cover, and a tap opens ActBookDetail with the book's ID.
 */
package com.android.jacoustic.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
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

public class FmBDRelativeBook extends SCSDListFragment<SimpleBookBean>
	implements PullListView.PullListViewListener{

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	
	/**
	 * The book whose relatives are fetched; loadData calls getID on it directly, so a load before
	 * setmBean throws.
	 */
	private BookBean mBean;
	
	public void setmBean(BookBean bean) {
		this.mBean = bean;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initViews(view);
		return view;
	}
	
	@Override
	protected void initViews(View view) {
		super.initViews(view);
		mBar.setVisibility(View.GONE);
		mListView.setPullListener(this);
		mListView.setDivider(null);
		mListView.startOnRefresh();
	}
	
	private void loadData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// UserId goes into the request only when the user is logged in; otherwise the parameter is
		// absent.
		if(ShareCookie.isLoginAuth()) {
			params.put("UserId", ShareCookie.getUserId());
		}
		params.put("PageSize", HttpUrl.PAGE_SIZE);
		params.put("PageIndex", mPageIndex);
		params.put("BookId", mBean.getID());
		params.put("Type", "0");
		client.get(HttpUrl.getUrl("services/GetRelativeBooks.aspx"), 
				params, 
				new HttpCallBack() {
					
					@Override
					public void onHttpStarted() {
						
					}
					
					@Override
					public void onHttpSuccess(Object obj) {
						// The spinner is stopped before the data check, so an empty or null result
						// still ends the refresh; in that case nothing is added to the adapter.
						mListView.onRefreshFinish();
						SimpleBookEntity entity = (SimpleBookEntity)obj;
						if(entity != null 
								&& entity.getData() != null
								&& entity.getData().size() > 0) {
							mAdapter.putData(entity.getData());
						}
					}
					
					@Override
					public void onHttpFailure(Exception e, String message) {
						mListView.onRefreshFinish();
						// Rolls back the page that onPullLoadMore already advanced: a failed
						// request for page 2 returns mPageIndex to 1, so the next load-more tries
						// page 2 again. The first page is never lowered.
						if (mPageIndex > 1) mPageIndex--;
						// A non-empty server message is shown as is; otherwise a fixed failure
						// text is shown.
						if(!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, 
				SimpleBookEntity.class);
	}
	
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		
		// A new item_rank view is inflated only when there is none to recycle; all fields are set
		// again below so a reused view shows nothing from its earlier row.
		if(convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_rank, null);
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
		tvAuthor.setText("作者:"+bean.getBookAuthor());
		tvActor.setText("演播:"+bean.getReader());
		tvPrice.setText("￥"+bean.getPrice());
		// setFlags replaces the paint's flags with strike-through only, giving the crossed-out
		// original price.
		tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvPriceOrign.setText(bean.getOriginalPrice());
		tvDesc.setText(bean.getIntroduction());
		if(!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage, mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}
		
		// Keeping the bean on the view lets the one click handler find whichever book the recycled
		// row is bound to at click time.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SimpleBookBean b = (SimpleBookBean)view.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, bundle, false);
			}
		});
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onPullRefresh() {
		// Back to page 1 with the list cleared and redrawn first, so stale rows disappear before
		// the fresh request starts.
		mPageIndex = 1;
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		// Advanced before loading; the failure callback steps it back.
		++mPageIndex;
		loadData();
	}

}
