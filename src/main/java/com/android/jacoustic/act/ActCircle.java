/*
 * Shows the circle list screen, where two radio buttons switch between two fragments in a view
 * pager. A back control closes the screen, and a create button opens circle creation for a
 * logged-in user or the login screen for anyone else. onCreate sets the layout, and initViews then
 * runs loadData, which builds the fragments, wires the radio listeners and attaches the pager
 * adapter.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.bean.CircleBean;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmAllCircle;
import com.android.jacoustic.fragment.FmPersonalCircle;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子首页列表
 * 
 * 
 * */
public class ActCircle extends BaseActivity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
	@ViewInject(id = R.id.rb_all_circle)
	private RadioButton rbAllCircle;
	@ViewInject(id = R.id.rb_my_circle)
	private RadioButton rbMyCircle;
	@ViewInject(id=R.id.vp_content)
	private ForbidScrollViewPager mViewPager;
	@ViewInject(click=true,id=R.id.btn_create_circle)
	private Button btnCreateCircle;
	@ViewInject(click=true,id=R.id.ib_back)
	private LinearLayout ibBack;
	
	private FmAllCircle fmAllCircle;
	private FmPersonalCircle fmPersonalCircle;
	private List<CircleBean> listAll;
	private List<CircleBean> listPersonal;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_circle);
	}

	@Override
	protected void initViews() {
		super.initViews();
		loadData();
	}
	
	@Override
	public void onClick(View v) {
		if (v == ibBack) {
			finish();
		}
		else if(v==btnCreateCircle){
			// Login state picks the target: ActCircleCreate when logged in, otherwise ActLogin.
			if(ShareCookie.isLoginAuth()){
				turnToActivity(ActCircleCreate.class, false);
			}else {
				turnToActivity(ActLogin.class, false);
			}
		}
	}
	
	// 加载数据
	private void loadData() {
		setViews();
	}

	private void setViews() {
		fmAllCircle = new FmAllCircle();
		fmPersonalCircle = new FmPersonalCircle();
		rbAllCircle.setOnCheckedChangeListener(this);
		rbMyCircle.setOnCheckedChangeListener(this);
		// This runs after both listeners are registered, so onCheckedChanged fires and applies the
		// first tab's colours. Checking the button before registering would leave the default text
		// colours.
		rbAllCircle.setChecked(true);
		
		// The order in this list fixes the page indexes used in onCheckedChanged: 0 is the
		// all-circles fragment and 1 is the personal one.
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		//add fragment in here.
		fragmentList.add(fmAllCircle);
		fragmentList.add(fmPersonalCircle);
		mViewPager.setAdapter(new FrmPagerAdapter(getSupportFragmentManager(), fragmentList));
		// With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
		// rebuild either one.
		mViewPager.setOffscreenPageLimit(2);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a button becoming checked acts, and calls for a button being unchecked are ignored.
		// The selected tab gets white text and the other black, and passing false makes the pager
		// jump without a scroll animation.
		if (isChecked) {
			if (buttonView == rbAllCircle) {
				rbAllCircle.setTextColor(0xffffffff);
				rbMyCircle.setTextColor(0xff000000);
				mViewPager.setCurrentItem(0, false);
			} else if (buttonView == rbMyCircle) {
				rbAllCircle.setTextColor(0xff000000);
				rbMyCircle.setTextColor(0xffffffff);
				mViewPager.setCurrentItem(1, false);
			}
		}
	}

}
