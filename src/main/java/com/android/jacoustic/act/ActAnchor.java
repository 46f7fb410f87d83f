/*
 * Shows two grids of anchors fetched from the getAnchors service: a fixed recommended set, and a
 * paged pull-to-refresh list filtered by all, female or male. The filter lives in searchType and
 * the page number in mPageIndex. The pull gestures and the popup's three options change these
 * fields and then call loadAllAnchors, which reads both when it builds the request. Both loaders
 * drive the shared waiting dialog from their start, success and failure callbacks. Each successful
 * page replaces the contents of the all-anchor adapter.
 */
package com.android.jacoustic.act;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.AnchorAdapter;
import com.android.jacoustic.bean.AnchorBean;
import com.android.jacoustic.bean.AnchorEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;

public class ActAnchor extends BaseActivity implements View.OnClickListener{
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.mgv_recommand_anchor)
	private MyGridView mgvRecommandAnchor;
	@ViewInject(id = R.id.mgv_all_anchor)
	private PullToRefreshGridView mgvAllAnchor;
	
	private AnchorAdapter anchorRecommandAdapter, anchorAllAdapter;
	private List<AnchorBean> recommandAnchorList;
	private List<AnchorBean> allAnchorList;
	private Context mContext = null;
	/**
	 * One-based page sent as pageNum. It is reset to 1 whenever a pull-down or a filter choice
	 * restarts the list, incremented by pull-up, and stepped back after a failed request.
	 */
	private int mPageIndex = 1;
	private int pageSize = 16;
	/**
	 * Current filter value, one of all, female or male. Both refresh gestures reuse it, so paging
	 * stays inside the chosen filter.
	 */
	private String searchType;
	
	/**
	 * These strings are sent unchanged as the search parameter.
	 */
	private String all = "all";
	private String female = "female";
	private String male = "male";
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);	
		setContentView(R.layout.act_anchor);
		mContext = this;
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setBackgroundImg(0);
		mBar.setTitleColor(0xffffffff);
		mBar.setTitle("主播");
		mBar.setBgColor(0xff000000);
		mBar.setIsRight2();
		mBar.setRight2Image(R.drawable.icon_search);
		mBar.setLeftClick(this);
		mBar.setRightClick(this);
		mBar.setRight2Click(this);
		searchType = all;
		anchorRecommandAdapter = new AnchorAdapter(this);
		anchorAllAdapter = new AnchorAdapter(this);
		mgvRecommandAnchor.setAdapter(anchorRecommandAdapter);
		mgvAllAnchor.setAdapter(null);
		mgvAllAnchor.setAdapter(anchorAllAdapter);
		
		// Both requests start together, and each shows and dismisses the waiting dialog on its
		// own.
		loadAllAnchors(all);
		loadRecommandAnchors();
		
		mgvAllAnchor.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {			
				// Empties the grid at once and restarts at page 1, so the reload fetches the first
				// page of the current filter.
				anchorAllAdapter.clearAdapter();
				anchorAllAdapter.notifyDataSetChanged();
				mPageIndex = 1;
				refreshView.getLoadingLayoutProxy().setPullLabel("重新加载数据...");
				loadAllAnchors(searchType);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Advances before the request so loadAllAnchors sends the next page; if it fails,
				// onHttpFailure steps back, e.g. 2 becomes 3 and then returns to 2.
				mPageIndex++;
				loadAllAnchors(searchType);
				refreshView.getLoadingLayoutProxy().setPullLabel("加载更多...");
			}
		});

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.layout_left){
			finish();
		}else if(v.getId() == R.id.layout_right){
			showPopWindows(v);
		}else if(v.getId() == R.id.iv_right2){
			// The search icon only shows a toast.
			ToastUtil.showMessage("搜索");
		}
	}

	/**
	 * Inflates the filter popup and places it below the navigation bar. Each option sets
	 * searchType, restarts at page 1, empties the grid and reloads. The final constructor argument
	 * makes the popup focusable.
	 */
	private void showPopWindows(View view) {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.anchor_popwindow, null);
		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		LinearLayout llFemaleAnthor = (LinearLayout)contentView.findViewById(R.id.ll_female_anchor);
		LinearLayout llMaleAnthor = (LinearLayout)contentView.findViewById(R.id.ll_male_anchor);
		LinearLayout llAllAnthor = (LinearLayout)contentView.findViewById(R.id.ll_all_anchor);
		llFemaleAnthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchType = female;
				mPageIndex = 1;
				anchorAllAdapter.clearAdapter();
				loadAllAnchors(searchType);
			}
		});
		llMaleAnthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPageIndex = 1;
				searchType = male;
				anchorAllAdapter.clearAdapter();
				loadAllAnchors(searchType);
			}
		});
		llAllAnthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPageIndex = 1;
				searchType = all;
				anchorAllAdapter.clearAdapter();
				loadAllAnchors(searchType);
			}
		});
		popupWindow.setTouchable(true); 
		// Returning false lets every touch go on to the popup's normal handling instead of being
		// consumed here.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() { 
			@Override 
	          public boolean onTouch(View v, MotionEvent event) { 
		     	return false; 
	         } 
	     });
		int[] location = new int[2];
		mBar.getLocationOnScreen(location);
		// Bar's top on screen plus its height puts the popup just under the bar, e.g. top 50 and
		// height 96 give 146.
		int yPos = location[1] + mBar.getHeight();
		int xPos = mBar.getWidth() - popupWindow.getWidth();
		
		// A background drawable together with setOutsideTouchable lets a touch outside the popup
		// close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// Gravity 0 (no gravity) places the popup at xPos and yPos measured from the screen's
		// top-left.
		popupWindow.showAtLocation(view, 0, xPos, yPos);
	}
	/**
	 * 加载推荐主播
	 */
	private void loadRecommandAnchors(){
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Requests search=recommend with no paging parameters, so this grid is filled from a
		// single response.
		params.put("search", "recommend");
		client.get(HttpUrl.getUrl("services/getAnchors.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				AnchorEntity entity = (AnchorEntity) obj;
				// Null or empty data leaves the recommended grid as it was.
				if(entity != null && entity.getData() != null && entity.getData().size() >0){
					recommandAnchorList = entity.getData();
					anchorRecommandAdapter.putData(recommandAnchorList);
					anchorRecommandAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();	
			}

			@Override
			public void onHttpFailure(Exception exception, String message) {
				dismissWaitingDialog();	
				if(!TextUtils.isEmpty(message)){
					ToastUtil.showMessage(message);
				}else{
					ToastUtil.showMessage("获取主播信息失败");
				}
			}
		},  AnchorEntity.class);
	}
	
	/**
	 * 加载全部主播
	 * @param search 
	 */
	private void loadAllAnchors(String search) {	
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// The filter, the current page and the fixed page size of 16 together select one page of
		// results.
		params.put("search", search);
		params.put("pageNum", mPageIndex);
		params.put("pageSize", pageSize);
		client.get(HttpUrl.getUrl("services/getAnchors.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				AnchorEntity entity = (AnchorEntity) obj;
				if(entity != null && entity.getData() != null && entity.getData().size() >0){
					allAnchorList = entity.getData();
					// Clearing first means each response replaces what is shown rather than adding
					// to it, so a pull-up displays only the newly fetched page.
					anchorAllAdapter.clearAdapter();
					anchorAllAdapter.putData(entity.getData());
					anchorAllAdapter.notifyDataSetChanged();	
				}
				// Called on every success, even with empty data, so the pull indicator always
				// resets.
				mgvAllAnchor.onRefreshComplete();
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();	
			}

			@Override
			public void onHttpFailure(Exception exception, String message) {
				dismissWaitingDialog();	
				mgvAllAnchor.onRefreshComplete();
				// Rolls back the increment from a pull-up so the next pull-up asks for the same
				// page again; page 1 never drops below 1.
				if (mPageIndex > 1) mPageIndex--;
				if(!TextUtils.isEmpty(message)){
					ToastUtil.showMessage(message);
				}else{
					ToastUtil.showMessage("获取主播信息失败");
				}
			}
		},  AnchorEntity.class);
	}

}
