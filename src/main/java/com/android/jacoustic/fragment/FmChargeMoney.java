/*
 * Shows the logged-in user's recharge records in a pull-to-refresh list, fetched 10 per page from
 * the recharge-records service. A refresh resets to page 1 and clears both the local records list
 * and the adapter. A load-more advances the page, and each successful page is added to both.
 * Without a login, loading opens the login screen and ends the refresh.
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
import com.android.jacoustic.adapter.ChargeRecordAdapter;
import com.android.jacoustic.bean.ChargeRecordEntity;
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

public class FmChargeMoney extends BaseFragment implements PullListView.PullListViewListener {
	private ChargeRecordAdapter chargeRecordAdapter;

	/**
	 * Kept alongside the adapter, which receives each page separately through putData, so a
	 * refresh clears both.
	 */
	private List<ChargeRecordEntity.ChargeRecord> records = new ArrayList<ChargeRecordEntity.ChargeRecord>();
	@ViewInject(id = R.id.lv_charge_record)
	private PullListView lvChargeRecord;
	/**
	 * 1-based page sent as pageNum; lowered on failure so that a failed load-more retries the same
	 * page.
	 */
	private int mPageIndex = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_charge_money, container, false);
		initViews(view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		lvChargeRecord.setHeaderDividersEnabled(false);
		lvChargeRecord.setFooterDividersEnabled(false);
		lvChargeRecord.setSelector(android.R.color.transparent);
		lvChargeRecord.setDivider(null);
		lvChargeRecord.setPullListener(this);

		chargeRecordAdapter = new ChargeRecordAdapter(getActivity());
		records.clear();
		lvChargeRecord.startOnRefresh();
		lvChargeRecord.onRefreshFinish();
		lvChargeRecord.setPullLoadEnable(true);
		lvChargeRecord.setPullRefreshEnable(true);
		lvChargeRecord.setAdapter(chargeRecordAdapter);
	}

	private void loadChargeRecords() {
		if (!ShareCookie.isLoginAuth()) {
			// When not logged in, opens the login screen and ends the refresh, because no request
			// is sent that could end it.
			turnToActivity(ActLogin.class, false);
			lvChargeRecord.onRefreshFinish();
			return;
		}
		String userid = ShareCookie.getUserId();
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("pageNum", mPageIndex);
		params.put("pageSize", 10);
		params.put("userid", userid);
		client.get(HttpUrl.getUrl("services/GetRechargeRecords.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				// Both finish calls run because this one callback serves both refresh and
				// load-more.
				lvChargeRecord.onRefreshFinish();
				lvChargeRecord.onLoadFinish();

				ChargeRecordEntity entity = (ChargeRecordEntity) obj;
				if (entity != null) {
					if (entity.getData() != null && entity.getData().size() > 0) {
						records.addAll(entity.getData());
						chargeRecordAdapter.putData(entity.getData());
						chargeRecordAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception e, String msg) {
				dismissWaitingDialog();
				// Steps back the page raised by onPullLoadMore; page 1 stays at 1.
				if (mPageIndex > 1) mPageIndex--;
				lvChargeRecord.onRefreshFinish();
				lvChargeRecord.onLoadFinish();
				if (!TextUtils.isEmpty(msg)) {
					ToastUtil.showMessage(msg);
				} else {
					ToastUtil.showMessage("获取数据失败");
				}
			}
		}, ChargeRecordEntity.class);
	}

	@Override
	public void onPullRefresh() {
		mPageIndex = 1;
		records.clear();
		// The adapter holds its own rows, so it is cleared along with records before page 1 loads.
		chargeRecordAdapter.clearAdapter();
		loadChargeRecords();
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadChargeRecords();
	}
}
