/*
 * Shows the chapters whose download has reached 100 percent, read from the local ORMLite download
 * table, as either a list or a grid, and lets the user open or delete them. onResume checks the
 * login, applies the list or grid choice, empties mBeans and calls loadData, which appends the
 * query result. Both adapters read straight from mBeans, so every change to it is followed by
 * notifyDataSetChanged on both. A tap opens the book detail screen when the network is up and
 * otherwise plays the downloaded chapters; a long press asks before deleting the file and its row.
 */
package com.android.jacoustic.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.ChapterBean;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FmDownload extends BaseFragment implements PullListView.PullListViewListener {
	@ViewInject(id = R.id.lv_content)
	private PullListView mListView;
	@ViewInject(id = R.id.gv_content)
	private GridView mGridView;
	@ViewInject(id = R.id.tv_tip)
	private TextView mTvEmpty;
	/**
	 * The one backing list shared by both adapters; their getCount and getView read it by position
	 * instead of their own data, so it may only change together with notifyDataSetChanged on both
	 * adapters.
	 */
	private List<DownloadChapter> mBeans = new ArrayList<DownloadChapter>();
	private BookShelfListAdapter mListAdapter;
	private BookShelfGridAdapter mGridAdapter;
	private int mPageIndex = 1;
	/**
	 * The chosen layout; setIsList can store it before the view exists, and initViews then applies
	 * it.
	 */
	private boolean isList = true;
	private DbHelper mDbHelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_book_shelf_list, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a login both views are hidden and the tip shows the login prompt, and nothing is
		// loaded.
		if (ShareCookie.isLoginAuth()) {
			if (isList) {
				mListView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			// The tip stays visible only while it holds the empty-data text; any other text, such
			// as the login prompt left from an earlier logged-out resume, is hidden.
			if (!TextUtils.equals(mTvEmpty.getText().toString().trim(), "暂无数据")) {
				mTvEmpty.setVisibility(View.GONE);
			}
			// loadData appends, so the list is emptied first; otherwise each resume would
			// duplicate every row. Reloading on every resume also picks up downloads that finished
			// while the screen was away.
			mBeans.clear();
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			loadData();
		} else {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mTvEmpty.setText("请先登录");
			mTvEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		// The helper must be set here because loadData and doDelete both get the download DAO from
		// it.
		mDbHelper = DbHelper.getInstance(getActivity());
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setSelector(android.R.color.transparent);
		mListView.setDivider(null);
		mListView.setPullListener(this);
		mListAdapter = new BookShelfListAdapter(getActivity());
		mGridAdapter = new BookShelfGridAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mGridView.setAdapter(mGridAdapter);
		// Refresh is started and finished at once, and then both pull gestures are switched off.
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		// Applies the stored layout now that the injected views exist.
		setIsList(isList);
	}

	private void loadData() {
		try {
			showWaitingDialog();
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			QueryBuilder<DownloadChapter, Integer> qb = dao.queryBuilder();
			// Only rows whose percent equals 100 are read; the whole matching set comes back in
			// one query and is appended to mBeans.
			qb.where().eq("percent", 100);
			List<DownloadChapter> list = qb.query();
			mBeans.addAll(list);
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			dismissWaitingDialog();
		} catch (SQLException e) {
		}
	}

	@Override
	public void onPullRefresh() {
		// Resets to the first page and empties the list before reloading, the same steps onResume
		// takes.
		mPageIndex = 1;
		mBeans.clear();
		mListAdapter.notifyDataSetChanged();
		mGridAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onPullLoadMore() {
		mPageIndex++;
		loadData();
	}

	public void setIsList(boolean isList) {
		// Before the view is created the injected views are null, so only the flag is stored; the
		// visibility rules here match onResume.
		if (mListView != null) {
			if (ShareCookie.isLoginAuth()) {
				if (isList) {
					mListView.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.equals(mTvEmpty.getText().toString().trim(), "暂无数据")) {
					mTvEmpty.setVisibility(View.GONE);
				}
			} else {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);
				mTvEmpty.setText("请先登录");
				mTvEmpty.setVisibility(View.VISIBLE);
			}
		}
		this.isList = isList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 书架--网格
	class BookShelfGridAdapter extends SCSDBaseAdapter<SimpleBookBean> {

		public BookShelfGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend, null);
			}
			TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
			TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
			ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);

			// Rows come from mBeans, not from the adapter's own data, so position is valid only up
			// to mBeans.size(), which getCount returns.
			DownloadChapter bean = mBeans.get(position);
			tvName.setText(bean.getName());
			tvPrice.setText(bean.getSize());
			ImageLoader.getInstance().displayImage(bean.getImg(), ivImage, mImageOptions);
			// The chapter is stored under a keyed tag, and the key must be a resource ID. The
			// click handlers read it back from the view, so they get the chapter bound when the
			// click happens, even after the view is recycled for another row.
			convertView.setTag(R.drawable.ic_launcher, bean);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Online, the book detail screen gets the book id and the chapter id under
					// "_flag". Offline, the player gets the position and a book built from every
					// chapter in mBeans, so the position indexes that book's chapter list.
					if (CommUtil.isNetworkAvailable(getActivity())) {
						DownloadChapter b = (DownloadChapter) v.getTag(R.drawable.ic_launcher);
						Bundle bundle = new Bundle();
						bundle.putString(Constant.TAG, b.getBookId());
						bundle.putString("_flag", b.getChapterId());
						turnToActivity(ActBookDetail.class, bundle);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt(Constant.TAG, position);
						bundle.putSerializable(Constant.OBJECT, buildPlayBookBean());
						turnToActivity(ActPlay.class, bundle);
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DownloadChapter b = (DownloadChapter) v.getTag(R.drawable.ic_launcher);
					showDeleteDialog(b);
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			return mBeans.size();
		}
	}

	// 书架列表
	class BookShelfListAdapter extends SCSDBaseAdapter<SimpleBookBean> {

		public BookShelfListAdapter(Context mContext) {
			super(mContext);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_download_task, null);
			}
			TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
			TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
			TextView tvSize = ViewHolder.get(convertView, R.id.tv_size);
			ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
			RelativeLayout rlDownload = ViewHolder.get(convertView, R.id.rl_download);
			rlDownload.setVisibility(View.GONE);
			// Only the last row of a list with more than three items gets 90dp of bottom padding.
			// With five items, position 4 is padded and positions 0 to 3 are set to zero; the
			// reset is needed because recycled views keep the padding they had before.
			if (position == mListAdapter.getCount() - 1 && mListAdapter.getCount() > 3) {
				convertView.setPadding(0, 0, 0, CommUtil.dip2px(getActivity(), 90));
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}

			DownloadChapter bean = mBeans.get(position);
			tvTitle.setText(bean.getBookName() + "的" + bean.getName());
			tvActor.setText("演播:" + bean.getBookActor());
			tvSize.setText("大小:" + bean.getSize());
			ImageLoader.getInstance().displayImage(bean.getImg(), ivImage, mImageOptions);
			convertView.setTag(R.drawable.ic_launcher, bean);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommUtil.isNetworkAvailable(getActivity())) {
						DownloadChapter b = (DownloadChapter) v.getTag(R.drawable.ic_launcher);
						Bundle bundle = new Bundle();
						bundle.putString(Constant.TAG, b.getBookId());
						bundle.putString("_flag", b.getChapterId());
						turnToActivity(ActBookDetail.class, bundle);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt(Constant.TAG, position);
						bundle.putSerializable(Constant.OBJECT, buildPlayBookBean());
						turnToActivity(ActPlay.class, bundle);
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DownloadChapter b = (DownloadChapter) v.getTag(R.drawable.ic_launcher);
					showDeleteDialog(b);
					return true;
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			return mBeans.size();
		}
	}

	private BookBean buildPlayBookBean() {
		BookBean bean = new BookBean();
		// The book is marked as bought and given a fixed ID. Its chapters are copied in mBeans
		// order, so the clicked position points at the matching ChapterBean.
		bean.setIsBuyed("1");
		bean.setID("0000");
		List<ChapterBean> chapterBeans = new ArrayList<ChapterBean>();
		for (DownloadChapter c : mBeans) {
			ChapterBean b = new ChapterBean();
			b.setID(c.getChapterId());
			b.setChapterName(c.getName());
			b.setDownloaded(true);
			// The chapter URL is stored as the video name, and each chapter is flagged as
			// downloaded.
			b.setVideoName(c.getUrl());
			chapterBeans.add(b);
		}
		bean.setChapters(chapterBeans);
		return bean;
	}

	private void showDeleteDialog(final DownloadChapter bean) {
		// Deletion runs only from the positive button; the negative button just closes the dialog.
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确认删除？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete(bean);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	private void doDelete(DownloadChapter bean) {
		try {
			showWaitingDialog();
			// The audio file is removed first, then the database row, then the in-memory entry. If
			// the DAO delete throws, the file is already gone while the row and the list entry
			// remain, and a failure toast is shown.
			File file = new File(bean.getPath());
			file.delete();
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			dao.delete(bean);
			// The bean came from the row tag, so it is the same object that mBeans holds.
			mBeans.remove(bean);
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			dismissWaitingDialog();
			ToastUtil.showMessage("删除成功");
		} catch (SQLException e) {
			dismissWaitingDialog();
			ToastUtil.showMessage("操作失败");
		}
	}
}
