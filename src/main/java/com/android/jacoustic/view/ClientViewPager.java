/*
 * A banner carousel: the layout inflates a ViewPager and a RadioGroup of indicator dots, shows one
 * image per banner item, and moves to the next page every five seconds. putData copies the beans,
 * installs the adapter, rebuilds one dot per bean and starts the ticker thread if none exists yet.
 * The ticker only sends an empty message, and the Handler, built on the thread that constructs
 * this view, advances the pager there, wrapping from the last page to the first. A finger on the
 * pager sets mCanChange false, so ticks are dropped until it lifts. stopThread and startThread
 * halt and restart the ticker.
 */
package com.android.jacoustic.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActActivityDetail;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActNewsDetail;
import com.android.jacoustic.act.ActServiceWebView;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.bean.BannerEntity;
import com.android.jacoustic.cookie.Constant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientViewPager extends RelativeLayout implements
		ViewPager.OnPageChangeListener {
	/**
	 * Filled by BaseActivity.initInjectedView in initViews and null before then.
	 */
	@ViewInject(id = R.id.vp_pics)
	private ViewPager mPager;
	@ViewInject(id = R.id.rg_radius)
	private RadioGroup mRadiusGroup;

	private Context mContext;

	private final String CACHE_DIR = "imgcache";
	private List<BannerEntity.BannerBean> mDatas = new ArrayList<BannerEntity.BannerBean>();
	private ClientPagerAdapter mAdapter = new ClientPagerAdapter();
	private DisplayImageOptions mImageOptions;
	private Thread mAutoThread;
	private volatile boolean stopRequested;
	/**
	 * True while no finger is on the pager; the ticker reads it before each tick.
	 */
	private boolean mCanChange = true;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Example with 3 banners: item 2 wraps to 0, while item 0 goes to 1; with one banner
			// the pager stays on 0.
			int cur = mPager.getCurrentItem();
			if (cur == (mAdapter.getCount() - 1)) {
				cur = 0;
			} else {
				cur++;
			}
			mPager.setCurrentItem(cur);
		}
	};

	public ClientViewPager(Context context) {
		super(context);
		initViews(context);
	}

	public ClientViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ClientViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		this.mContext = context;
		// The same placeholder covers loading, an empty URI and a failed load; RGB_565 and
		// in-sample scaling lower bitmap memory, and results are also cached on disk.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading_default)
				.showImageForEmptyUri(R.drawable.img_loading_default)
				.showImageOnFail(R.drawable.img_loading_default)
				.displayer(new FadeInBitmapDisplayer(150)).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		// The layout must be inflated before injection, which looks up the ids in it; while this
		// view is not yet attached, getRootView() is this layout itself.
		inflate(context, R.layout.client_viewpager, this);
		BaseActivity.initInjectedView(this, getRootView());
		mPager.setOnPageChangeListener(this);
		mPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pause auto-scrolling while the user is touching the pager
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mCanChange = true;
					break;
				case MotionEvent.ACTION_DOWN:
					mCanChange = false;
					break;
				}
				// Returning false leaves the event to the pager, so swiping still works.
				return false;
			}
		});
	}

	public void putData(List<BannerEntity.BannerBean> beans) {

		// A null or empty list is ignored and the previous pages, dots and thread stay as they
		// were.
		if (beans != null && beans.size() > 0) {
			mDatas.clear();
			mDatas.addAll(beans);
			// Setting the adapter again makes the pager rebuild its pages from the new mDatas.
			mPager.setAdapter(mAdapter);
			initRadius(beans);

			// Only the first non-empty putData starts a ticker; later calls just replace the data.
			if (mAutoThread == null) {
				stopRequested = false;
				mAutoThread = new Thread() {
					@Override
					public void run() {
						// stopRequested is volatile, so a write from stopThread is seen by this
						// loop, even one made before the thread began to run.
						while (!stopRequested) {
							try {
								// A tick that falls during a touch is dropped, not postponed; an
								// interrupt from stopThread ends the sleep early, is swallowed,
								// and the loop rechecks stopRequested.
								Thread.sleep(5000);
								if (mCanChange) {
									mHandler.sendEmptyMessage(0);
								}
							} catch (InterruptedException e) {

							}
						}

					}
				};
				mAutoThread.start();
			}
		}
	}

	/**
	 * Replaces mAutoThread without touching any earlier thread, so call it after stopThread; the
	 * loop matches the one putData starts.
	 */
	public void startThread() {
		stopRequested = false;
		mAutoThread = new Thread() {
			@Override
			public void run() {
				while (!stopRequested) {
					try {
						Thread.sleep(5000);
						if (mCanChange) {
							mHandler.sendEmptyMessage(0);
						}
					} catch (InterruptedException e) {

					}
				}

			}
		};
		mAutoThread.start();
	}

	public void stopThread() {
		// The flag is set before the interrupt so the woken thread sees it and exits; mAutoThread
		// stays non-null, so putData will not start another ticker.
		stopRequested = true;
		if (mAutoThread != null) {
			mAutoThread.interrupt();
		}
	}

	/**
	 * One page per bean; each page is a new ImageView and is its own key object.
	 */
	class ClientPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = new ImageView(mContext);
			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(R.drawable.ic_launcher);
			// Because getCount equals the list size, position is already below it and the modulo
			// returns it unchanged, e.g. position 2 of 3 gives 2.
			ImageLoader.getInstance().displayImage(mDatas.get(position % mDatas.size()).getImg(),
					imageView, mImageOptions);
			container.addView(imageView);
			// The bean is stored as a keyed tag so the click handler reads the item this page was
			// built for.
			imageView.setTag(R.drawable.ic_launcher, mDatas.get(position % mDatas.size()));
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BannerEntity.BannerBean b = (BannerEntity.BannerBean) v.getTag(R.drawable.ic_launcher);
					if (b != null) {
						// Type "1" opens the special book list with id, title and image; types "2"
						// to "5" pass the url under Constant.TAG to book detail, news detail, web
						// view and activity detail; any other or null type does nothing.
						if (TextUtils.equals(b.getType(), "1")) {
							Bundle bundle = new Bundle();
							bundle.putString(Constant.ID, b.getUrl());
							bundle.putString("_title", b.getTitle());
							bundle.putString("image_url", b.getImg());
							Intent intent = new Intent(mContext, ActSpecialBookList.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else if (TextUtils.equals(b.getType(), "2")) {
							Bundle bundle = new Bundle();
							bundle.putString(Constant.TAG, b.getUrl());
							Intent intent = new Intent(mContext, ActBookDetail.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else if (TextUtils.equals(b.getType(), "3")) {
							Bundle bundle = new Bundle();
							bundle.putString(Constant.TAG, b.getUrl());
							Intent intent = new Intent(mContext, ActNewsDetail.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else if (TextUtils.equals(b.getType(), "4")) {
							Bundle bundle = new Bundle();
							bundle.putString(Constant.TAG, b.getUrl());
							Intent intent = new Intent(mContext, ActServiceWebView.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else if (TextUtils.equals(b.getType(), "5")) {
							Bundle bundle = new Bundle();
							bundle.putString(Constant.TAG, b.getUrl());
							Intent intent = new Intent(mContext, ActActivityDetail.class);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					}
				}
			});
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the ImageView returned by instantiateItem, matched by identity in
			// isViewFromObject.
			container.removeView((View) object);
		}

	}

	private void initRadius(List<BannerEntity.BannerBean> beans) {
		// Dots are rebuilt on each putData, one per bean, so their count matches the page count.
		mRadiusGroup.removeAllViews();
		for (BannerEntity.BannerBean b : beans) {
			RadioButton rb = (RadioButton) inflate(getContext(),
					R.layout.main_radio, null);
			mRadiusGroup.addView(rb);
		}
		refreshRadius(0);
	}

	private void refreshRadius(int cur) {
		((RadioButton) mRadiusGroup.getChildAt(cur % mDatas.size()))
				.setChecked(true);
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// setCurrentItem from the Handler also lands here, so the dot follows both swipes and
		// automatic moves.
		refreshRadius(position);
	}
}
