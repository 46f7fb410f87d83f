/*
 * Shows one industry news item as a list header above its comment list, and lets the user praise
 * it or go write a comment. initViews builds that header, then takes either a full news bean or
 * just an id from the intent extras. With only an id, loadData fetches the bean. Both paths end in
 * refreshViews filling the header. nID is set in initViews and shared by the comment request, the
 * praise request and the bundles passed to ActComment. Comment loading starts at the end of
 * initViews whichever path was taken, so it can run while loadData is still pending.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.CommentAdapter;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.CommentEntity;
import com.android.jacoustic.bean.NewsEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 行业资讯详情界面
 */
public class ActNewsDetail extends BaseActivity implements View.OnClickListener, PullListView.PullListViewListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    private TextView mTvTitle, mTvDate, mTvContent;
    private ImageView mIvImage;
    /**
     * Set either from the intent extras or from the first item of a loadData response;
     * refreshViews reads it and must not run before it is set.
     */
    private NewsEntity.NewsBean mBean;

    @ViewInject(id = R.id.lv_news_comment)
    private PullListView pullListComment;
    private CommentAdapter commentAdapter;
    private WebView mWvContent;
    /**
     * Replaced by the server list on each successful comment load; loadCommentData reverses that
     * same list object in place.
     */
    private List<CommentBean> commentList = new ArrayList<>();

    private TextView tvPraiseNum, tvShareNum, tvViewNum;
    private ImageButton ibPraise, ibShare;
    private LinearLayout llOperation;
    /**
     * Id of the news item, taken from the bean or from the Constant.TAG extra; it stays null if
     * the intent carries neither.
     */
    private String nID;
    @ViewInject(id = R.id.txt_comment)
    private EditText txtComment;
    @ViewInject(id = R.id.bt_sub_comment, click = true)
    private Button btnSubComment;

    /**
     * 分页索引
     */
    private int mPageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news_detail2);
    }

    @Override
    protected void initViews() {
        super.initViews();
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached, then added below as a list header so
        // the article scrolls together with the comments.
        final View v = inflater.inflate(R.layout.layout_news_content, pullListComment, false);
        // A list header needs AbsListView.LayoutParams, which is why these replace the inflated
        // params on v.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        mTvTitle = (TextView) v.findViewById(R.id.tv_title);
        mTvDate = (TextView) v.findViewById(R.id.tv_date);
        mTvContent = (TextView) v.findViewById(R.id.tv_content);
        mIvImage = (ImageView) v.findViewById(R.id.iv_image);
        mWvContent = (WebView) v.findViewById(R.id.wv_content);

        tvPraiseNum = (TextView) v.findViewById(R.id.tv_praise_num);
        tvViewNum = (TextView) v.findViewById(R.id.tv_view_num);
        tvShareNum = (TextView) v.findViewById(R.id.tv_share_num);
        ibPraise = (ImageButton) v.findViewById(R.id.ib_praise);
        ibShare = (ImageButton) v.findViewById(R.id.ib_share);
        llOperation = (LinearLayout) v.findViewById(R.id.ll_operation);


        // Encoding and background are set once here, so every later loadDataWithBaseURL call in
        // refreshViews uses them.
        mWvContent.getSettings().setDefaultTextEncodingName("UTF-8");
        mWvContent.setBackgroundColor(Color.parseColor("#f0f0f0"));

        commentAdapter = new CommentAdapter(this);
        v.setLayoutParams(params);

        // Passing false makes the header non-selectable; it is added before setAdapter, which
        // ListView requires on older Android versions.
        pullListComment.addHeaderView(v, null, false);

        pullListComment.setPullListener(this);
        pullListComment.setDivider(null);
        pullListComment.startOnRefresh();
        pullListComment.onRefreshFinish();
        // Only pull-to-refresh is enabled; onPullLoadMore has no body, so load-more is kept off.
        pullListComment.setPullLoadEnable(false);
        pullListComment.setPullRefreshEnable(true);

        pullListComment.setAdapter(commentAdapter);

        // Type tags given to the adapter, matching the "information" type this screen sends in its
        // own requests.
        commentAdapter.setType("information");
        commentAdapter.setReplyType("reinformation");

        // 禁止输入，点击时跳转到评论界面
        txtComment.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL keeps the keyboard from entering text while the field still takes focus and
        // clicks. A click opens ActComment with the news id as both "to" and "modelid", or opens
        // ActLogin when the user is not logged in.
        txtComment.setFocusable(true);
        txtComment.setFocusableInTouchMode(true);
        txtComment.requestFocus();
        txtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareCookie.isLoginAuth()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "information");
                    bundle.putString("to", nID);
                    bundle.putString("modelid", nID);
                    turnToActivity(ActComment.class, bundle, false);
                    return;
                } else {
                    turnToActivity(ActLogin.class, false);
                }
            }
        });


        Bundle bundle = getIntent().getExtras();
        // A serialized bean carries all the content, so the header is filled without a request. A
        // null bean closes the screen and returns before any comment request.
        if (bundle != null && bundle.containsKey(Constant.OBJECT)) {
            mBean = (NewsEntity.NewsBean) bundle.getSerializable(Constant.OBJECT);
            if (mBean == null) {
                finish();
                return;
            }
            nID = mBean.getID();
            refreshViews();

        } else if (bundle != null && bundle.containsKey(Constant.TAG)) {   //只传递了资讯ID的情况
            // Only the id came in, so the header stays empty until loadData's response calls
            // refreshViews.
            nID = bundle.getString(Constant.TAG);
            loadData(nID);
        }

        // Runs for both paths, so comments are requested at once, possibly while loadData is still
        // pending.
        commentAdapter.setModelid(nID);
        loadCommentData();
    }

    /**
     * 填充资讯内容
     */
    private void refreshViews() {
        // Navigation bar listeners are attached here, so on the id-only path they take effect only
        // after loadData succeeds.
        mBar.setLeftClick(this);
        mBar.setRightClick(this);

        mTvTitle.setText(mBean.getTitle());
        mTvDate.setText(mBean.getCreateDate());
        // The same HTML body goes to this TextView through Html.fromHtml and to the WebView below.
        mTvContent.setText(Html.fromHtml(mBean.getContent()));

        // The cover image is loaded only when a URL is present, using the mImageOptions field
        // inherited from BaseActivity.
        if (!StringUtil.isEmpty(mBean.getCoverImg())) {
            ImageLoader.getInstance().displayImage(mBean.getCoverImg(), mIvImage, mImageOptions);
        }

        mWvContent.loadDataWithBaseURL(null, mBean.getContent(), "text/html", "UTF-8", null);
        // Praising requires login; otherwise the login screen opens and no request is sent.
        ibPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareCookie.isLoginAuth()) {
                    sendPraise();
                    return;
                } else {
                    turnToActivity(ActLogin.class, false);
                }
            }
        });
        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tvViewNum.setText(mBean.getBrowseNum());
        tvPraiseNum.setText(mBean.getPraiseNum());
        tvShareNum.setText(mBean.getShareNum());

    }

    /**
     * Fetches one news item by id. The response's data list is expected to hold it as the first
     * element; a null or empty list leaves the header unchanged.
     */
    private void loadData(String id) {
        final HttpClientAsync client = HttpClientAsync.getInstance();
        final HttpParams params = new HttpParams();
        params.put("id", id);
        params.put("type", "information");
        client.get(HttpUrl.getUrl("services/getDiscoverDetail.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                NewsEntity newsEntity = (NewsEntity) obj;
                if (newsEntity != null && newsEntity.getData() != null && newsEntity.getData().size() > 0) {
                    mBean = newsEntity.getData().get(0);
                    refreshViews();
                }
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                // Shows the server message when there is one, otherwise a generic failure toast.
                dismissWaitingDialog();
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, NewsEntity.class);
    }

    /**
     * Requests all comments for nID in one call with no page parameter. The refresh and load-more
     * indicators are both closed on success and on failure.
     */
    private void loadCommentData() {
        final HttpClientAsync client = HttpClientAsync.getInstance();
        final HttpParams params = new HttpParams();
        params.put("modelid", nID);
        Log.i("appdev","资讯"+nID);
        params.put("type", "information");

        client.get(HttpUrl.getUrl("services/getComments.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                pullListComment.onRefreshFinish();
                pullListComment.onLoadFinish();
                CommentEntity commentEntity = (CommentEntity) obj;
                // An empty or missing list leaves whatever the adapter already shows.
                if (commentEntity != null && commentEntity.getData() != null && commentEntity.getData().size() > 0) {
                    commentList = commentEntity.getData();
                    // Reverses in place, and commentList is the same object as
                    // commentEntity.getData(). So both setCommentList and putData receive the
                    // reversed order; for example, [a, b, c] arrives as [c, b, a].
                    Collections.reverse(commentList);
                    commentAdapter.clearAdapter();
                    commentAdapter.setCommentList(commentList);
                    commentAdapter.putData(commentEntity.getData());
                }
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                dismissWaitingDialog();
                pullListComment.onRefreshFinish();
                pullListComment.onLoadFinish();
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, CommentEntity.class);
    }


    @Override
    public void onClick(View v) {
        // The left bar button closes the screen and the right one opens ActPlay. The submit button
        // follows the same login check and bundle as a click on the comment field.
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            turnToActivity(ActPlay.class, false);
        } else if (v == btnSubComment) {
            if (ShareCookie.isLoginAuth()) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "information");
                bundle.putString("to", nID);
                bundle.putString("modelid", nID);
                turnToActivity(ActComment.class, bundle, false);
                return;
            } else {
                turnToActivity(ActLogin.class, false);
            }
        }
    }

    @Override
    public void onPullRefresh() {
        // Resets the page index and redraws the comments already held. No request is sent, so new
        // comments appear only after loadCommentData runs again.
        mPageIndex = 1;
        commentAdapter.notifyDataSetChanged();
        pullListComment.onRefreshFinish();
    }

    @Override
    public void onPullLoadMore() {

    }

    /**
     * Sends one praise for nID from the logged-in user; on success the shown count is raised
     * locally rather than fetched again.
     */
    public void sendPraise() {
        final HttpClientAsync client = HttpClientAsync.getInstance();
        final HttpParams params = new HttpParams();
        params.put("modelid", nID);
        params.put("userid", ShareCookie.getUserId());
        params.put("type", "information");
        client.get(HttpUrl.getUrl("services/Praise.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                // Parses the displayed count and adds one, so "12" becomes "13"; the TextView must
                // hold a plain integer as set from getPraiseNum.
                int num = Integer.parseInt(tvPraiseNum.getText().toString()) + 1;
                tvPraiseNum.setText(num + "");
                ToastUtil.showMessage("点赞成功");
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                // A failure leaves the displayed count unchanged.
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("网络不给力，请重新赞");
                }
            }
        }, BaseEntity.class);

    }

}
