/*
 * Shows the signed-in user's play history as a paged pull-to-refresh list, and lets the user
 * delete one record or all loaded records through the same delete service. Pull callbacks adjust
 * mPageIndex and then call loadData. A successful load appends the page to the adapter, and a
 * failed one rolls the page back. Tapping a row opens the book detail, and a long press asks
 * before deleting it. The activity also binds to MusicService on resume and shows the current
 * book's cover as the navigation bar's right button, spinning it while the service reports
 * playback.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;

@SuppressLint("NewApi")
public class ActPlayRecord extends SCSDListActivity<SimpleBookBean> implements
		View.OnClickListener, PullListView.PullListViewListener {
	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.layout_bottom)
	private LinearLayout mLlBottom;

	/**
	 * Footer button inflated in initViews; onClick compares clicks against this reference rather
	 * than an id.
	 */
	private TextView mTvClear;

	/**
	 * Null until onServiceConnected; onResume and onDestroy use null to tell whether the binding
	 * has delivered the service yet.
	 */
	private MusicService mMusicService;

	/**
	 * Created on the first setPlayAnim call and reused afterwards, so stopping and restarting keep
	 * rotating the same view.
	 */
	private ObjectAnimator mAnimator;

	/**
	 * Book the service reported at the last refreshState; null when the service has none.
	 */
	private BookBean mBean;

	/**
	 * Built lazily in refreshState: a circular cover, with the play icon shown while loading, for
	 * an empty URL and on failure.
	 */
	private DisplayImageOptions mPlayIconOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftImage(R.drawable.icon_back);
		mBar.setRightImage(R.drawable.icon_enter_play);
		mBar.setLeftClick(this);
		mBar.setRightClick(this);
		mBar.setTitle("播放记录");

		initList();

		View dv = LayoutInflater.from(this).inflate(
				R.layout.bottom_play_record, null);
		mTvClear = (TextView) dv.findViewById(R.id.tv_clear);
		mTvClear.setOnClickListener(this);
		mLlBottom.addView(dv);
		mLlBottom.setVisibility(View.VISIBLE);

		this.mListView.setPullListener(this);
		this.mListView.setDivider(null);
		this.mListView.startOnRefresh();
	}

	/**
	 * Requests page mPageIndex of HttpUrl.PAGE_SIZE records for the user. On success it ends the
	 * refresh indicator and appends a non-empty page; a null or empty page adds nothing. On
	 * failure it also ends the indicator and steps mPageIndex back when it is above 1. A failed
	 * load-more of page 3 therefore leaves the index at 2, and the next pull asks for page 3
	 * again. The server message is shown, or a generic one when it is empty.
	 */
	private void loadData() {
		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams hp = new HttpParams();
		hp.put("UserId", ShareCookie.getUserId());
		hp.put("PageSize", HttpUrl.PAGE_SIZE);
		hp.put("PageIndex", mPageIndex);
		hca.get(HttpUrl.getUrl("services/getPlayRecords.aspx"), hp,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object object) {
						mListView.onRefreshFinish();
						SimpleBookEntity entity = (SimpleBookEntity) object;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mAdapter.putData(entity.getData());
						}
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception e, String msg) {
						mListView.onRefreshFinish();
						if (mPageIndex > 1) mPageIndex--;
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, SimpleBookEntity.class);
	}

	@Override
	protected View getItemView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(this).inflate(
					R.layout.item_play_record, null);
		}

		TextView mTitle = (TextView) ViewHolder.get(view, R.id.tv_title);
		TextView mAuthor = (TextView) ViewHolder.get(view, R.id.tv_author);
		TextView mActor = (TextView) ViewHolder.get(view, R.id.tv_actor);
		TextView mTime = (TextView) ViewHolder.get(view,
				R.id.tv_createTime);
		TextView mChapter = (TextView) ViewHolder.get(view,
				R.id.tv_reachChapter);
		ImageView mImage = (ImageView) ViewHolder.get(view, R.id.iv_image);

		SimpleBookBean bean = mAdapter.getItem(position);
		mTitle.setText(bean.getBookName());
		mAuthor.setText("作者:" + bean.getBookAuthor());
		mActor.setText("演播:" + bean.getReader());

		// Times arriving as yyyy-MM-dd HH:mm:ss are shortened to month-day; a string that fails to
		// parse is shown unchanged.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
		String date = bean.getLastPlayTime();
		try {
			date = sdf2.format(sdf1.parse(date));
		} catch (ParseException e) {
			date = bean.getLastPlayTime();
		}

		mTime.setText(date);
		mChapter.setText("听至" + bean.getChapterName());
		if (!StringUtil.isEmpty(bean.getCover())) {
			ImageLoader.getInstance().displayImage(bean.getCover(), mImage,
					mImageOptions);
		} else {
			mImage.setImageResource(R.drawable.img_loading_default);
		}

		// The bean is re-attached on every bind, so listeners that read it from the tag act on the
		// row's current item even when the view is recycled. The keyed setTag needs a resource id,
		// which the drawable id supplies.
		view.setTag(R.drawable.ic_launcher, bean);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);
				Bundle b1 = new Bundle();
				b1.putString(Constant.TAG, b.getID());
				b1.putString("_flag", b.getChapterID());
				turnToActivity(ActBookDetail.class, b1, false);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SimpleBookBean b = (SimpleBookBean) v
						.getTag(R.drawable.ic_launcher);
				showDeleteDialog(b);
				// consume the long press so the row's click does not fire too
				return true;
			}
		});
		return view;
	}

	/**
	 * The left navigation area closes the screen, the footer button clears the history, and the
	 * right area opens the player.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v == mTvClear) {
			clear();
		} else if (v.getId() == R.id.layout_right) {
			turnToActivity(ActPlay.class, false);
		}
	}

	/**
	 * 清除播放记录
	 */
	private void clear() {
		// Joins the id of every loaded record with a trailing comma, so records a and b send
		// "a,b,". Only pages loaded so far are included. On success the local list is emptied
		// without refetching.
		StringBuilder sb = new StringBuilder();
		for (SimpleBookBean b : mListData) {
			sb.append(b.getID()).append(",");
		}
		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams hp = new HttpParams();
		hp.put("UserId", ShareCookie.getUserId());
		hp.put("BookId", sb.toString());
		hca.get(HttpUrl.getUrl("services/deletePlayRecord.aspx"), hp,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object object) {
						dismissWaitingDialog();
						mListData.clear();
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String msg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, BaseEntity.class);
	}

	@Override
	public void onPullRefresh() {
		// Restarting at page 1 and emptying the list before the request keeps the refreshed result
		// from being appended to stale rows.
		mPageIndex = 1;
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		loadData(); // 加载网络数据
	}

	@Override
	public void onPullLoadMore() {
		// Advanced before the request; the failure handler in loadData undoes this.
		mPageIndex++;
		loadData(); // 加载网络数据
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume binds with BIND_AUTO_CREATE, which creates the service if needed. Later
		// resumes reuse the bound instance and only refresh the icon.
		if (mMusicService == null) {
			Intent i1 = new Intent(this, MusicService.class);
			bindService(i1, mConnection, BIND_AUTO_CREATE);
		} else {
			refreshState();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds only once the connection has delivered the service.
		if (mMusicService != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The icon is refreshed here because the first onResume skipped refreshState while the
			// service was still null.
			mMusicService = ((MusicService.MyBinder) service).getService();
			refreshState();
		}
	};

	/**
	 * Requires mMusicService to be non-null; it is only called after the connection has set it.
	 * When the service has no book, neither the icon nor the animation changes.
	 */
	private void refreshState() {

		if (mPlayIconOptions == null) {
			mPlayIconOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_enter_play)
					.showImageForEmptyUri(R.drawable.icon_enter_play)
					.showImageOnFail(R.drawable.icon_enter_play)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.displayer(new CircleBitmapDisplayer())
					.build();
		}

		mBean = mMusicService.getBookBean();
		if (mBean != null) {
			if (!StringUtil.isEmpty(mBean.getCover())) {
				ImageLoader.getInstance().displayImage(mBean.getCover(),
						mBar.getRightImage(), mPlayIconOptions);
			}

			// Always passes isNew false, so a restarted spin continues from the icon's current
			// angle.
			if (mMusicService.getIsPlaying()) {
				setPlayAnim(true, false);
			} else {
				setPlayAnim(false, false);
			}
		}
	}

	/**
	 * @param isPlay
	 *            是否需要播放动画
	 * @param isNew
	 *            是否是重新播放
	 */
	private void setPlayAnim(boolean isPlay, boolean isNew) {
		// One full turn per 50 seconds at constant speed, restarting for up to Integer.MAX_VALUE
		// repeats.
		if (mAnimator == null) {
			mAnimator = ObjectAnimator.ofFloat(
					mBar.getRightImage(),
					"rotation",
					mBar.getRightImage().getRotation(),
					360)
					.setDuration(50 * 1000);
			mAnimator
					.setInterpolator(new LinearInterpolator());
			mAnimator.setRepeatMode(ValueAnimator.RESTART);
			mAnimator.setRepeatCount(Integer.MAX_VALUE);
		} 
		if (isPlay) {
			float current = mBar.getRightImage()
					.getRotation();
			if (isNew) {
				current = 0.0F;
			}
			if (mAnimator.isRunning()) {
				mAnimator.cancel();
			}
			// The end value is the current angle plus 360, so an icon stopped at 90 degrees
			// animates from 90 to 450 and keeps one turn per duration. Cancelling first lets the
			// new values take effect on a fresh start. With isNew the start becomes 0 while the
			// end stays at the current angle plus 360.
			mAnimator
					.setFloatValues(current,
							mBar.getRightImage().getRotation()
									+ 360);
			mAnimator.start();
		} else {
			// Cancelling leaves the icon at the angle it reached, and the next play call resumes
			// from there.
			mAnimator.cancel();
		}
	}
	
	/**
	 * Only the positive button deletes; the negative one just dismisses the dialog.
	 */
	private void showDeleteDialog(final SimpleBookBean bean){
		new AlertDialog.Builder(ActPlayRecord.this).setTitle("提示")
				.setMessage("确认删除？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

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
	
	/**
	 * Deletes the single record on the server; on success the same bean instance is removed from
	 * the local list, so no reload is needed. The waiting dialog is shown in onHttpStarted and
	 * dismissed in both outcomes.
	 */
	private void doDelete(final SimpleBookBean bean){
		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams hp = new HttpParams();
		hp.put("UserId", ShareCookie.getUserId());
		hp.put("BookId", bean.getID());
		hca.get(HttpUrl.getUrl("services/deletePlayRecord.aspx"), hp,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object object) {
						dismissWaitingDialog();
						ToastUtil.showMessage("删除成功");
						mListData.remove(bean);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String msg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, BaseEntity.class);
	}
}
