/*
 * Shows the signed-in user's own comments as a paged pull-to-refresh list of 10 items per page.
 * Pull-refresh resets to page 1 and clears both the list and adapter, load-more advances the page;
 * both fetch through loadMyComments. Successful pages are appended to commentList and the adapter,
 * and a waiting dialog covers each request. A failure rolls the page number back so the next
 * load-more asks for the same page.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.adapter.MyCommentAdapter;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.CommentEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.ArrayList;
import java.util.List;

public class FmMyComment extends BaseFragment implements PullListView.PullListViewListener{
	@ViewInject(id = R.id.lv_my_comment)
	private PullListView myCommentList;
	private MyCommentAdapter myCommentAdapter;
	/**
	 * Accumulates every page loaded since the last refresh; onPullRefresh empties it.
	 */
	private List<CommentBean> commentList = new ArrayList<CommentBean>();
	
	private String userid;//用户id
	/**
	 * 1-based page number sent as pageNum.
	 */
	private int mPageIndex = 1;

	public FmMyComment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_my_comment, container, false);
		
		initViews(view);
		
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		myCommentList.setHeaderDividersEnabled(false);
		myCommentList.setFooterDividersEnabled(false);
		myCommentList.setDivider(null);
		// 设置刷新监听接口
		myCommentList.setPullListener(this);
		myCommentAdapter = new MyCommentAdapter(getActivity());
		// startOnRefresh followed at once by onRefreshFinish leaves the header idle; no request is
		// sent from this method.
		commentList.clear();
		
		myCommentList.startOnRefresh();
		myCommentList.onRefreshFinish();
		myCommentList.setPullRefreshEnable(true);
		// 设置列表的适配器
		myCommentList.setAdapter(myCommentAdapter);
	}

	
	private void loadMyComments() {
		// Without a login the login screen opens, and the request below is still built with
		// whatever ShareCookie.getUserId() returns.
		if(!ShareCookie.isLoginAuth()){
			turnToActivity(ActLogin.class, false);
		}
		
		userid = ShareCookie.getUserId();
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// With pageSize 10, pageNum 3 asks the server for items 21 to 30.
		params.put("pageNum", mPageIndex);
		params.put("pageSize", 10);
		params.put("userid", userid);
		
		client.get(HttpUrl.getUrl("services/GetMyDynamic.aspx"),
				params, new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						myCommentList.onRefreshFinish();
						myCommentList.onLoadFinish();
						CommentEntity entity = (CommentEntity) obj;
						// An empty or missing data list adds nothing, so the list keeps what it
						// showed.
						if(entity != null && entity.getData() != null && entity.getData().size() > 0){
							commentList.addAll(entity.getData());
							myCommentAdapter.putData(entity.getData());
							myCommentAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String error) {
						dismissWaitingDialog();
						myCommentList.onRefreshFinish();
						myCommentList.onLoadFinish();
						// Undoes the increment from onPullLoadMore: page 3 failing goes back to 2,
						// so the next pull requests 3 again; page 1 is never lowered.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(error)) {
							ToastUtil.showMessage(error);
						}else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, CommentEntity.class);
	}

	/**
	 * 刷新数据
	 */
	@Override
	public void onPullRefresh() {
		// Both the list and the adapter are cleared before the request, so failures leave the list
		// empty.
		mPageIndex = 1;
		commentList.clear();
		myCommentAdapter.clearAdapter();
		loadMyComments();
	}

	@Override
	public void onPullLoadMore() {
		// Incremented before the request; success keeps the new page and failure reverts it.
		mPageIndex++;
		loadMyComments();
	}
}
