/*
 * Grid for picking local images, where each cell shows the file with a checkbox and an overlay
 * that appear only while it is selected. The selected flag lives on each ChooseImageBean. Tapping
 * the image either refuses with a toast once the limit is reached or clicks the checkbox, whose
 * listener writes the flag back to the bean and updates that cell. setMaxCheckSize sets the limit,
 * and getCheckedBeans collects the selection by scanning every item.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.ChooseImageBean;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChoosePicGridAdapter extends SCSDBaseAdapter<ChooseImageBean> {

	/**
	 * Upper bound on selected images. It is one unless setMaxCheckSize changes it, and it is
	 * compared with getCheckedBeans() on each tap.
	 */
	private int mMaxCheckSize = 1;
	
	public ChoosePicGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose_pic_grid, null);
		}
		
		final ImageView image = (ImageView) ViewHolder.get(convertView, R.id.iv_image);
		View meng = ViewHolder.get(convertView, R.id.v_meng);
		final CheckBox check = (CheckBox) ViewHolder.get(convertView, R.id.cb_checked);
		final ChooseImageBean bean = getItem(position);
		if (! StringUtil.isEmpty(bean.getPath())) {
			ImageLoader.getInstance().displayImage("file://"+bean.getPath(),image, mImageOptions);
		}
		// meng and the checkbox are shown only for checked items. An unchecked item hides both.
		// The recycled cell's listener is dropped first, so setting the box changes no other bean.
		check.setOnCheckedChangeListener(null);
		if (bean.isChecked()) {
			meng.setVisibility(View.VISIBLE);
			check.setVisibility(View.VISIBLE);
			check.setChecked(true);
		}else{
			meng.setVisibility(View.GONE);
			check.setVisibility(View.GONE);
			check.setChecked(false);
		}
		// The bean and the cell are stored on the checkbox so its listener can update the bean and
		// find the overlay and checkbox in that same cell.
		check.setTag(bean);
		check.setTag(R.drawable.ic_launcher,convertView);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				View v = (View) buttonView.getTag(R.drawable.ic_launcher);
				ChooseImageBean b = (ChooseImageBean) buttonView.getTag();
				b.setChecked(isChecked);
				View meng = ViewHolder.get(v, R.id.v_meng);
				CheckBox check = (CheckBox) ViewHolder.get(v, R.id.cb_checked);
				if (b.isChecked()) {
					meng.setVisibility(View.VISIBLE);
					check.setVisibility(View.VISIBLE);
					check.setChecked(true);
				}else{
					meng.setVisibility(View.GONE);
					check.setVisibility(View.GONE);
				}
			}
		});
		image.setTag(check);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v.getTag();
				// A tap on an unselected image is refused once the selection is full. With the
				// default limit of 1 and one image already checked, 1 > 0 and the toast shows. Any
				// other tap toggles through performClick, which fires the checkbox listener.
				if (checkBox.getVisibility() == View.GONE && getCheckedBeans().size() > mMaxCheckSize - 1) {
					ToastUtil.showMessage("最多只能选择" + mMaxCheckSize + "张照片");
				} else {
					checkBox.performClick();
				}
			}
		});
		
		return convertView;
	}
	
	
	public void setMaxCheckSize(int size) {
		mMaxCheckSize = size;
	}
	
	/**
	 * Builds a new list of the checked beans in data order. The list is empty when none are
	 * checked.
	 */
	public List<ChooseImageBean> getCheckedBeans(){
		List<ChooseImageBean> list = new ArrayList<ChooseImageBean>();
		for (ChooseImageBean bean : mListData) {
			if (bean.isChecked()) {
				list.add(bean);
			}
		}
		return list;
	}

}
