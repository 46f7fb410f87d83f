/*
 * Shows the members of one circle in a pull-to-refresh grid, loading them page by page from the
 * server. initViews reads the circle id and name from the intent extras; without the id it shows a
 * message and closes the screen. A pull down empties the adapter and goes back to page 1, a pull
 * up moves to the next page, and both then call loadCircleMemberData, which sends the circle id,
 * page number and page size. Pages that come back with rows are appended to the adapter, and a
 * failed load steps the page number back so the next pull up asks for the same page again.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.CircleMemberAdapter;
import com.android.jacoustic.bean.CirecleMemberEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/***
 * 圈子成员
 */
public class ActCircleMember extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.mgv_all_member)
	private PullToRefreshGridView mgvAllMember;

	private CircleMemberAdapter memberAdapter;
	/**
	 * Page number sent as pageNum; it starts at 1 and is the only paging state, shared by both
	 * pull directions and the failure handler.
	 */
	private int mPageIndex = 1;
	/**
	 * Number of members asked for in each request, sent as pageSize.
	 */
	private int pageSize = 24;

	private String cID, cName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_circle_member);
	}

	@Override
	public void initViews() {
		super.initViews();

		mBar.setTitleColor(Color.WHITE);
		mBar.setBackgroundImg(0);
		mBar.setLeftImage(R.drawable.icon_back_white);// 设置返回按钮图片
		mBar.setLeftClick(this);

		// The circle id under Constant.TAG is required; the name only sets the title and may be
		// null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Constant.TAG)) {
			cID = bundle.getString(Constant.TAG);
			cName = bundle.getString("name");
			mBar.setTitle(cName);// 设置标题
			memberAdapter = new CircleMemberAdapter(this);
			mgvAllMember.setAdapter(memberAdapter);

			mgvAllMember.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// 下拉刷新
					memberAdapter.clearAdapter();
					memberAdapter.notifyDataSetChanged();
					// Go back to the first page after clearing, so the reload replaces the old
					// rows instead of adding to them, since success only appends.
					mPageIndex = 1;
					refreshView.getLoadingLayoutProxy().setPullLabel(
							"重新加载数据...");
					loadCircleMemberData();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// 上拉加载
					mPageIndex++;
					// The page is raised before the request is sent; on failure the callback
					// lowers it again.
					loadCircleMemberData();
					refreshView.getLoadingLayoutProxy().setPullLabel("加载更多...");
				}

			});
			// First load, for page 1, when the screen opens.
			loadCircleMemberData();
		} else {
			ToastUtil.showMessage("圈子不在了");
			finish();
		}
	}

	/***
	 * 获得圈子的成员数据
	 */
	private void loadCircleMemberData() {
		// Parameters are read when the request is built, so mPageIndex must already hold the
		// wanted page.
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("circleid", cID);
		params.put("pageNum", mPageIndex);
		params.put("pageSize", pageSize);
		client.get(HttpUrl.getUrl("services/getCircleMembers.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						// Ends the pull animation whether or not the page has any rows.
						mgvAllMember.onRefreshComplete();
						CirecleMemberEntity entitys = (CirecleMemberEntity) obj;
						// A missing or empty list adds nothing, so the grid keeps what it shows;
						// after a pull down this leaves it empty.
						if (entitys != null && entitys.getData() != null
								&& entitys.getData().size() > 0) {
							memberAdapter.putData(entitys.getData());
							memberAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						mgvAllMember.onRefreshComplete();
						// Undo the pull-up increment, e.g. a failed page 3 goes back to 2; page 1
						// is never lowered to 0.
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(msg))
							ToastUtil.showMessage(msg);
						else
							ToastUtil.showMessage("关注失败");
					}

				}, CirecleMemberEntity.class);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {// 左边按钮（返回）
			finish();
			return;
		}
	}

}
