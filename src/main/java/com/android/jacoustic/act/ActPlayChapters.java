/*
 * Lists the chapters of a BookBean passed in the intent under Constant.OBJECT, lets the user flip
 * the list between ascending and descending order, and starts playback of a tapped chapter through
 * MusicService. mPosition always holds the chapter's index in book order, whatever the display
 * order; getItemView and the row click handler convert between displayed row and book index. The
 * highlight follows the service: when it binds, and on each "com.music.info" broadcast carrying
 * "_title", mPosition is reread from getCurrPostion. A true "_flag" extra marks a trial mode in
 * which choosing a chapter is refused.
 */
package com.android.jacoustic.act;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.ChapterBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ActPlayChapters extends SCSDListActivity<ChapterBean> implements View.OnClickListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	/**
	 * True while rows appear in book order; the right navigation button flips it.
	 */
	private boolean isUp = true;
	private MusicService mMusicService;
	/**
	 * Book-order index of the highlighted chapter; 0 until the service connects.
	 */
	private int mPosition;
	private BookBean mBean;
	private boolean mIsTest;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		// 注册监听广播
		filter.addAction("com.music.info");
		// The receiver registered here is unregistered in onDestroy.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void initViews() {
		super.initViews();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Constant.OBJECT)) {
			mBean = (BookBean) bundle.getSerializable(Constant.OBJECT);
			mIsTest  = bundle.getBoolean("_flag");
		}
		// Without a book the screen closes, and the return skips binding, so onDestroy has no
		// connection to release.
		if (mBean == null) {
			finish();
			return;
		}
		mBar.setLeftImage(R.drawable.icon_back);
		mBar.setLeftClick(this);
		mBar.setTitle(mBean.getBookName());
		mBar.setRightText("升序");
		mBar.setRightClick(this);
		initList();
		mListView.setDivider(null);
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		// The adapter starts in book order, matching isUp being true.
		mAdapter.putData(mBean.getChapters());

		Intent intent = new Intent(this, MusicService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(R.layout.item_play_chapter, null);
		}
		TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_name);
		TextView tvTime = (TextView) ViewHolder.get(convertView, R.id.tv_time);
		ChapterBean bean = mAdapter.getItem(position);
		// In descending order labels keep their chapter numbers: with 10 chapters, row 0 reads
		// "第10集".
		String str = "第" + (position + 1) + "集   ";
		if (!isUp) {
			str = "第" + (mAdapter.getCount() - position) + "集   ";
		}
		tvName.setText(str + bean.getChapterName());
		tvTime.setText(bean.getVideoTime());
		if (isUp) {
			if (mPosition == position) {
				tvName.setSelected(true);
			} else {
				tvName.setSelected(false);
			}
		} else {
			// In descending order row p shows book index size-1-p, so with 10 chapters mPosition 2
			// highlights row 7.
			if (mPosition == mBean.getChapters().size() - position - 1) {
				tvName.setSelected(true);
			} else {
				tvName.setSelected(false);
			}
		}

		// The row position is stored under a drawable ID that serves only as a unique tag key.
		convertView.setTag(R.drawable.ic_launcher, position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mIsTest) {// 是试听状态
					ToastUtil.showMessage("试听状态下不能选择章节");
					return;
				}
				int p = (Integer) arg0.getTag(R.drawable.ic_launcher);
				if (isUp) {
					mPosition = p;
				} else {
					// Converts the tapped row back to a book index, for example row 7 of 10 gives
					// 2.
					mPosition = mBean.getChapters().size() - p - 1;
				}
				// The highlight moves at once, before the service reports the new chapter.
				mAdapter.notifyDataSetChanged();

				// "Integral" carries the index in book order.
				Intent intent = new Intent(ActPlayChapters.this, MusicService.class);
				intent.putExtra(Constant.TAG, MusicService.MUSIC_START);
				intent.putExtra(Constant.OBJECT, mBean);
				intent.putExtra("Integral", mPosition);
				ActPlayChapters.this.startService(intent);
			}
		});
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {
			// The list is rebuilt from mBean's chapters, reversed when leaving ascending order;
			// the button text then names the order now shown.
			List<ChapterBean> list = new ArrayList<ChapterBean>();
			if (isUp) {
				for (int i = mBean.getChapters().size() - 1; i >= 0; i--) {
					list.add(mBean.getChapters().get(i));
				}
				mBar.setRightText("降序");

			} else {
				list.addAll(mBean.getChapters());
				mBar.setRightText("升序");
			}
			// isUp flips only after the list is built, so getItemView's mapping matches the new
			// data.
			isUp = !isUp;
			mPageIndex = 1;
			mAdapter.putData(list);

		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicService = ((MusicService.MyBinder) service).getService();
			mPosition = mMusicService.getCurrPostion();
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		if (mMusicService != null) {
			// Unbinding happens only after onServiceConnected has stored the service.
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	// 播放广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.music.info")) {// 音乐播放
				// Only broadcasts carrying "_title" move the highlight, and only once the service
				// is bound.
				if (intent.hasExtra("_title") && mMusicService != null) {
					mPosition = mMusicService.getCurrPostion();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
}
