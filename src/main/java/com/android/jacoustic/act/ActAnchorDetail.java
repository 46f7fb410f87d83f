/*
 * Shows one anchor's profile page. The anchor id arrives as the Constant.TAG intent extra,
 * loadAnchorData fetches the detail from getDiscoverDetail, and setViews fills in the header
 * images, name, counts, sex icon and follow label. setViews then builds a two-page view pager of
 * the anchor's books and comments. The AnchorBean in aBean is shared state: setViews reads it,
 * while followAnchor picks concern or unconcern from its concern flag and flips that flag on
 * success. Radio buttons switch the pager pages, and the follow button opens the login screen when
 * no user is logged in.
 */
package com.android.jacoustic.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.bean.AnchorBean;
import com.android.jacoustic.bean.AnchorEntity;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmAnchorBook;
import com.android.jacoustic.fragment.FmComment;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.FastblurBitmapDisplayer;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActAnchorDetail extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.iv_anchor_bg)
	private ImageView ivAnchorBg;
	@ViewInject(id = R.id.iv_anchor_img)
	private ImageView ivAnchorImg;
	@ViewInject(id = R.id.iv_anchor_sex)
	private ImageView ivAnchorSex;
	@ViewInject(id = R.id.tv_anchor_name)
	private TextView tvAnchorName;
	@ViewInject(id = R.id.tv_follow_num)
	private TextView tvFollowNum;
	@ViewInject(id = R.id.tv_fans_num)
	private TextView tvFansNum;
	@ViewInject(id = R.id.rb_anchor_booklist)
	private RadioButton rbBookList;
	@ViewInject(id = R.id.rb_anchor_comment)
	private RadioButton rbComment;
	@ViewInject(id=R.id.vp_content)
	private ForbidScrollViewPager mViewPager;
	@ViewInject(id = R.id.ll_follow, click = true)
	private LinearLayout llFollow;
	@ViewInject(id = R.id.ll_share, click = true)
	private LinearLayout llShare;
	@ViewInject(id = R.id.tv_follow)
	private TextView tvFollow;
	
	/**
	 * Anchor id from the intent. It is sent to getDiscoverDetail and also becomes the comment
	 * fragment's model id.
	 */
	private String aID;
	private FmAnchorBook fmAnchorBook;
	private FmComment fmComment;
	/**
	 * Null until loadAnchorData succeeds; setViews and followAnchor both read it.
	 */
	private AnchorBean aBean;
	private DisplayImageOptions mBackOptions;
	@Override
	protected void onCreate(Bundle arg0) {	
		super.onCreate(arg0);
		setContentView(R.layout.act_anchor_detail);
		MobclickAgent.setDebugMode(true);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setTitleColor(0xffffffff);
		mBar.setTitle("个人主页");
		mBar.setBackgroundImg(0);
		mBar.setLeftClick(this);
		// Background options draw the head image through FastblurBitmapDisplayer with arguments 0
		// and 100. They fall back to default_head while loading, for an empty URI, or on failure.
		mBackOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head) // resource or
																// drawable
		.showImageForEmptyUri(R.drawable.default_head) // resource
																			// or
																			// drawable
		.showImageOnFail(R.drawable.default_head) // resource
															// or
															// drawable
		.cacheOnDisk(true) 
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new FastblurBitmapDisplayer(0, 100))
		.build();
		// Same fallbacks as the background, but CircleBitmapDisplayer draws the avatar as a
		// circle.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_head) // resource or
																// drawable
		.showImageForEmptyUri(R.drawable.default_head) // resource
																			// or
																			// drawable
		.showImageOnFail(R.drawable.default_head) // resource
															// or
															// drawable
		.cacheOnDisk(true) 
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new CircleBitmapDisplayer())//显示成一个圆了
		.build();

		Bundle bundle = getIntent().getExtras();
		// Without an id nothing can be loaded, so the activity shows a toast and closes.
		if(bundle != null && bundle.containsKey(Constant.TAG)){
			aID = bundle.getString(Constant.TAG);
			loadAnchorData();
		}else{
			ToastUtil.showMessage("主播下线了");
			finish();
		}	
	}
	
	/**
	 * Runs only after aBean is set. It logs a BrowseAnchor analytics event carrying the anchor's
	 * name and id, fills the header, and creates the two fragments. The book fragment receives the
	 * bean; the comment fragment receives the anchor id.
	 */
	private void setViews() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("anchorname", aBean.getAnchorName());
		map.put("anchorid", aBean.getID());
		MobclickAgent.onEvent(this, "BrowseAnchor", map);
		
		// With no head image URL, neither image is requested and both keep what the layout shows.
		if(!StringUtil.isEmpty(aBean.getHeadImg())){
			ImageLoader.getInstance().displayImage(aBean.getHeadImg(), ivAnchorBg, mBackOptions);
			ImageLoader.getInstance().displayImage(aBean.getHeadImg(), ivAnchorImg, mImageOptions);
		}
		tvAnchorName.setText(aBean.getAnchorName());
		tvFollowNum.setText(aBean.getMemberID());
		tvFansNum.setText(aBean.getFansNum());
		// "0" shows the boy icon and "1" the girl icon; any other value leaves the icon unchanged.
		if(aBean.getSex().equals("0")){
			ivAnchorSex.setImageResource(R.drawable.boy);
		}else if(aBean.getSex().equals("1")){
			ivAnchorSex.setImageResource(R.drawable.girl);
		}
		// "0" means the user does not follow this anchor; any other value is shown as followed.
		if(aBean.getConcernFlag().equals("0")){
			tvFollow.setText("+ 关注Ta");
		}else{
			tvFollow.setText("已关注");
		}
		fmAnchorBook = new FmAnchorBook();
		fmAnchorBook.setAnchorBean(aBean);
		fmComment = new FmComment();
		fmComment.setType("anchor");
		fmComment.setReplyType("reanchor");
		fmComment.setModelid(aID);
		rbBookList.setOnCheckedChangeListener(this);
		rbComment.setOnCheckedChangeListener(this);
		// Listeners are attached first, so checking the book tab also runs onCheckedChanged and
		// selects page 0.
		rbBookList.setChecked(true);
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(fmAnchorBook);
		fragmentList.add(fmComment);
		FrmPagerAdapter fmAdapter = new FrmPagerAdapter(getSupportFragmentManager(),fragmentList);
		mViewPager.setAdapter(fmAdapter);
		// A limit of 2 keeps both fragments alive, so switching tabs does not recreate either
		// page.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the callback for the button being unchecked is
		// ignored.
		if(isChecked){
			if(buttonView == rbBookList){
				mViewPager.setCurrentItem(0, false);
			}else if(buttonView == rbComment){
				mViewPager.setCurrentItem(1, false);
			}
		}
	}

	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.layout_left){
			finish();
		}else if(v==llFollow){
			// A logged-out user is sent to the login screen and no follow request is made.
			if(!ShareCookie.isLoginAuth()) {	
				turnToActivity(ActLogin.class, false);
			}else{
				followAnchor();
			}
		}
	}
	

	//加载用户关注主播的情况
	private void loadAnchorData() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// "-1" is sent when no one is logged in, so anonymous viewers still get the anchor detail.
		String userid = "-1";
		if(ShareCookie.isLoginAuth())
		{
			userid = ShareCookie.getUserId();
		}
		params.put("userid",userid);
		params.put("type", "anchor");
		params.put("id",aID);
		client.get(HttpUrl.getUrl("services/getDiscoverDetail.aspx"),params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				AnchorEntity entity = (AnchorEntity) obj;
				if(entity != null && entity.getData() != null  && entity.getData().size()>0){
					// Only the first returned anchor is used.
					aBean = entity.getData().get(0);
					setViews();
				}
			
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();			
			}

			@Override
			public void onHttpFailure(Exception exception, String message) {
				dismissWaitingDialog();
				if(!TextUtils.isEmpty(message)){
					ToastUtil.showMessage(message);
				}else{
					ToastUtil.showMessage("加载数据失败!!!!");
				}
			}
		},  AnchorEntity.class);
	}
	
	/**
	 * Sends concern when the flag is "0" and unconcern otherwise, together with the logged-in user
	 * id and the anchor id.
	 */
	private void followAnchor(){	
		HttpClientAsync client = HttpClientAsync.getInstance();	
		HttpParams params = new HttpParams();
		if(aBean.getConcernFlag().equals("0")){
			params.put("operation", "concern");
		}else{
			params.put("operation", "unconcern");
		}
		
		params.put("userid", ShareCookie.getUserId());
		params.put("anchorid", aBean.getID());
		client.get(HttpUrl.getUrl("services/AnchorOperation.aspx"),params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();		
				// Branches on the same flag that chose the operation and then flips it, so the
				// next tap sends the opposite operation.
				if(aBean.getConcernFlag().equals("0")){			
					ToastUtil.showMessage("关注成功");
					tvFollow.setText("已关注");
					aBean.setConcernFlag("1");
					// Counts from the displayed text, not the bean, so it relies on tvFansNum
					// holding a plain integer, e.g. "12" becomes "13".
					int num = Integer.parseInt(tvFansNum.getText().toString())+1;
					tvFansNum.setText(num+"");
				}else{
					ToastUtil.showMessage("取消关注");
					tvFollow.setText("+ 关注Ta");
					aBean.setConcernFlag("0");
					// Mirror of the follow case, e.g. "13" goes back to "12".
					int num = Integer.parseInt(tvFansNum.getText().toString())-1;
					tvFansNum.setText(num+"");
				}							
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception exception, String message) {
				// On failure the flag and labels stay as they were, so tapping again retries the
				// same operation.
				dismissWaitingDialog();
				if(!TextUtils.isEmpty(message)){
					ToastUtil.showMessage(message);
				}else{
					ToastUtil.showMessage("关注失败");
				}
			}
		}, BaseEntity.class);
	}
}
