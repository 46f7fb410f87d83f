/*
 * Shows the signed-in user's circles in two collapsible lists: the ones they created and the ones
 * they joined. initViews builds two adapters over empty lists and starts one GET request with
 * search=mine and the user id. On a non-empty reply, setData splits the returned groups by their
 * type string into the two lists, and setViews refills both adapters and writes each count into
 * its header. Tapping a header toggles its list between shown and gone.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.CircleAdapter;
import com.android.jacoustic.bean.CircleBean;
import com.android.jacoustic.bean.MineCircleEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MeasuredListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.ArrayList;
import java.util.List;

public class FmPersonalCircle extends BaseFragment {
	@ViewInject(click = true, id = R.id.tv_create_circle)
	private TextView tvCreateCircle;

	@ViewInject(click = true, id = R.id.tv_join_circle)
	private TextView tvJoinCircle;

	@ViewInject(id = R.id.lv_create_circle)
	private MeasuredListView lvCreateCircle;

	@ViewInject(id = R.id.lv_join_circle)
	private MeasuredListView lvJoinCircle;

	private CircleAdapter createCircleAdapter;
	private CircleAdapter joinCircleAdapter;
	/**
	 * Holds the groups from the last successful reply; setData reads it, so it must be assigned
	 * before setData runs.
	 */
	private List<MineCircleEntity.MineCircleBean> mineCircleBeanList; //我加入的和我创建的圈子分组
	private List<CircleBean> createCircleList;
	private List<CircleBean> joinCircleList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fm_personal_circle, container, false);
		Log.i("去听","AllCircle");
		// initViews also fires the network request, so loading begins as soon as the view is
		// inflated.
		initViews(rootView);
		return rootView;
	}

	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		createCircleAdapter = new CircleAdapter(getActivity());  //我创建的圈子适配器
		joinCircleAdapter = new CircleAdapter(getActivity()); //我加入的圈子适配器
		createCircleAdapter.setIsAboutMe(true); //代表这个列表是与我相关的
		joinCircleAdapter.setIsAboutMe(true); //代表这个列表是与我相关的

		// Both lists start empty so setViews still has lists to size if the reply lacks a join or
		// a create group.
		createCircleList = new ArrayList<>();
		joinCircleList = new ArrayList<>();

		lvCreateCircle.setAdapter(createCircleAdapter);
		lvJoinCircle.setAdapter(joinCircleAdapter);


		loadPersonalData(); //获取数据
	}

	/**
	 * 获取数据后，解析数据并且填充到列表中
	 */
	private void setViews() {
		//填充我创建的圈子
		createCircleAdapter.clearAdapter();
		// Both adapters are cleared before either is filled, so a repeated load replaces the
		// earlier rows instead of adding to them.
		joinCircleAdapter.clearAdapter();
		createCircleAdapter.putData(createCircleList);
		createCircleAdapter.notifyDataSetChanged();
		// The header carries the count; for example, three created circles gives 我创建的圈子(3).
		tvCreateCircle.setText("我创建的圈子("+createCircleList.size()+")");

		//填充我加入的圈子
		joinCircleAdapter.putData(joinCircleList);
		joinCircleAdapter.notifyDataSetChanged();
		tvJoinCircle.setText("我加入的圈子("+joinCircleList.size()+")");
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by identity against the two header views, and any other view is
		// ignored. Only GONE and VISIBLE are flipped, so a list that is INVISIBLE stays as it is.
		if(v==tvCreateCircle){
			//判断这个listview 的显示和隐藏
			if(lvCreateCircle.getVisibility()==View.GONE){
				lvCreateCircle.setVisibility(View.VISIBLE);
			}else if(lvCreateCircle.getVisibility()==View.VISIBLE){
				lvCreateCircle.setVisibility(View.GONE);
			}
		}else if(v==tvJoinCircle){
			//判断这个listview 的显示和隐藏
			if(lvJoinCircle.getVisibility()==View.GONE){
				lvJoinCircle.setVisibility(View.VISIBLE);
			}else if(lvJoinCircle.getVisibility()==View.VISIBLE){
				lvJoinCircle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 获取数据，个人圈子
	 */
	private void loadPersonalData(){
		HttpClientAsync hca = HttpClientAsync.getInstance();
		Log.i("quting",MineCircleEntity.class.toString());
		HttpParams params = new HttpParams();
		params.put("search", "mine");
		// The user id comes from ShareCookie, and the reply is parsed as MineCircleEntity, the
		// class passed last to get.
		params.put("userid", ShareCookie.getUserId());
		hca.get(HttpUrl.getUrl("services/getCircles.aspx"), params, new HttpCallBack() {

			@Override
			public void onHttpSuccess(Object obj) {
				FmPersonalCircle.this.dismissWaitingDialog();
				MineCircleEntity result = (MineCircleEntity) obj;

				// A missing or empty data list leaves both lists and headers as they were, though
				// the waiting dialog is still dismissed above.
				if(result != null && result.getData() != null && result.getData().size() > 0){
					mineCircleBeanList = result.getData();
					setData();
					setViews();
				}

			}

			@Override
			public void onHttpStarted() {
				// The waiting dialog shown here is dismissed on both success and failure.
				FmPersonalCircle.this.showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception e, String errorMsg) {
				e.printStackTrace();
				FmPersonalCircle.this.dismissWaitingDialog();
				// A message from the server is shown when present; otherwise a generic failure
				// text is shown.
				if (!TextUtils.isEmpty(errorMsg)){
					ToastUtil.showMessage(errorMsg);
				}else
					ToastUtil.showMessage("获取数据失败");
			}
		},  MineCircleEntity.class);
	}

	/**
	 * 填充MineCircleBean
	 */
	private void setData() {
		// Each group is matched by its type. If two groups share a type, the later one wins, and
		// any other type is skipped. A group that is absent leaves its list with its previous
		// contents.
		for (int i = 0 ; i < mineCircleBeanList.size(); i++){
			if (mineCircleBeanList.get(i).getType().equals("join")){
				joinCircleList = mineCircleBeanList.get(i).getData();
			}else if (mineCircleBeanList.get(i).getType().equals("create")){
				createCircleList = mineCircleBeanList.get(i).getData();
			}
		}
	}
}
