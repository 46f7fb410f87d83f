/*
 * Shows one activity fetched from services/getDiscoverDetail.aspx by the ID passed under
 * Constant.TAG, and lets a logged-in user praise it. initViews reads the ID and starts
 * loadActivityDetail, or shows a message and finishes when no ID was passed. A successful load
 * keeps the first returned item in mBean, and refreshViews copies its fields into the views,
 * rendering the HTML content both in a TextView and in a WebView. Praise needs a login: onClick
 * sends a logged-out user to ActLogin, otherwise sendPraise sends the request and raises the shown
 * count.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.ActivityBean;
import com.android.jacoustic.bean.ActivityEntity;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActActivityDetail extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.iv_image)
	private ImageView mIvImage;

	@ViewInject(id = R.id.tv_title)
	private TextView mTvTitle;

	@ViewInject(id = R.id.tv_date)
	private TextView mTvDate;

	@ViewInject(id = R.id.wv_content)
	private WebView mWvContent;

	@ViewInject(id = R.id.tv_content)
	private TextView mTvContent;

	@ViewInject(id = R.id.tv_view_num)
	private TextView tvViewNum;

	@ViewInject(id = R.id.tv_type)
	private TextView tvType;

	@ViewInject(id = R.id.tv_author)
	private TextView tvAuthor;

	@ViewInject(id = R.id.tv_praise_num)
	private TextView tvPraiseNum;

	@ViewInject(id = R.id.tv_share_num)
	private TextView tvShareNum;

	@ViewInject(click = true, id = R.id.ib_praise)
	private ImageButton ibPraise;

	@ViewInject(id = R.id.ll_operation)
	private LinearLayout llOperation;

	@ViewInject(id = R.id.ib_share)
	private ImageButton ibShare;

	/**
	 * Read from the intent; used both to fetch the detail and as modelid in the praise request.
	 */
	private String aID;
	/**
	 * Null until the first successful load; refreshViews and sendPraise both read it.
	 */
	private ActivityBean mBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activity_detail);
	}

	@Override
	protected void initViews() {
		super.initViews();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Constant.TAG)) {
			aID = bundle.getString(Constant.TAG);
			loadActivityDetail();
		} else {
			ToastUtil.showMessage("活动结束了");
			finish();
		}
	}

	/**
	 * Pattern used to parse mBean's createDate before it is formatted for display.
	 */
	private String timeFormat = "yyyy/MM/dd HH:mm:ss";

	private void loadActivityDetail() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("type", "activity");
		params.put("id", aID);
		client.get(HttpUrl.getUrl("services/getDiscoverDetail.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpSuccess(Object result) {
						dismissWaitingDialog();
						ActivityEntity Entity = (ActivityEntity) result;
						// An empty or null result leaves the views unfilled and shows no message.
						if (Entity != null && Entity.getData() != null
								&& Entity.getData().size() > 0) {
							mBean = Entity.getData().get(0);
							refreshViews();
						}
					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, ActivityEntity.class);
	}

	private void refreshViews() {
		// Bar clicks are wired only here, so they take effect only after the detail has loaded.
		mBar.setLeftClick(this);
		mBar.setRightClick(this);

		mTvTitle.setText(mBean.getTitle());
		mTvDate.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(
				mBean.getCreateDate(), timeFormat)));
		// Html.fromHtml gives a styled text copy of the same HTML the WebView renders below.
		mTvContent.setText(Html.fromHtml(mBean.getContent()));
		if (!StringUtil.isEmpty(mBean.getCoverImg())) {
			ImageLoader.getInstance().displayImage(mBean.getCoverImg(),
					mIvImage, mImageOptions);
		}

		// llOperation, holding the praise row, becomes visible only once the WebView finishes
		// loading the content.
		mWvContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				llOperation.setVisibility(View.VISIBLE);
			}
		});
		// No base URL or history URL is given; the content string is loaded directly as UTF-8
		// HTML.
		mWvContent.loadDataWithBaseURL(null, mBean.getContent(), "text/html",
				"UTF-8", null);
		mWvContent.setBackgroundColor(Color.parseColor("#f0f0f0"));

		tvViewNum.setText(mBean.getBrowseNum());
		tvPraiseNum.setText(mBean.getPraiseNum());
		tvShareNum.setText(mBean.getShareNum());
		tvType.setText(mBean.getType());
		tvAuthor.setText(mBean.getAuthor());

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v.getId() == R.id.layout_right) {

		} else if (v == ibPraise) {
			// A logged-out user is sent to ActLogin and no request is made.
			if (ShareCookie.isLoginAuth()) {
				sendPraise();
			} else {
				turnToActivity(ActLogin.class, false);
			}
		}
	}

	/**
	 * Its success handler reads mBean, so it relies on a completed detail load.
	 */
	public void sendPraise() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("modelid", aID);
		params.put("userid", ShareCookie.getUserId());
		params.put("type", "activity");
		client.get(HttpUrl.getUrl("services/Praise.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpStarted() {
					}

					@Override
					public void onHttpSuccess(Object result) {
						// Computed from the loaded count, not the displayed text, so a loaded "12"
						// is shown as "13" after each success.
						int num = Integer.parseInt(mBean.getPraiseNum()) + 1;
						tvPraiseNum.setText(num + "");
						ToastUtil.showMessage("点赞成功");
					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("网络不给力，请重新赞");
						}
					}
				}, BaseEntity.class);
	}

}
