/*
 * Lets the user pick photos from one image group and returns their paths. initViews reads the
 * group and the maximum selection count from the intent and places an FmChoosePicGrid in the
 * content area. The confirm button returns the checked paths under "photo_path" with result code
 * 1004; when nothing is checked it only shows a toast.
 */
package com.android.jacoustic.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.ImageGroup;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.fragment.FmChoosePicGrid;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

/**
 * 照片选择列表
 * 
 */
public class ActChoosePicGrid extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	private FragmentManager mFragmentManager;
	private FmChoosePicGrid mChoosePicGrid;
	private ImageGroup mImageGroup;
	/**
	 * Stays 1 when the intent carries no "_flag" value.
	 */
	private int mMaxCheckSize = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_pic);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setTitle("选择照片");
		mBar.setLeftClick(this);
		mBar.setRightText("确定");
		mBar.setRightClick(this);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(Constant.TAG)) {
			mImageGroup = (ImageGroup) intent.getSerializableExtra(Constant.TAG);
			// The count is read only when the Constant.TAG extra is present; otherwise the default
			// of 1 and a null group are used.
			mMaxCheckSize = intent.getIntExtra("_flag", 1);
		}

		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		mChoosePicGrid = new FmChoosePicGrid();
		// Limit and group are given to the fragment before it is committed.
		mChoosePicGrid.setMaxCheckSize(mMaxCheckSize);
		mChoosePicGrid.resetData(mImageGroup);
		ft.replace(R.id.layout_content, mChoosePicGrid);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {
			if (mChoosePicGrid.getCheckedImgs() != null
					&& mChoosePicGrid.getCheckedImgs().size() > 0) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("photo_path",
						mChoosePicGrid.getCheckedImgs());
				// 1004 is the code ActChoosePicList.onActivityResult checks for.
				setResult(1004, intent);
				super.finish();
			} else {
				ToastUtil.showMessage("请至少选择一张照片");
			}
		}
	}
}
