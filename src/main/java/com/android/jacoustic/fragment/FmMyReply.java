/*
 * Shows replies to the signed-in user as a paged pull-to-refresh list of 10 items per page.
 * Pull-refresh resets to page 1 and clears data, load-more advances the page, and both fetch
 * through loadMyReply. Each successful page is appended to commentList, the same list object
 * handed to the adapter, and also passed to putData. Unlike the comment list, no waiting dialog is
 * shown; a failure rolls the page number back so load-more can retry that page.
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
import com.android.jacoustic.adapter.ReplyCommentAdapter;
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

public class FmMyReply extends BaseFragment implements PullListView.PullListViewListener {
	@ViewInject(id = R.id.lv_my_replay)
	private PullListView myReplayList;
	private ReplyCommentAdapter replyCommentAdapter;
	/**
	 * Handed to the adapter in initViews and never replaced, so clearing it here also empties the
	 * adapter's reference.
	 */
	private List<CommentBean> commentList = new ArrayList<CommentBean>();
	private String userid;// 用户id
	/**
	 * 1-based page number sent as pageNum.
	 */
	private int mPageIndex = 1;
	public FmMyReply() {
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_my_replay, container, false);
		
		initViews(view);
		
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		
		myReplayList.setHeaderDividersEnabled(false);
		myReplayList.setFooterDividersEnabled(false);
		myReplayList.setDivider(null);
		// 设置刷新监听接口
		myReplayList.setPullListener(this);
		replyCommentAdapter = new ReplyCommentAdapter(getActivity());
		// The adapter is given this list before it is cleared; both share one object afterwards.
		replyCommentAdapter.setCommentList(commentList);
		commentList.clear();
		// startOnRefresh followed at once by onRefreshFinish leaves the header idle; no request is
		// sent from this method.
		myReplayList.startOnRefresh();
		myReplayList.onRefreshFinish();
		myReplayList.setPullRefreshEnable(true);
		// 设置列表的适配器
		myReplayList.setAdapter(replyCommentAdapter);
	}


	private void loadMyReply() {
		// Without a login the login screen opens, and the request below is still sent with the
		// stored user id.
		if (!ShareCookie.isLoginAuth()) {
			turnToActivity(ActLogin.class, false);
		}

		userid = ShareCookie.getUserId();
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("pageNum", mPageIndex);
		params.put("pageSize", 10);
		params.put("userid", userid);

		client.get(HttpUrl.getUrl("services/GetMyReplies.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object obj) {
						myReplayList.onRefreshFinish();
						myReplayList.onLoadFinish();
						CommentEntity entity = (CommentEntity) obj;
						// An empty or missing data list adds nothing, so the list keeps what it
						// showed.
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							commentList.addAll(entity.getData());
							replyCommentAdapter.putData(entity.getData());
							replyCommentAdapter.notifyDataSetChanged();
						}
					}

					// Empty, so no progress dialog appears while replies load.
					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception e, String error) {
						myReplayList.onRefreshFinish();
						myReplayList.onLoadFinish();
						// Undoes the increment from onPullLoadMore: page 4 failing drops back to
						// 3; page 1 stays at 1.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(error)) {
							ToastUtil.showMessage(error);
						} else {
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
		// Resetting to 1 and clearing first means a later load-more continues from page 2.
		mPageIndex = 1;
		commentList.clear();
		replyCommentAdapter.clearAdapter();
		loadMyReply();
	}

	@Override
	public void onPullLoadMore() {
		// Incremented before the request; success keeps the new page and failure reverts it.
		mPageIndex++;
		loadMyReply();
	}
	
}
