/*
 * Fills a flash-sale detail panel with literal texts: description, countdown, current price,
 * struck-through old price, points, stock, sold count, rules, total and the buy button label.
 * Nothing here reads data or handles clicks.
 */
package com.android.jacoustic.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.view.ViewInject;

/**
 * 基础信息
 * Title: FrmBasicInformationPanicBuying.java
 * Package com.android.jacoustic.fragment
 */
public class FrmBasicInformationPanicBuying extends BaseFragment {
	@ViewInject(id = R.id.tv_shortDes)
	private TextView tv_shortDes;
	@ViewInject(id = R.id.tv_remainingtime)
	private TextView tv_remainingtime;
	@ViewInject(id = R.id.tv_price)
	private TextView tv_price;
	@ViewInject(id = R.id.tv_oldprice)
	private TextView tv_oldprice;
	@ViewInject(id = R.id.tv_awardpoints)
	private TextView tv_awardpoints;
	@ViewInject(id = R.id.tv_inventory)
	private TextView tv_inventory;
	@ViewInject(id = R.id.tv_sold)
	private TextView tv_sold;
	@ViewInject(id = R.id.tv_explain)
	private TextView tv_explain;
	@ViewInject(id = R.id.tv_allprice)
	private TextView tv_allprice;
	@ViewInject(id = R.id.bt_buying)
	private Button bt_buying;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frm_basic_information_panic_buying, container, false);
		// initViews runs before any setText because the text views below are reached only through
		// the injected fields.
		initViews(view);
		tv_shortDes.setText("包邮秋装新款潮男水洗外套");
		tv_remainingtime.setText("剩余时间  0天04时53分52秒");
		tv_price.setText("\u00a5900.00");
		// The strike-through flag is set on the old-price paint so the original price is drawn
		// crossed out.
		tv_oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tv_oldprice.setText("原价  \u00a51000.00");
		tv_awardpoints.setText("送积分：3");
		tv_inventory.setText("库   存：4");
		tv_sold.setText("已   售：100");
		tv_explain.setText("抢购简单说明：\n1、抢购上限数量 20,满足1 团购成立！\n2、已有0参团 数量有限 请尽快购买！");
		tv_allprice.setText("总 价：\u00a588");
		bt_buying.setText("我 抢");

		return view;
	}

}
