/*
 * Lists the finished downloads from the local download table in a single list built on
 * SCSDListFragment, whose adapter calls getItemView for each row. initViews hides the navigation
 * bar, gets the database helper and turns off both pull gestures. onResume empties the adapter and
 * reloads, so each return to the screen shows what the table holds then. A tap opens the book
 * detail screen for the tapped chapter.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

public class FmDownloaded extends SCSDListFragment<DownloadChapter> {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	private DbHelper mDbHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initViews(view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		mBar.setVisibility(View.GONE);
		mDbHelper = DbHelper.getInstance(getActivity());
		mListView.setDivider(null);
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is emptied before each reload so it holds only the latest query result.
		mAdapter.clearAdapter();
		loadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadData() {
		try {
			showWaitingDialog();
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			QueryBuilder<DownloadChapter, Integer> qb = dao.queryBuilder();
			// Only rows with percent equal to 100 are read, the same filter FmDownload uses.
			qb.where().eq("percent", 100);
			List<DownloadChapter> list = qb.query();
			mAdapter.putData(list);
			dismissWaitingDialog();
		} catch (SQLException e) {
		}
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_download_task, null);
		}
		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvSize = ViewHolder.get(convertView, R.id.tv_size);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		RelativeLayout rlDownload = ViewHolder.get(convertView, R.id.rl_download);
		rlDownload.setVisibility(View.GONE);
		// The extra 90dp of bottom padding goes only to the last row, and only when there are more
		// than three rows; every other row is set back to zero because recycled views keep their
		// old padding.
		if (position == mAdapter.getCount() - 1 && mAdapter.getCount() > 3) {
			convertView.setPadding(0, 0, 0, CommUtil.dip2px(getActivity(), 90));
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}

		DownloadChapter bean = mAdapter.getItem(position);
		tvTitle.setText(bean.getBookName() + "的" + bean.getName());
		tvActor.setText("演播:" + bean.getBookActor());
		tvSize.setText("大小:" + bean.getSize());
		ImageLoader.getInstance().displayImage(bean.getImg(), ivImage, mImageOptions);
		// The chapter is kept on the view under a keyed tag, so the click handler reads the
		// chapter currently bound to the row.
		convertView.setTag(R.drawable.ic_launcher, bean);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike FmDownload, this always opens the book detail, whatever the network
				// state, passing the book id and the chapter id under "_flag".
				DownloadChapter b = (DownloadChapter) arg0.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getBookId());
				bundle.putString("_flag", b.getChapterId());
				turnToActivity(ActBookDetail.class, bundle, false);
			}
		});
		return convertView;
	}
}
