/*
 * Shows anchors as rows with avatar, title and stat number, plus a "new" badge driven by a local
 * ORMLite table of update records. Each record is keyed "anchor_" plus the anchor id and stores
 * the last update time the user has seen. getView compares the anchor's update remind time with
 * that record to show or hide the badge. A row click writes the current remind time into the
 * record, hides the badge and opens ActAnchorDetail for the anchor.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActAnchorDetail;
import com.android.jacoustic.bean.DiscoverRecommendBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.UpdateRecord;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.util.List;

public class DiscoverAnchor extends SCSDBaseAdapter<DiscoverRecommendBean>{
	private String type = "anchor";
	private List<UpdateRecord> updateRecordList;
	/**
	 * Obtained in the constructor; if DbHelper throws, it stays null and the badge logic below
	 * fails inside its try blocks.
	 */
	private Dao<UpdateRecord, Integer> updateDao;
	private UpdateRecord record;

	public DiscoverAnchor(Context mContext) {
		super(mContext);
		try {
			updateDao = DbHelper.getInstance(mContext).getUpdateRecordDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Unlike the comment adapter, avatars here are also cached in memory.
		mImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_head)                 // 设置在下载过程中图片显示
			.showImageForEmptyUri(R.drawable.default_head)            // 设置图片Uri为空或是错误的时候显示
			.showImageOnFail(R.drawable.default_head)                 // 设置图片加载/解码出错时显示
			.cacheInMemory(true)                                    // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)                                  // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(true)                            // 如果图片是jpeg格式,是否考虑图片的旋转参数
			.bitmapConfig(Bitmap.Config.RGB_565)        // 设置图片的解码类型
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)        // 设置图片的缩放类型
			.displayer(new CircleBitmapDisplayer())        // 圆形头像显示
			.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_anchor, null);
		}
		TextView tvName = ViewHolder.get(convertView, R.id.tv_anchor_name);
		TextView tvFans = ViewHolder.get(convertView, R.id.tv_anchor_fans);
		ImageView ivAnchor = ViewHolder.get(convertView, R.id.iv_anthor);
		final ImageView ivIsNew = ViewHolder.get(convertView, R.id.iv_is_new);
		
		final DiscoverRecommendBean bean = getItem(position);
		
		// 有更新时显示“新”标记
		try {
			// Looks up the seen-time record for this anchor, for example key "anchor_12" for id
			// 12.
			updateRecordList = updateDao.queryForEq("key", type + "_" + bean.getID());
			if(updateRecordList != null && updateRecordList.size() > 0) {
				record = updateRecordList.get(0);
				// Both times must parse as longs; for example a remind time of 1700 against a
				// stored 1600 shows the badge, while equal values hide it.
				if(Long.parseLong(bean.getUpdateRemindTime()) > Long.parseLong(record.getTime())) {
					ivIsNew.setVisibility(View.VISIBLE);
				} else {
					ivIsNew.setVisibility(View.GONE);
				}
			} else {
				// An anchor with no record has never been opened, so it is always marked new.
				ivIsNew.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		tvName.setText(bean.getTitle());
		tvFans.setText(bean.getStatNum());
		// An empty image URL sets the default head directly rather than going through the loader.
		if(!StringUtil.isEmpty(bean.getImage()))
			ImageLoader.getInstance().displayImage(bean.getImage(), ivAnchor, mImageOptions);
		else
			ivAnchor.setImageResource(R.drawable.default_head);
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					// The record is queried again at click time rather than reusing the fields set
					// during binding, which may belong to another row by then.
					updateRecordList = updateDao.queryForEq("key", type + "_" + bean.getID());
					if(updateRecordList != null && updateRecordList.size() > 0) {
						UpdateRecord up = updateRecordList.get(0);
						// Storing the current remind time makes the next bind compare equal, so
						// the badge stays hidden until the anchor's remind time grows.
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						updateDao.update(up);
					} else {
						UpdateRecord up = new UpdateRecord();
						up.setKey(type + "_" + bean.getID());
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						updateDao.createOrUpdate(up);
					}
					// The badge is hidden only when the database write succeeds; the detail screen
					// opens in either case.
					ivIsNew.setVisibility(View.GONE);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				// The anchor id is passed under Constant.TAG for ActAnchorDetail.
				bundle.putString(Constant.TAG, bean.getID());
				turnToActivity(ActAnchorDetail.class,bundle);
			}
		});
		return convertView;
	}

}
