/*
 * Two-step photo picker: it first shows an FmChoosePicList, and a SELECT_GROUP message to mHandler
 * carrying an ImageGroup replaces it with an FmChoosePicGrid for that group in the same container.
 * The maximum selection count read from "_flag" is passed to both fragments. A result of 1004 for
 * request SELECT_GROUP is passed on to this screen's caller as result 1099 with the same
 * "photo_path" list.
 */
package com.android.jacoustic.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.ImageGroup;
import com.android.jacoustic.fragment.FmChoosePicGrid;
import com.android.jacoustic.fragment.FmChoosePicList;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;

/**
 * 照片列表模式
 * 
 */
public class ActChoosePicList extends BaseActivity implements View.OnClickListener {
	/**
	 * Used as the mHandler message code and as the request code checked in onActivityResult.
	 */
	public static final int SELECT_GROUP = 1001;
	public static final int SELECT_COMPLETE = 1002;

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	private FragmentManager mFragmentManager;
	private FmChoosePicList mChoosePicList;
	private FmChoosePicGrid mChoosePicGrid;
	private int mMaxCheckSize = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_pic);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setTitle("选择相册");
		mBar.setLeftClick(this);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("_flag")) {
			mMaxCheckSize = intent.getIntExtra("_flag", 1);
		}

		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		mChoosePicList = new FmChoosePicList();
		mChoosePicList.setMaxCheckSize(mMaxCheckSize);
		ft.replace(R.id.layout_content, mChoosePicList);
		ft.commit();
	}

	/**
	 * Built with no looper argument, so it uses the looper of the thread creating the activity,
	 * and the fragment swap and bar updates below run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SELECT_GROUP:
				ImageGroup group = (ImageGroup) msg.obj;
				mChoosePicGrid = new FmChoosePicGrid();
				mChoosePicGrid.setMaxCheckSize(mMaxCheckSize);
				// The new grid gets the same limit and the chosen group before it is committed.
				mChoosePicGrid.resetData(group);
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.replace(R.id.layout_content, mChoosePicGrid);
				ft.commit();
				// The bar now shows the group's folder name and gains a confirm button.
				mBar.setTitle(group.getDirName());
				mBar.setRightText("确定");
				mBar.setRightClick(ActChoosePicList.this);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: ActChoosePicGrid started with request SELECT_GROUP finishes with 1004 and a
		// "photo_path" list; the list is copied into a new intent, returned with 1099, and this
		// screen closes as well. Any other codes are ignored.
		if (requestCode == SELECT_GROUP && resultCode == 1004) {
			ArrayList<String> list = data.getStringArrayListExtra("photo_path");
			Intent intent = new Intent();
			intent.putStringArrayListExtra("photo_path", list);
			setResult(1099, intent);
			finish();
		}
	}
}
