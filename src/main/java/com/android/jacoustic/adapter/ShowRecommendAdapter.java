/*
 * Binds ShowBean items to item_show_recommend rows, which carry only a cover image and the
 * iv_is_new badge. The "new" check and the click handling follow the same steps as ShowAdapter. It
 * uses the same DAO and the same "show_" plus ID key, so opening an item here also clears its
 * badge in ShowAdapter's list, and the reverse. The cover comes from getShowListCover rather than
 * getCover.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public class ShowRecommendAdapter extends SCSDBaseAdapter<ShowBean> {

	private UpdateRecord record;
	private Dao<UpdateRecord, Integer> updateDao;
	private List<UpdateRecord> updateRecordList;
	/**
	 * Key prefix shared with ShowAdapter, which makes both adapters read and write the same
	 * UpdateRecord rows.
	 */
	private String type = "show";

	public ShowRecommendAdapter(Context mContext) {
		super(mContext);
		try {
			updateDao = DbHelper.getInstance(mContext).getUpdateRecordDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_show_recommend, null);

		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		final ImageView ivIsNew = ViewHolder.get(convertView, R.id.iv_is_new);

		final ShowBean bean = getItem(position);

		try {
			// Only the first record returned for the key is used.
			updateRecordList = updateDao.queryForEq("key", type + "_"
					+ bean.getID());

			if (updateRecordList != null && updateRecordList.size() > 0) {

				record = updateRecordList.get(0);

				// Logs before the comparison, so it runs whether or not the badge ends up showing.
				Log.i("jdoe", "type= " + type + "  name="
						+ bean.getBookName() + "  record=" + record.getTime()
						+ "   bean=" + bean.getUpdateRemindTime());

				// Numeric comparison of the two times as longs; for example, "2000" against a
				// stored "1999" shows the badge. An unparsable value throws and is absorbed by the
				// catch below.
				if (Long.parseLong(bean.getUpdateRemindTime()) > Long
						.parseLong(record.getTime())) {

					ivIsNew.setVisibility(View.VISIBLE);
				} else {
					ivIsNew.setVisibility(View.GONE);
				}

			} else {
				// No record for this key yet, so the item is shown as new.
				ivIsNew.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback image so a recycled row does not keep the previous cover.
		if (!StringUtil.isEmpty(bean.getShowListCover())) {
			ImageLoader.getInstance().displayImage(bean.getShowListCover(),
					ivImage, mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}

		// Replaced on every bind so the handler acts on this position's bean and badge.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					updateRecordList = updateDao.queryForEq("key", type
							+ "_" + bean.getID());

					if (updateRecordList != null && updateRecordList.size() > 0) {
						UpdateRecord up = updateRecordList.get(0);
						// Writing the bean's time back makes later comparisons equal, which hides
						// the badge.
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						updateDao.update(up);
					} else {

						UpdateRecord up = new UpdateRecord();
						up.setKey(type + "_" + bean.getID());
						up.setTime(String.valueOf(bean.getUpdateRemindTime()));
						updateDao.createOrUpdate(up);

					}

					// Hides the badge immediately, without waiting for a rebind.
					ivIsNew.setVisibility(View.GONE);

				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Runs whether or not the record write succeeded.
				Bundle bundle = new Bundle();
				bundle.putSerializable(Constant.TAG, bean.getID());
				turnToActivity(ActBookDetail.class, bundle);
			}
		});

		return convertView;
	}
}
