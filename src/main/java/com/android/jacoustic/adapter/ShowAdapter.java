/*
 * Binds ShowBean items to item_show rows and shows the iv_is_new badge when an item's update time
 * is newer than the time stored for it in the UpdateRecord table. The constructor gets the shared
 * UpdateRecord DAO. getView compares times and fills the row. The click listener it installs saves
 * the item's current time, hides the badge and opens ActBookDetail with the item ID. Both paths
 * look records up by the key "show_" plus the item ID.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.bean.ShowBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.UpdateRecord;
import com.android.jacoustic.util.StringUtil;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public class ShowAdapter extends SCSDBaseAdapter<ShowBean> {

	/**
	 * Scratch fields: every getView and every click overwrites them, so they only hold the most
	 * recent lookup, not the record of any particular row.
	 */
	private UpdateRecord record;
	private Dao<UpdateRecord, Integer> updateDao;
	private List<UpdateRecord> updateRecordList;

	/**
	 * Prefix for the record key; an item with ID "12" is stored and looked up as "show_12".
	 */
	private String type = "show";

	public ShowAdapter(Context mContext) {
		super(mContext);

		// If this throws, updateDao stays null; getView's broad catch then absorbs the failure,
		// and the badge keeps whatever visibility the view last had.
		try {
			updateDao = DbHelper.getInstance(mContext).getUpdateRecordDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so an existing view may carry another item's state; this is why every
		// branch below sets the badge visibility and the image explicitly.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_show, null);

		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
		TextView tvDes = ViewHolder.get(convertView, R.id.tv_description);
		TextView tvPraiseNum = ViewHolder.get(convertView, R.id.tv_praise_num);
		TextView tvListenNum = ViewHolder.get(convertView, R.id.tv_listen_num);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);

		final ImageView ivIsNew = ViewHolder.get(convertView, R.id.iv_is_new);

		final ShowBean bean = getItem(position);

		try {
			// If several records share the key, only the first returned is used.
			updateRecordList = updateDao.queryForEq("key", type + "_"
					+ bean.getID());

			if (updateRecordList != null && updateRecordList.size() > 0) {

				record = updateRecordList.get(0);

				// Both strings are parsed as longs. With a bean time of "1500" and a stored "1400"
				// the badge shows; with equal values it hides. A null or non-numeric value throws
				// NumberFormatException, which the catch below absorbs.
				if (Long.parseLong(bean.getUpdateRemindTime()) > Long
						.parseLong(record.getTime())) {

					Log.i("jdoe", "type= " + type + "  name="
							+ bean.getBookName() + "  record="
							+ record.getTime() + "   bean="
							+ bean.getUpdateRemindTime());
					ivIsNew.setVisibility(View.VISIBLE);
				} else {
					ivIsNew.setVisibility(View.GONE);
				}
			} else {

				// No stored record means the item was never opened, so it counts as new.
				ivIsNew.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		tvTitle.setText(bean.getBookName());
		tvActor.setText("演播：" + bean.getReader());
		tvAuthor.setText("作者：" + bean.getBookAuthor());
		tvDes.setText(bean.getIntroduction());
		tvPraiseNum.setText(bean.getPraiseNum());
		tvListenNum.setText(bean.getSerachNum());
		// The fallback drawable also keeps a recycled row from showing the previous item's cover.
		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
					mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}

		// A fresh listener is set on each bind so that it captures this position's bean and badge
		// view rather than those of the row's earlier item.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Re-queries instead of reusing the record field, since that field may hold
					// another row's lookup by now.
					updateRecordList = updateDao.queryForEq("key", type
							+ "_" + bean.getID());

					if (updateRecordList != null && updateRecordList.size() > 0) {
						UpdateRecord up = updateRecordList.get(0);
						// Storing the bean's own time makes the next comparison equal (not
						// greater), so the badge stays hidden until the server time advances.
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						updateDao.update(up);
					} else {

						UpdateRecord up = new UpdateRecord();
						up.setKey(type + "_" + bean.getID());
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						// Creates the record on the first open of this item.
						updateDao.createOrUpdate(up);

					}

					// Hides the badge at once, without waiting for the list to rebind.
					ivIsNew.setVisibility(View.GONE);

				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Navigation runs even if the database write failed, because the catch above only
				// logs.
				Bundle bundle = new Bundle();
				bundle.putSerializable(Constant.TAG, bean.getID());
				turnToActivity(ActBookDetail.class, bundle);
			}
		});

		return convertView;
	}

}
