/*
 * Lists circle members with a round avatar and a nickname, and labels the first row as the
 * creator. getView fills each row from the member at that position. It loads the head image
 * through the options set up in the constructor.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.CircleMemberBean;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CircleMemberAdapter extends SCSDBaseAdapter<CircleMemberBean> {

	public CircleMemberAdapter(Context mContext) {
		super(mContext);
		// Replaces the inherited image options. default_head shows while loading, for empty URLs
		// and on failure, CircleBitmapDisplayer draws the avatar round, and images are cached on
		// disk.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_circle_member, null);
		}

		ImageView ivHead = (ImageView) ViewHolder.get(convertView, R.id.iv_anthor);
		TextView tvAnthorName = (TextView) ViewHolder.get(convertView, R.id.tv_anchor_name);
		TextView tvIsCreator = (TextView) ViewHolder.get(convertView, R.id.tv_is_creator);
		// only the first member is the creator; reset on recycled views
		if (position == 0) 
			tvIsCreator.setVisibility(View.VISIBLE);
		else
			tvIsCreator.setVisibility(View.GONE);
		
		CircleMemberBean bean = getItem(position);
		tvAnthorName.setText(bean.getNickName());
		
		// If the URL is empty, no load is started and the row shows the default head, not the
		// previous member's avatar.
		if (! StringUtil.isEmpty(bean.getHeadImg())) {
			ImageLoader.getInstance().displayImage(bean.getHeadImg(), ivHead,mImageOptions);
		} else {
			ivHead.setImageResource(R.drawable.default_head);
		}
		return convertView;
	}

}
