/*
 * Builds the book-city home screen, a fragment that fetches categories, banners, recommendations
 * and specials from web services and fills the matching grids, lists and images. All four loads
 * run when the view is first built and again on each pull-down refresh. Each response callback
 * writes only its own adapter or views, and only the recommendations response ends the refresh
 * spinner. The sign-in check runs on every resume and refresh and shows or hides the gold bar,
 * whose receive button calls sign. The banner's auto-scroll starts and stops with the fragment
 * lifecycle, and the host activity must be ActMain.
 */
package com.android.jacoustic.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActExchangeBookList;
import com.android.jacoustic.act.ActExchangeCode;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.act.ActRecommendList;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.act.ActSpecialList;
import com.android.jacoustic.adapter.BookCategoryAdapter;
import com.android.jacoustic.adapter.BookCityRecommendAdapter;
import com.android.jacoustic.adapter.RecomendAdapter;
import com.android.jacoustic.bean.BannerEntity;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.bean.DataEntity;
import com.android.jacoustic.bean.HomeRecommendEntity;
import com.android.jacoustic.bean.ReceiveQutingGoldEntity;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SpecialEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ClientViewPager;
import com.android.jacoustic.view.MeasuredListView;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;
import java.util.List;

public class FmBookCity extends BaseFragment implements View.OnClickListener{

	@ViewInject(click = true, id = R.id.btn_exchageCode)
	private Button mBtnExchangeCode;// 兑换码专区

	@ViewInject(click = true, id = R.id.ll_title)
	private LinearLayout llTitle;
	
	@ViewInject(click = true, id = R.id.tv_left_time)
	private TextView tvLeftTime;
	
	@ViewInject(click = true, id = R.id.tv_recommendSpecial)
	private TextView mTvRecommendSpecial;// 更多专题

	@ViewInject(id = R.id.vp_banner)
	private ClientViewPager mVpBanner;// 图片广告

	@ViewInject(id = R.id.gv_categorys)
	private MyGridView mGvCategorys;// 分类

    @ViewInject(id = R.id.horizontal_scroll)
    private HorizontalScrollView horizontalScrollView;
    
    @ViewInject(id = R.id.book_scrollview)
    private PullToRefreshScrollView bookScrollView;
    
	@ViewInject(id = R.id.ll_important)
	private LinearLayout mLlRecommend0;

	@ViewInject(id = R.id.ll_recommend1)
	private LinearLayout mLlRecommend1;

	@ViewInject(id = R.id.ll_recommend2)
	private LinearLayout mLlRecommend2;

	@ViewInject(click = true, id = R.id.ll_importantSmall)
	private LinearLayout mLlImportantSmall;

	@ViewInject(id = R.id.gv_recommendImportant)
	private MyGridView mGvRecommendImportant;

	@ViewInject(id = R.id.gv_recommendNew)
	private MyGridView mGvRecommendNew;

	@ViewInject(id = R.id.gv_recommendSale)
	private MyGridView mGvSale;

	@ViewInject(id = R.id.ll_nextSpeical)
	private LinearLayout mLlNextSpeical;

	@ViewInject(id = R.id.iv_imgSpecial1)
	private ImageView mIvSpecial1;

	@ViewInject(id = R.id.iv_imgSpecial2)
	private ImageView mIvSpecial2;

	@ViewInject(click = true, id = R.id.iv_imgImportant)
	private ImageView mIvImportant;

	@ViewInject(id = R.id.iv_imgSpecial0)
	private ImageView mIvSpecial0;

	@ViewInject(id = R.id.tv_recommendImportant)
	private TextView mTvRecommendImportant;

	@ViewInject(id = R.id.tv_bookName)
	private TextView mTvBookName;

	@ViewInject(id = R.id.tv_bookPrice)
	private TextView mTvBookPrice;

	@ViewInject(id = R.id.tv_bookPerform)
	private TextView mTvBookPerform;

	@ViewInject(id = R.id.tv_bookAuthor)
	private TextView mTvBookAuthor;

	@ViewInject(id = R.id.tv_bookDescription)
	private TextView mTvBookDescription;

	@ViewInject(id = R.id.lv_recommends)
	private MeasuredListView mLvRecommends;

	@ViewInject(click = true, id = R.id.ll_moreRecommend)
	private LinearLayout mLlMoreRecommend;

    @ViewInject(id = R.id.ll_gold)
	private LinearLayout mLlGold;

	@ViewInject(id = R.id.tv_goldTip)
	private TextView mTvGoldTip;
	
	@ViewInject(click = true, id = R.id.tv_receive)
	private TextView mTvReceive;

	@ViewInject(click = true, id = R.id.tv_ignore)
	private TextView mTvIgnore;

	private BookCategoryAdapter mBookCategoryAdapter;

	/**
	 * Shows up to four books of the first recommendation, the ones after the book in the large
	 * cover area.
	 */
	private RecomendAdapter mRecomendImportantAdapter; // 本周推荐的适配器

	private RecomendAdapter mRecomendNewAdapter; // 最新上架

	private RecomendAdapter mRecomendSaleAdapter; // 最热销量

	/**
	 * Lists every recommendation after the first one, which has its own section above.
	 */
	private BookCityRecommendAdapter mRecommendAdapter;

	/**
	 * Holds the last recommendations response; showRecommends removes its first element once that
	 * element is shown.
	 */
	private List<HomeRecommendEntity.HomeRecommendBean> mRecommendBeans;

	/**
	 * Holds the last specials response, at most three entries because loadSpecials asks for
	 * PageSize 3.
	 */
	private List<SpecialEntity.SpecialBean> mSpecialBeans;
	
	/**
	 * Set by checkReceiveQutingGold and sent as the amount by sendGift, so sendGift depends on
	 * that check having succeeded. It starts at 0.0.
	 */
	private double num;
	
	//分类图书列数
	private int numColumn = 4;

	private ResideMenu mResideMenu;
	
	/**
	 * Filled by getScreenDen; setCategory reads widthPixels from it.
	 */
	private DisplayMetrics dm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_book_city, container, false);
		initViews(view);
		// Must run before any category response is handled, because setCategory divides
		// dm.widthPixels. The category request was already sent from initViews.
		getScreenDen();
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Stops the parent pull-to-refresh scroll view from taking over a drag that starts
            	// on the category strip, so horizontal swipes scroll the categories. Returning
            	// false still lets the HorizontalScrollView handle the event itself.
            	horizontalScrollView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        
        // Only pull-from-start is enabled, so onPullUpToRefresh is never triggered and stays
        // empty.
        bookScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        bookScrollView.setVerticalScrollBarEnabled(false);
        bookScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Refresh repeats the four initial loads plus the sign-in check. The spinner is
				// stopped only in loadRecommends' callbacks, whether or not the other requests
				// have finished.
				loadBookCategorys();
				loadBanners();
				loadRecommends();
				loadSpecials();
				checkIsSign();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
			}
		});
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		// Assumes the host activity is ActMain; any other host fails with a ClassCastException
		// here.
		mResideMenu = ((ActMain) getActivity()).getResideMenu();
		// Swipes that begin on the banner or the category strip should scroll those views, not
		// open the side menu, so both are registered as ignored views.
		mResideMenu.addIgnoredView(mVpBanner);
        mResideMenu.addIgnoredView(horizontalScrollView);
		mBookCategoryAdapter = new BookCategoryAdapter(getActivity());
		// Two rows of numColumn cells show; the last of them opens all categories.
		mBookCategoryAdapter.mMaxCount = numColumn * 2;
		mGvCategorys.setAdapter(mBookCategoryAdapter);

		// 本周推荐
		mRecomendImportantAdapter = new RecomendAdapter(getActivity());
		mGvRecommendImportant.setAdapter(mRecomendImportantAdapter);
		// 最新上架
		mRecomendNewAdapter = new RecomendAdapter(getActivity());
		mGvRecommendNew.setAdapter(mRecomendNewAdapter);
		// 最热销量
		mRecomendSaleAdapter = new RecomendAdapter(getActivity());
		mGvSale.setAdapter(mRecomendSaleAdapter);

		mRecommendAdapter = new BookCityRecommendAdapter(getActivity());
		mLvRecommends.setAdapter(mRecommendAdapter);

		// The first loads start as soon as adapters exist. checkIsSign is not called here because
		// onResume calls it.
		loadBookCategorys();
		loadBanners();
		loadRecommends();
		loadSpecials();
	}
	
	/*获取屏幕尺寸*/
	public void getScreenDen(){
        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
	
	private void setCategory(){
		// Example for a short list: 3 categories gives columns = 3 from the counts <= 4 branch, so
		// the grid is one row, three quarters of the screen wide.
		int counts = mBookCategoryAdapter.getCount();
		int columns;
		if(counts%2 == 0){
			columns = counts/2;
		}else{
			columns = counts/2+1;
		}
		// Up to four categories fit in one row, so the two-row split above is overridden.
		if(counts<=4){
			columns = counts;
		}
		// Otherwise the grid is laid out in two rows, so columns = ceil(counts / 2), and each column is a
		// quarter of the screen. Example: 10 categories on a 1080 px screen gives 5 columns of 270
		// px and a grid 1350 px wide, which scrolls inside the horizontal scroll view. Multiplying
		// before dividing keeps integer division from losing the fraction.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels*columns/numColumn, LinearLayout.LayoutParams.WRAP_CONTENT);
		mGvCategorys.setLayoutParams(params);
		mGvCategorys.setColumnWidth(dm.widthPixels/numColumn);
		// NO_STRETCH keeps each column at exactly a quarter of the screen even when the grid is
		// narrower than the screen.
		mGvCategorys.setStretchMode(GridView.NO_STRETCH);
		mGvCategorys.setNumColumns(columns);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so the gold bar follows a login or logout done in another screen.
		checkIsSign();
		//继续轮播
		if(mVpBanner!=null)
			mVpBanner.startThread();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//暂停轮播
		if(mVpBanner!=null)
			mVpBanner.stopThread();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("quting", "destroy FmBookCity");
		//暂停轮播
		mVpBanner.stopThread();
	}
	
	//点击事件处理
	@Override
	public void onClick(View v) {
		// Views created with click = true report here; the specials images and the recommendation
		// title use their own listeners set in showSpecials and showRecommends.
		if (v == mTvRecommendSpecial) {
			// 更多专题
			turnToActivity(ActSpecialList.class, false);
		} else if ((v == mIvImportant || v == mLlImportantSmall) && v.getTag() != null) {
			// 点击本周推荐(大图标); untagged until a recommendation with books has loaded
			SimpleBookBean bookBean = (SimpleBookBean) v.getTag();
			Bundle bundle = new Bundle();
			bundle.putString(Constant.TAG, bookBean.getID());
			turnToActivity(ActBookDetail.class, bundle, false);
		} else if (v == mLlMoreRecommend) {
			// 更多推荐
			turnToActivity(ActRecommendList.class, false);
		} else if (v == mBtnExchangeCode) {
			// 兑换码专区
			if(ShareCookie.isLoginAuth()){
				// The exchange menu needs a logged-in user; otherwise the login screen opens
				// instead. Item index 0 opens the book list and index 1 opens code entry.
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("兑换码专区")
                .setItems(new String[]{"选择兑换书籍", "立即兑换"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                turnToActivity(ActExchangeBookList.class, false);
                                break;
                            case 1:
                            	turnToActivity(ActExchangeCode.class, false);
                                break;
                        }
                    }
                }).create();
				alertDialog.show();
        	}else{
            	turnToActivity(ActLogin.class, false);
            }
		} else if (v == mTvReceive) {
			//领取趣听金
			sign();
		} else if (v == mTvIgnore) {
			//关闭趣听金显示
			mLlGold.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示推荐书籍列表
	 */
	private void showRecommends() {
		// 本周推荐...
		if (mRecommendBeans.size() > 0) {
			// Only the first recommendation fills the large section. bean.getType() must not be
			// null, because equals is called on it.
			mLlRecommend0.setVisibility(View.VISIBLE);
			HomeRecommendEntity.HomeRecommendBean bean = mRecommendBeans.get(0);
			if(!bean.getType().equals("normal")){
				// Any type other than normal shows the remaining days in bold red through
				// Html.fromHtml. A normal recommendation clears the text instead.
				String content = "还有 <strong><font color='red'>" + TimeToUtil.timeStampToInt(bean.getEndTime()) + "</font></strong> 天";
				tvLeftTime.setText(Html.fromHtml(content));
			}else{
				tvLeftTime.setText("");//正常推荐不显示时间
			}
			mTvRecommendImportant.setText("  "+bean.getName());
			// The title row carries the whole recommendation so onRecommendClickListener can open
			// its book list.
			llTitle.setTag(bean);
			llTitle.setOnClickListener(onRecommendClickListener);
			if (bean.getBooks() != null) {
				if (bean.getBooks().size() > 0) {
					// 大图标显示
					SimpleBookBean b = bean.getBooks().get(0);
					mTvBookName.setText(b.getBookName());
					mTvBookPrice.setText("￥" + b.getPrice());
					mTvBookPerform.setText("演播:" + b.getReader());
					mTvBookAuthor.setText("作者:" + b.getBookAuthor());
					mTvBookDescription.setText(b.getIntroduction());
					if (!StringUtil.isEmpty(b.getCover())) {
						ImageLoader.getInstance().displayImage(b.getCover(),
								mIvImportant, mImageOptions);
					}
					// Both the cover and the small info block carry the same book, so either one
					// opens its detail page in onClick.
					mIvImportant.setTag(b);
					mLlImportantSmall.setTag(b);
				}
				// The size is checked before remove(0), so a single-book recommendation leaves the
				// grid as loadRecommends cleared it, which is empty.
				if (bean.getBooks().size() > 1) {
					// 之后的依次显示
					bean.getBooks().remove(0);
					List<SimpleBookBean> ll = new ArrayList<SimpleBookBean>();
					for (int i = 0; i < 4; i++) {
						if (i == bean.getBooks().size()) {
							break;
						}
						ll.add(bean.getBooks().get(i));
					}
					mRecomendImportantAdapter.putData(ll);
				}
			}
		}
		// 其余推荐
		if (mRecommendBeans.size() > 1) {
			// The first recommendation is dropped because it is already shown above; the list
			// adapter gets the remaining ones. With only one recommendation the list stays
			// cleared.
			mRecommendBeans.remove(0);
			mRecommendAdapter.putData(mRecommendBeans);
		}
	}

	/**
	 * 显示专题书籍列表
	 */
	private void showSpecials() {
		// 显示专题
		DisplayImageOptions dio = new DisplayImageOptions.Builder() 
				.showImageOnLoading(R.drawable.img_loading_default) 
				.showImageForEmptyUri(R.drawable.img_loading_default)
				.showImageOnFail(R.drawable.img_loading_default) 
				.cacheOnDisk(true) 
				.considerExifParams(true) 
				.build();
		// The caller only calls this with at least one special, so index 0 is always present.
		// Indices 1 and 2 are filled only when the response has them.
		mIvSpecial0.setVisibility(View.VISIBLE);
		mIvSpecial0.setScaleType(ImageView.ScaleType.CENTER_CROP);
		SpecialEntity.SpecialBean bean = mSpecialBeans.get(0);
		// A fresh option set uses the default loading image for the loading, empty-URL and failure
		// cases and caches on disk.
		ImageLoader.getInstance().displayImage(bean.getImg(), mIvSpecial0, dio);
		mIvSpecial0.setTag(bean);
		mIvSpecial0.setOnClickListener(onSpecialClickListener);
		if (mSpecialBeans.size() > 1) {
			// The second row is made visible only when a second special exists; the third image
			// shares that row.
			mLlNextSpeical.setVisibility(View.VISIBLE);
			mIvSpecial1.setVisibility(View.VISIBLE);
			bean = mSpecialBeans.get(1);
			ImageLoader.getInstance().displayImage(bean.getImg(), mIvSpecial1,
					dio);
			mIvSpecial1.setTag(bean);
			mIvSpecial1.setOnClickListener(onSpecialClickListener);
		}
		if (mSpecialBeans.size() > 2) {
			mIvSpecial2.setVisibility(View.VISIBLE);
			bean = mSpecialBeans.get(2);
			ImageLoader.getInstance().displayImage(bean.getImg(), mIvSpecial2,
					dio);
			mIvSpecial2.setTag(bean);
			mIvSpecial2.setOnClickListener(onSpecialClickListener);
		}
	}

	/**
	 * 加载广告
	 */
	private void loadBanners() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		client.get(HttpUrl.getUrl("services/getBanners.aspx"), null,
				new HttpCallBack() {
					// loading
					@Override
					public void onHttpStarted() {

					}

					// success
					@Override
					public void onHttpSuccess(Object obj) {
						// Views change only when data is non-empty; an empty successful response
						// keeps the banner as it was.
						BannerEntity entity = (BannerEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mVpBanner.putData(entity.getData());
							mVpBanner.setVisibility(View.VISIBLE);
						}
					}

					// error
					@Override
					public void onHttpFailure(Exception e, String message) {
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取广告失败");
						}
						// A failed request hides the banner, which then stays hidden until a later
						// non-empty response.
						mVpBanner.setVisibility(View.GONE);
					}
				}, BannerEntity.class);
	}

	/**
	 * 加载一级分类数据
	 */
	private void loadBookCategorys() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Type 0 asks for first-level categories, as the comment above it says.
		params.put("ParentID", "");
		// 一级分类
		params.put("Type", "0");
		client.get(HttpUrl.getUrl("services/GetCategory.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpSuccess(Object obj) {
						CategoryEntity entity = (CategoryEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							// The adapter is cleared before new data goes in so that a refresh
							// replaces the categories. setCategory then resizes the grid to the
							// new count.
							mBookCategoryAdapter.clearAdapter();
							mBookCategoryAdapter.putData(entity.getData());
							setCategory();
						}
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取分类失败");
						}
					}
				}, CategoryEntity.class);
	}

	/**
	 * 加载首页推荐信息
	 */
	private void loadRecommends() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		client.get(HttpUrl.getUrl("services/GetRecommendList.aspx"), null,
				new HttpCallBack() {

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpSuccess(Object obj) {
						// The refresh spinner stops here on success as well as on failure, even
						// when the response is empty.
						bookScrollView.onRefreshComplete();
						HomeRecommendEntity entity = (HomeRecommendEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							// Both adapters are cleared first, so if the new response has too few
							// books or recommendations to refill them, they end up empty and do
							// not show the previous response.
							mRecomendImportantAdapter.clearAdapter();
							mRecommendAdapter.clearAdapter();
							mRecommendBeans = entity.getData();
							showRecommends();
						}
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						bookScrollView.onRefreshComplete();
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取推荐失败");
						}
						// On failure all three recommendation sections are hidden, including the
						// sections that are not filled in this fragment.
						mLlRecommend0.setVisibility(View.GONE);
						mLlRecommend1.setVisibility(View.GONE);
						mLlRecommend2.setVisibility(View.GONE);
					}
				}, HomeRecommendEntity.class);
	}

	/**
	 * 加载三个专题
	 */
	private void loadSpecials() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Only the first page of three specials is requested, one for each of the three image
		// slots.
		params.put("PageSize", "3");
		params.put("PageIndex", "1");
		client.get(HttpUrl.getUrl("services/GetSpecials.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpSuccess(Object obj) {
						SpecialEntity entity = (SpecialEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mSpecialBeans = entity.getData();
							showSpecials();
						}
					}

					@Override
					public void onHttpFailure(Exception e, String message) {
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("获取专题失败");
						}
					}
				}, SpecialEntity.class);
	}

	/**
	 * 检查用户是否签到
	 */
	private void checkIsSign() {
		// A logged-out user never sees the gold bar, and no request is made.
		if (!ShareCookie.isLoginAuth()) {
			mLlGold.setVisibility(View.GONE);
		} else {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			params.put("userid", ShareCookie.getUserId());
			client.get(HttpUrl.getUrl("services/GetMemberIsSign.aspx"), params,
					new HttpCallBack() {
						@Override
						public void onHttpStarted() {

						}

						@Override
						public void onHttpSuccess(Object obj) {
							// 获取成功,可领取趣听金
							DataEntity entity = (DataEntity) obj;
							// The bar appears only when the response carries data, and that value
							// is shown as the amount. A successful response with null data leaves
							// the bar as it was.
							if (entity != null && entity.getData() != null) {
								mLlGold.setVisibility(View.VISIBLE);
								mTvGoldTip.setText("签到领取" + entity.getData()+ "去听币");
							}
						}

						@Override
						public void onHttpFailure(Exception e, String message) {
							mLlGold.setVisibility(View.GONE);
						}
					}, DataEntity.class);
		}
	}

	/**
	 * 检查是否可领取趣听金
	 */
	private void checkReceiveQutingGold() {
		// Shows the bar only when both state and the amount are non-zero. The amount is kept in
		// num for sendGift.
		if (ShareCookie.isLoginAuth()) {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			params.put("userid", ShareCookie.getUserId());
			client.get(HttpUrl.getUrl("services/GetMemberIsGive.aspx"), params,
					new HttpCallBack() {
						@Override
						public void onHttpStarted() {

						}

						@Override
						public void onHttpSuccess(Object obj) {
							ReceiveQutingGoldEntity entity = (ReceiveQutingGoldEntity) obj;
							if (entity != null && entity.getState() != 0 && entity.getData() != 0) {
								num = entity.getData();
								mTvGoldTip.setText("你有"+num+"去听币可以领取");
								mLlGold.setVisibility(View.VISIBLE);
							}  
						}

						@Override
						public void onHttpFailure(Exception e, String message) { 

						}
					}, ReceiveQutingGoldEntity.class);
		}
	}

	/**
	 * 领取趣听金
	 */
	private void sendGift() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", ShareCookie.getUserId());
		// Sends num as the amount with type 3. It succeeds only if checkReceiveQutingGold has
		// already stored a non-zero num.
		params.put("type", "3");
		params.put("num", Double.valueOf(num));
		client.get(HttpUrl.getUrl("services/ReceiveGift.aspx"), params,
				new HttpCallBack() {
					// loading...
					@Override
					public void onHttpStarted() {
						// The waiting dialog opens when the request starts and is dismissed in
						// both the success and the failure callback.
						showWaitingDialog();
					}

					// success
					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						// Any successful response hides the gold bar and shows the server's
						// message, whatever that message says.
						BaseEntity entity = (BaseEntity )obj;
						ToastUtil.showMessage(entity.getMessage());
						mLlGold.setVisibility(View.GONE);
					}

					// error
					@Override
					public void onHttpFailure(Exception e, String message) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, BaseEntity.class);
	}

	/**
	 * 签到
	 */
	private void sign() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Signs in the current user id; the gold bar is hidden after any successful reply.
		params.put("userid", ShareCookie.getUserId());
		client.get(HttpUrl.getUrl("services/Sign.aspx"), params,
				new HttpCallBack() {
					// loading...
					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					// success
					@Override
					public void onHttpSuccess(Object obj) {
						// The dialog must be dismissed first in each callback, or it would stay on
						// screen after the request ends.
						dismissWaitingDialog();
						BaseEntity entity = (BaseEntity )obj;
						ToastUtil.showMessage(entity.getMessage());
						mLlGold.setVisibility(View.GONE);
					}

					// error
					@Override
					public void onHttpFailure(Exception e, String message) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(message)) {
							ToastUtil.showMessage(message);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, BaseEntity.class);
	}

	// 专题点击事件监听器
	private View.OnClickListener onSpecialClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the special set in showSpecials. Its id, name and image URL go to the
			// special's book list as extras.
			SpecialEntity.SpecialBean b = (SpecialEntity.SpecialBean) v.getTag();
			Bundle bundle = new Bundle();
			bundle.putString(Constant.ID, b.getSpecialId());
			bundle.putString("_title", b.getNAME());
			bundle.putString("image_url", b.getImg());
			turnToActivity(ActSpecialBookList.class, bundle, false);
		}
	};

	// 推荐点击事件监听器
	private View.OnClickListener onRecommendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the first recommendation, set on the title row in showRecommends. Its id
			// and name go to ActRecommendBookList.
			HomeRecommendEntity.HomeRecommendBean bean = (HomeRecommendEntity.HomeRecommendBean) v.getTag();
			Bundle bundle = new Bundle();
			bundle.putString(Constant.ID, bean.getRecommendId());
			bundle.putString("_title", bean.getName());
			turnToActivity(ActRecommendBookList.class, bundle, false);
		}
	};
}
