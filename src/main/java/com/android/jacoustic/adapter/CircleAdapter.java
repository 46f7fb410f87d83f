/*
 * Lists circles with a cover, name, description, member and praise counts, and, in about-me mode,
 * a "new" badge. The badge compares each circle's update remind time with a time saved per circle
 * in the UpdateRecord table. Entering a circle, from the join button or from the row, saves the
 * current remind time and opens ActCircleDetail. setIsAboutMe must be called before rows bind,
 * because getView and both click handlers read it. The record and updateRecordList fields are
 * scratch state reused by each bind and click.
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
import com.android.jacoustic.act.ActCircleDetail;
import com.android.jacoustic.bean.CircleBean;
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

public class CircleAdapter extends SCSDBaseAdapter<CircleBean> {

	/**
	 * Prefix of the UpdateRecord key. Each circle's key is this prefix plus "_" and the circle ID,
	 * for example "circle_42".
	 */
	private String type = "circle";
	
	private UpdateRecord record;

	private List<UpdateRecord> updateRecordList;

	private boolean isAboutMe = false;
	
	/**
	 * Set in the constructor. If DbHelper throws SQLException, the exception is only logged and
	 * the field stays null.
	 */
	private Dao<UpdateRecord, Integer> updateDao;
	
	public boolean isAboutMe() {
		return isAboutMe;
	}

	public void setIsAboutMe(boolean isAboutMe) {
		this.isAboutMe = isAboutMe;
	}

	public CircleAdapter(Context mContext) {
		super(mContext);
		try {
			updateDao = DbHelper.getInstance(mContext).getUpdateRecordDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Replaces the inherited options. Covers show default_head while loading, for empty URLs
		// and on failure, are drawn round by CircleBitmapDisplayer, and are decoded in RGB_565
		// with in-sample scaling.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new CircleBitmapDisplayer())
		.build();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_circle, null);
		}
		TextView tvCircleName = (TextView) ViewHolder.get(convertView, R.id.tv_personal_circle_name);
		TextView tvCircleDesc = (TextView) ViewHolder.get(convertView, R.id.tv_person_circle_desc);
		TextView tvPersonNum = (TextView) ViewHolder.get(convertView, R.id.tv_circle_person_num);
		TextView tvCirclePraise = (TextView) ViewHolder.get(convertView, R.id.tv_circle_praise);
		ImageView ivCircleImage = (ImageView) ViewHolder.get(convertView, R.id.iv_persona_circle);
		TextView tvCircleJoin = (TextView) ViewHolder.get(convertView, R.id.tv_circle_join);
		final ImageView ivIsNew = (ImageView) ViewHolder.get(convertView, R.id.iv_is_new);
		
		tvCircleJoin.setText("进入");
		final CircleBean bean = getItem(position);
		if (isAboutMe) {
			try {
				// Looks up the saved time for this circle. Only the first matching record is used.
				updateRecordList = updateDao.queryForEq("key", type+ "_" + bean.getID());
				if (updateRecordList != null && updateRecordList.size() >0) {
					record = updateRecordList.get(0);
					// Both times are parsed as longs. A remind time of 1500 against a saved 1200
					// shows the badge, while an equal or smaller one hides it. A missing record
					// also shows the badge. A query or parse exception is caught and logged, and
					// the badge visibility is left unchanged.
					if (Long.parseLong(bean.getUpdateRemindTime()) > Long.parseLong(record.getTime())) {
						ivIsNew.setVisibility(View.VISIBLE);
					} else {
						ivIsNew.setVisibility(View.GONE);
					}
				} else {
					ivIsNew.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ivIsNew.setVisibility(View.GONE);
		}
		
		tvCircleName.setText(bean.getTitle());
		tvCircleDesc.setText(bean.getContent());
		tvPersonNum.setText(bean.getMemberNum());
		tvCirclePraise.setText(bean.getPraiseNum());
		if (! StringUtil.isEmpty(bean.getCoverImg())) {
			ImageLoader.getInstance().displayImage(bean.getCoverImg(), ivCircleImage,mImageOptions);
		} else {
			ivCircleImage.setImageResource(R.drawable.img_loading_default);
		}
		convertView.setTag(R.drawable.ic_launcher,bean);
		tvCircleJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					//进入圈子
					ivIsNew.setVisibility(View.GONE);
					// Saves the current remind time under this circle's key, updating the record
					// it finds or creating one. The next bind then sees equal times and keeps the
					// badge hidden. Only SQLException is caught here.
					if (isAboutMe) {
						try {
							updateRecordList = updateDao.queryForEq("key",type + "_" + bean.getID());
							if (updateRecordList != null && updateRecordList.size() > 0) {
								UpdateRecord up = updateRecordList.get(0);
								up.setTime(String.valueOf(bean.getUpdateRemindTime()));
								updateDao.update(up);
							} else {
								UpdateRecord up = new UpdateRecord();
								up.setKey(type + "_" + bean.getID());
								up.setTime(String.valueOf(bean.getUpdateRemindTime()));
								updateDao.createOrUpdate(up);
							}
							ivIsNew.setVisibility(View.GONE);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					
					// The detail screen receives the circle ID under Constant.TAG.
					Bundle bundle = new Bundle();
					bundle.putString(Constant.TAG, bean.getID());
					turnToActivity(ActCircleDetail.class,bundle);
			}
		});
		
		// A tap anywhere on the row does the same as the join button: it hides the badge, saves
		// the time in about-me mode, then opens ActCircleDetail.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进入圈子
				ivIsNew.setVisibility(View.GONE);
				if (isAboutMe) {
					try {
						updateRecordList = updateDao.queryForEq("key",type + "_" + bean.getID());
						if (updateRecordList != null && updateRecordList.size() > 0) {
							UpdateRecord up = updateRecordList.get(0);
							up.setTime(String.valueOf(bean.getUpdateRemindTime()));
							updateDao.update(up);
						} else {
							UpdateRecord up = new UpdateRecord();
							up.setKey(type + "_" + bean.getID());
							up.setTime(String.valueOf(bean.getUpdateRemindTime()));
							updateDao.createOrUpdate(up);
						}
						ivIsNew.setVisibility(View.GONE);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, bean.getID());
				turnToActivity(ActCircleDetail.class,bundle);
			}
		});
		
		return convertView;
	}
	
}
