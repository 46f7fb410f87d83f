/*
 * Lists the chapters whose download percent is between 0 and 99 in the ORMLite download table. The
 * user can pause or start each one, or all of them, and each change is sent to DownloadService as
 * an intent. Progress arrives as "com.download.info" broadcasts, and the receiver passes each one
 * to a main-thread Handler that updates the matching visible row, or removes the row at 100%. On
 * resume the activity binds MusicService so the nav bar's right image shows the current book's
 * cover, rotating while playback runs. The receiver lives from onCreate to onDestroy, and
 * unbinding happens only once the service has connected.
 */
package com.android.jacoustic.act;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.service.DownloadService;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.util.ApplicationUtil;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 下载任务
 */
@SuppressLint("NewApi")
public class ActDownloadTask extends
		SCSDListActivity<DownloadChapter> implements View.OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.layout_top)
	private LinearLayout mLlTop;
	
	@ViewInject(id = R.id.layout_bottom)
	private LinearLayout mLlBottom;
	
	private TextView mTvClear;
	
	private TextView mTvResume;
	
	/**
	 * Shared helper that supplies the download DAO to both loadData and clearAll.
	 */
	private DbHelper mDbHelper = DbHelper.getInstance(this);
	
	/**
	 * Built once, on the first refreshState call, and reused for every later cover load.
	 */
	private DisplayImageOptions mPlayIconOptions;
	
	//动效
	private ObjectAnimator mAnimator;
	
	/**
	 * The book MusicService currently holds, re-read on each refreshState.
	 */
	private BookBean mBean;
	
	//服务绑定
	private MusicService mMusicService;

	@Override
	protected void initViews() {
		super.initViews();

		mBar.setLeftImage(R.drawable.icon_back);
		mBar.setRightImage(R.drawable.icon_enter_play);
		mBar.setRightClick(this);
		mBar.setLeftClick(this);
		mBar.setTitle("下载任务");

		initList();
		
		//底部
		View v = LayoutInflater.from(this).inflate(R.layout.bottom_download_task, null);
		mTvClear = (TextView)v.findViewById(R.id.tv_clear);
		mTvResume = (TextView)v.findViewById(R.id.tv_resumeAll);
		mTvClear.setOnClickListener(this);
		mTvResume.setOnClickListener(this);
		mLlBottom.addView(v);
		mLlBottom.setVisibility(View.VISIBLE);

		// The list is filled once from the database by loadData, so pull-to-refresh and load-more
		// are both switched off.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setDivider(null);
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		
		loadData();
	}
	
	//查询未下载完成的章节
	private void loadData(){
		try {
			showWaitingDialog();
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			QueryBuilder<DownloadChapter, Integer> qb = dao.queryBuilder();
			// SQL BETWEEN is inclusive, so a chapter at 0% (not started) and one at 99% are both
			// listed, while chapters at 100% are left out.
			qb.where().between("percent", 0, 99);
			List<DownloadChapter> list = qb.query();
			mAdapter.putData(list);
			dismissWaitingDialog();
		} catch (SQLException e) {
		}
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when no recycled row is passed in; the lookups below work on
		// either kind.
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.item_download_task, null);
		}
		
		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvSize = ViewHolder.get(convertView, R.id.tv_size);
		TextView tvPercent = ViewHolder.get(convertView, R.id.tv_percent);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
		ImageView ivState = ViewHolder.get(convertView, R.id.iv_state);
		RelativeLayout relativeLayout = ViewHolder.get(convertView, R.id.rl_download);
		
		DownloadChapter bean = mAdapter.getItem(position);
		tvTitle.setText(bean.getBookName() + "的" + bean.getName());
		tvActor.setText("演播:" + bean.getBookActor());
		tvSize.setText("大小:" + bean.getSize());
		tvPercent.setText(bean.getPercent() + "%");
		
		// Downloading means the state icon is unselected and the percent is shown; paused or never
		// started means the icon is selected and the percent is hidden. The click handler flips
		// the same two views the same way.
		if(bean.isDownloading()){
			ivState.setSelected(false);
			tvPercent.setVisibility(View.VISIBLE);
		}else{
			ivState.setSelected(true);
			tvPercent.setVisibility(View.GONE);
		}
		
		if(!StringUtil.isEmpty(bean.getImg())){
			ImageLoader.getInstance().displayImage(bean.getImg(), ivImage, mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.img_loading_default);
		}
		
		// The bean and its two views are stored as tags on the clickable area, so the listener
		// acts on whichever chapter the recycled row shows now. The drawable ids serve only as
		// unique tag keys, which setTag(int, Object) requires to be resource ids.
		relativeLayout.setTag(bean);
		relativeLayout.setTag(R.drawable.ic_launcher, ivState);
		relativeLayout.setTag(R.drawable.ic_logo, tvPercent);
		relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//如果是只能在wifi模式 而且现在不是wifi  就不能下载
				if(ShareCookie.isOnlyWifi() && !ApplicationUtil.isWiFiActive(ActDownloadTask.this)){
					ToastUtil.showMessage("当前设置为仅wifi下载");
				}else{
					ImageView state = (ImageView)v.getTag(R.drawable.ic_launcher);
					TextView percent = (TextView)v.getTag(R.drawable.ic_logo);
					DownloadChapter dc = (DownloadChapter)v.getTag();
					//表明被点击时正在下载
					if(dc.isDownloading()){
						// The flag is flipped on the shared DownloadChapter object, so a later
						// getItemView redraw shows the new state.
						dc.setDownloading(false);
						//执行删除
						Intent intent = new Intent(ActDownloadTask.this, DownloadService.class);
						// Stop requests send only the chapter URL under "_flag", while start
						// requests send the whole chapter under Constant.OBJECT.
						intent.putExtra(Constant.TAG, DownloadService.DOWNLOAD_STOP);
						intent.putExtra("_flag", dc.getUrl());//仍然是url
						startService(intent);
						
						state.setSelected(true);
						percent.setVisibility(View.GONE);
					}else{//被点击时下载被停止 或下载从未开始
						dc.setDownloading(true);
						//执行添加
						Intent intent = new Intent(ActDownloadTask.this, DownloadService.class);
						intent.putExtra(Constant.TAG, DownloadService.DOWNLOAD_START);
						// Putting the chapter into the intent needs DownloadChapter to be
						// Serializable or Parcelable.
						intent.putExtra(Constant.OBJECT, dc);
						startService(intent);
						
						state.setSelected(false);
						percent.setVisibility(View.VISIBLE);
					}
				}
			}
			
		});
		// The whole row keeps the bean and its chapter id as tags. mHandler reads the id tag to
		// find the row a broadcast is about, and the bean tag to remove that row at 100%.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setTag(R.drawable.ic_logo, bean.getChapterId());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The nav bar's left and right areas are matched by view id, and the two footer buttons by
		// reference.
		if (v.getId() == R.id.layout_left) {
			finish();
		}else if(v == mTvClear){
			clearAll();
		}else if(v == mTvResume){
			resumeAll();
		}else if(v.getId() == R.id.layout_right){
			//进入播放
			turnToActivity(ActPlay.class, false);
		}
	}
	
	//清除所有下载
	private void clearAll(){
		// Each download is asked to stop first; then the database rows are deleted, then the
		// files, and last the list is emptied.
		showWaitingDialog();
		//关闭所有下载
		Iterator<DownloadChapter> iterator = mListData.iterator();
		while(iterator.hasNext()){
			DownloadChapter dc = iterator.next();
			dc.setDownloading(false);
			//执行删除操作
			Intent intent = new Intent(ActDownloadTask.this, DownloadService.class);
			intent.putExtra(Constant.TAG, DownloadService.DOWNLOAD_STOP);
			intent.putExtra("_flag", dc.getUrl());//仍然是url
			startService(intent);
		}
		//从数据库删除
		try {
			Dao<DownloadChapter, Integer> dao = mDbHelper.getDownloadDao();
			// Deletes the rows matching the ids of every listed chapter. On a SQLException the
			// rows stay, but the files below are still deleted and the list is still cleared.
			dao.delete(mListData);
		} catch (SQLException e) {
		}
		//删除存文件
		iterator = mListData.iterator();
		while(iterator.hasNext()){
			DownloadChapter dc = iterator.next();
			File file = new File(dc.getPath());
			if(file.exists()){
				file.delete();
			}
		}
		// Emptying mListData and notifying the adapter leaves the screen list blank.
		mListData.clear();
		mAdapter.notifyDataSetChanged();
		dismissWaitingDialog();
	}
	
	//恢复所有下载
	private void resumeAll(){
		// Sends a start request for every listed chapter, including ones already downloading.
		// notifyDataSetChanged then redraws every row in the downloading state.
		Iterator<DownloadChapter> iterator = mListData.iterator();
		while(iterator.hasNext()){
			DownloadChapter dc = iterator.next();
			dc.setDownloading(true);
			//执行添加
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra(Constant.TAG, DownloadService.DOWNLOAD_START);
			intent.putExtra(Constant.OBJECT, dc);
			startService(intent);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	//接收下载进度广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Here "_flag" is read as a chapter id and compared with the row tag set from
			// getChapterId. A missing percent defaults to 0.
			if(TextUtils.equals(intent.getAction(), "com.download.info")){
				String chapterId = intent.getStringExtra("_flag");
				int percent = intent.getIntExtra("d_percent", 0);
				//交给Handler更新界面
				Message message = new Message();
				// what 1 is the only code handleMessage acts on. The percent goes in arg1 and the
				// chapter id in obj.
				message.what = 1;
				message.arg1 = percent;
				message.obj = chapterId;
				// The handler was built during activity construction, so the view updates run on
				// the main thread.
				mHandler.sendMessage(message);
			}
		}
		
	};
	
	//更新列表中的下载进度
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			
			if(msg.what == 1){
				String cid = (String)msg.obj;
				int percent = msg.arg1;
				
				// Only rows attached to the list view are scanned. Progress for a chapter scrolled
				// off screen is dropped, and its row later shows the bean's stored percent.
				int size = mListView.getChildCount();
				for(int i = 0; i < size; i++){
					View convertView = mListView.getChildAt(i);
					String chapterId = (String)convertView.getTag(R.drawable.ic_logo);
					
					//找到这个对应的控件 更新进度
					if(TextUtils.equals(chapterId, cid)){
						//如果是下载完成 从列表中删除
						if(percent == 100){
							// At 100 the row's bean is removed from mListData and the adapter
							// refreshed; below 100 only the percent text is rewritten, e.g. "42%".
							DownloadChapter c = (DownloadChapter)convertView.getTag(R.drawable.ic_launcher);
							mListData.remove(c);
							mAdapter.notifyDataSetChanged();
						}else{
							TextView tvPercent = ViewHolder.get(convertView, R.id.tv_percent);
							tvPercent.setText(percent + "%");
						}
						//跳出循环
						return;
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		//动态注册广播接收
		IntentFilter filter = new IntentFilter("com.download.info");
		// Registered here and unregistered in onDestroy, so progress keeps arriving while the
		// activity is paused.
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		//注销广播
		unregisterReceiver(mBroadcastReceiver);
		// mMusicService is set only in onServiceConnected, so unbinding is attempted only after a
		// connection.
		if(mMusicService != null){
			unbindService(mConnection);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The first resume binds the service, and refreshState then runs from onServiceConnected.
		// Later resumes refresh directly.
		if(mMusicService == null){
			//开启绑定service
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}else{
			refreshState();
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//service指向MusicService的myBinder
			mMusicService = ((MusicService.MyBinder) service)
					.getService();
			
			refreshState();
		}
	};
	
	//刷新导航栏右侧的播放状态
	private void refreshState(){
		
		if (mPlayIconOptions == null) {
			mPlayIconOptions = new DisplayImageOptions.Builder()
					// 设置图片在下载期间显示的图片
					.showImageOnLoading(R.drawable.icon_enter_play)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(R.drawable.icon_enter_play)
					// 设置图片加载/解码过程中错误时候显示的图片
					.showImageOnFail(R.drawable.icon_enter_play)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					// 考虑图片的EXIF信息
					.considerExifParams(true)
					// 设置图片以如何的编码方式显示
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					// 设置图片的解码类型
					.bitmapConfig(Bitmap.Config.RGB_565)
					// 设置成圆形图片
					.displayer(new CircleBitmapDisplayer())
					// 构建完成
					.build();
		}
		
		// With no current book, the nav bar's cover and animation are left as they were.
		mBean = mMusicService.getBookBean();
		if(mBean != null){
			if(!StringUtil.isEmpty(mBean.getCover())){
				ImageLoader.getInstance().displayImage(mBean.getCover(), mBar.getRightImage(), mPlayIconOptions);
			}
			
			// Both calls pass isNew false, so a playing icon keeps spinning from its current
			// angle.
			if(mMusicService.getIsPlaying()){
				setPlayAnim(true, false);
			} else{
				setPlayAnim(false, false);
			}
		}
	}
	
	/**
	 * 播放的动画
	 */
	private void setPlayAnim(boolean isPlay, boolean isNew) {
		
		// The animator is created once on the right image: one turn per 50,000 ms, linear, and
		// repeated Integer.MAX_VALUE times.
		if (mAnimator == null) {
			mAnimator = ObjectAnimator.ofFloat(mBar.getRightImage(), "rotation",
					new float[] { mBar.getRightImage().getRotation(), 360 }).setDuration(50000);
			mAnimator.setInterpolator(new LinearInterpolator());
			mAnimator.setRepeatMode(ObjectAnimator.RESTART);
			mAnimator.setRepeatCount(Integer.MAX_VALUE);
		}
		
		if (isPlay) {
			// If the image sits at 90°, the values become 90 to 450. With isNew true the start
			// drops to 0 while the end stays at current+360 (0 to 450); every caller here passes
			// false.
			float rotation = mBar.getRightImage().getRotation();
			if (isNew) {
				rotation = 0;
			}
			if (mAnimator.isRunning()) {
				mAnimator.cancel();
			}
			mAnimator.setFloatValues(rotation, mBar.getRightImage().getRotation() + 360);
			mAnimator.start();
		} else {
			// cancel stops the rotation at its current angle, which the next start resumes from.
			mAnimator.cancel();
		}
	}
}
