/*
 * Charge record screen with two radio tabs above a non-swipeable ViewPager that holds a single
 * FmChargeMoney page. The checked tab is drawn in white and the other in black, and
 * onCheckedChanged keeps the colours in step. Choosing the first tab shows page 0, while choosing
 * the second only swaps the colours.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.fragment.FmChargeMoney;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

/***
 * 充值记录页面
 * */
public class ActChargeRecord extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	@ViewInject(id = R.id.vp_content)
	private ForbidScrollViewPager mViewPager;
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.rb_charge)
	private RadioButton rbChargeRecord;
	@ViewInject(id = R.id.rb_other_charge)
	private RadioButton rbOtherCharger;
	private FmChargeMoney fmChargeMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_charge_record);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mBar.setLeftClick(this);
		rbChargeRecord.setOnCheckedChangeListener(this);
		rbOtherCharger.setOnCheckedChangeListener(this);
		// Colours are set directly as well, because setChecked calls the listener only when the
		// checked state actually changes.
		rbChargeRecord.setTextColor(Color.WHITE);
		rbOtherCharger.setTextColor(Color.BLACK);
		rbChargeRecord.setChecked(true);

		fmChargeMoney = new FmChargeMoney();
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(fmChargeMoney);
		mViewPager.setAdapter(new FrmPagerAdapter(getSupportFragmentManager(),
				fragmentList));
		mViewPager.setOffscreenPageLimit(2);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checked events are handled; the newly checked button's call does all the work, so
		// each switch is applied once.
		if (isChecked) {
			if (buttonView == rbChargeRecord) {
				rbChargeRecord.setTextColor(Color.WHITE);
				rbOtherCharger.setTextColor(Color.BLACK);
				mViewPager.setCurrentItem(0, false);
			} else if (buttonView == rbOtherCharger) {
				rbOtherCharger.setTextColor(Color.WHITE);
				rbChargeRecord.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

}
