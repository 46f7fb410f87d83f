/*
 * Shows the detail screen for one audiobook. The book ID comes from the launching intent's extras.
 * Every resume fetches the book from the GetBookDetail service, and setViews fills the header,
 * status badge, counters and five tab fragments from the returned BookBean, which is kept in
 * mBean. Radio buttons swap the fragment in ll_content and switch between the share bar and the
 * comment bar. Click handlers route to the buy, redeem-code, collect, praise, share, comment and
 * play screens, and several of them send logged-out users to ActLogin first. A bound MusicService
 * supplies the book now playing, whose cover spins in the navigation bar's right image while
 * playback runs.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.BookEntity;
import com.android.jacoustic.bean.ChapterBean;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmBDBookComment;
import com.android.jacoustic.fragment.FmBDChapterList;
import com.android.jacoustic.fragment.FmBDDescription;
import com.android.jacoustic.fragment.FmBDListenAgain;
import com.android.jacoustic.fragment.FmBDRelativeBook;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ShareDialog;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 书籍详情界面 */
@SuppressLint("NewApi")
public class ActBookDetail extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, FmBDBookComment.OnClickItemReplayListener {

    /** navigationBar */
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    /** tv_title */
    @ViewInject(id = R.id.tv_title, click = false)
    private TextView mTvTitle;
    /** tv_price */
    @ViewInject(id = R.id.tv_price, click = false)
    private TextView mTvPrice;
    /** mTvPriceOrign */
    @ViewInject(id = R.id.tv_priceOrgin, click = false)
    private TextView mTvPriceOrign;
    /** tv_actor */
    @ViewInject(id = R.id.tv_actor, click = false)
    private TextView mTvActor;
    /** tv_author */
    @ViewInject(id = R.id.tv_author, click = false)
    private TextView mTvAuthor;
    /** tv_category */
    @ViewInject(id = R.id.tv_category, click = false)
    private TextView mTvCategory;
    /** tv_collect_num */
    @ViewInject(id = R.id.tv_collect_num, click = false)
    private TextView tvCollectNum;
    /** tv_praise_num */
    @ViewInject(id = R.id.tv_praise_num, click = true)
    private TextView tvPraiseNum;
    /** tv_share_num */
    @ViewInject(id = R.id.tv_share_num, click = false)
    private TextView tvShareNum;
    /** rb_description */
    @ViewInject(id = R.id.rb_description, click = false)
    private RadioButton mRbDescription;
    /** rb_chapterList */
    @ViewInject(id = R.id.rb_chapterList, click = false)
    private RadioButton mRbChapterList;
    /** rb_bookComment */
    @ViewInject(id = R.id.rb_bookComment, click = false)
    private RadioButton mRbBookComment;
    @ViewInject(id = R.id.rb_relativeBook, click = false)
    private RadioButton mRbRelativeBook;
    @ViewInject(id = R.id.rb_listenAgain, click = false)
    private RadioButton mRbListenAgain;
    /** iv_book_status */
    @ViewInject(id = R.id.iv_book_status, click = false)
    private ImageView ivBookStatus;
    /** iv_image */
    @ViewInject(id = R.id.iv_image, click = true)
    private ImageView mIvImage;
    /** tv_listenTest */
    @ViewInject(id = R.id.tv_listenTest, click = true)
    private TextView mTvListenTest;
    /** tv_share */
    @ViewInject(id = R.id.tv_share, click = true)
    private TextView mTvShare;
    /** ib_share */
    @ViewInject(id = R.id.ib_share, click = true)
    private ImageButton ibShare;
    /** iv_praise_num */
    @ViewInject(id = R.id.iv_praise_num, click = true)
    private ImageButton ibPraiseNum;
    /** ib_collect */
    @ViewInject(id = R.id.ib_collect, click = true)
    private ImageButton ibCollect;
    /** tv_buy */
    @ViewInject(id = R.id.tv_buy, click = true)
    private TextView mTvBuy;
    /** tv_exchange_code */
    @ViewInject(id = R.id.tv_exchange_code, click = true)
    private TextView tvExchangeCode;
    /** tv_collect */
    @ViewInject(id = R.id.tv_collect, click = true)
    private TextView mTvCollect;
    /**
     * Share bar, visible on every tab except the comment tab, where llComment replaces it.
     */
    @ViewInject(id = R.id.ll_share, click = false)
    private LinearLayout llShare;
    /**
     * Comment bar; onCheckedChanged makes it visible only while the comment tab is checked.
     */
    @ViewInject(id = R.id.ll_comment, click = false)
    private LinearLayout llComment;

    /**
     * Looks like an input field, but onCreate sets its input type to TYPE_NULL and gives it a
     * click listener, so it opens ActComment instead of taking typed text.
     */
    @ViewInject(id = R.id.txt_comment, click = false)
    private EditText txtComment;
    @ViewInject(click = true, id = R.id.bt_sub_comment)
    private Button btnSubComment;

    /** mDescription */
    private FmBDDescription mDescription;
    /** mChapterList */
    private FmBDChapterList mChapterList;
    /** mBookComment */
    private FmBDBookComment mBookComment;
    /** mRelativeBook */
    private FmBDRelativeBook mRelativeBook;

    private FmBDListenAgain mListenAgain;

    /** mId */
    private String mId;
    /** mBean */
    private BookBean mBean;
    private String commentContent;
    /**
     * Comment chosen as a reply target, set by onClickReplay from the comment fragment; the Back
     * key and setInitComment reset it to null.
     */
    private CommentBean commentBean = null;

    /**
     * True when the launch extras carried "_flag", the ID of a chapter to resume. setViews then
     * opens ActPlay at that chapter, and clears this flag on later loads so the jump happens only
     * after the first load.
     */
    private boolean isRecord;
    /**
     * Chapter ID taken from the "_flag" extra, matched against the book's chapter IDs in setViews.
     */
    private String mChapterId;
    /**
     * Playback position forwarded to ActPlay as "Integral". The value -1 means none was supplied,
     * and the extra is then left out of the play bundle.
     */
    private int mCurrPosition = -1;

    /** 动画 */
    private ObjectAnimator mAnimator;
    /** 音频service */
    private MusicService mMusicService;
    /**
     * Built lazily by refreshState; draws the playing book's cover as a circle and shows the play
     * icon while loading, for an empty URI and on failure.
     */
    private DisplayImageOptions mPlayIconOptions;

    /**
     * Registers the notification-cancel receiver and turns the comment field into a button; view
     * fields are used here, so the ViewInject fields must already be bound by the time
     * setContentView returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_detail);

        // mReceiver
        IntentFilter filter = new IntentFilter("com.notification.cancel");
        // Stays registered for the activity's whole life; onDestroy unregisters it.
        registerReceiver(mBroadcastReceiver, filter);

        //点击评论跳转到发表评论
        txtComment.setInputType(EditorInfo.TYPE_NULL);
        txtComment.setFocusable(true);
        txtComment.setFocusableInTouchMode(true);
        txtComment.requestFocus();
        txtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs mBean, which is set only by a successful detail response; "to" and
                // "modelid" both carry the book ID, the same bundle btnSubComment sends.
                Bundle bundle = new Bundle();
                bundle.putString("type", "book");
                bundle.putString("to", mBean.getID());
                bundle.putString("modelid", mBean.getID());
                turnToActivity(ActComment.class, bundle, false);
            }
        });

        // Turns on debug logging for the analytics SDK.
        MobclickAgent.setDebugMode(true);
    }

    /**
     * A Back key event, both key-down and key-up, clears the comment text, restores the hint and
     * drops any reply target. Normal dispatch then still runs, so Back keeps its usual effect.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            txtComment.setText("");
            txtComment.setHint("评论");
            commentBean = null;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the book ID from the Constant.TAG extra. A "_flag" extra marks a resume-listening
     * launch and holds the chapter ID, and "Integral" optionally holds the position, but only
     * alongside "_flag".
     */
    @Override
    protected void initViews() {
        super.initViews();

        // mId
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.TAG)) {
            mId = bundle.getString(Constant.TAG);
            if (bundle.containsKey("_flag")) {
                isRecord = true;
                mChapterId = bundle.getString("_flag");
                if (bundle.containsKey("Integral")) {
                    mCurrPosition = bundle.getInt("Integral");
                }
            }
        }
        // TextUtils.isEmpty covers both a missing extra (null) and an empty ID, and either one
        // closes the screen before anything loads.
        if (TextUtils.isEmpty(mId)) {
            finish();
        } else {
            // mBar
            mBar.setBgColor(Color.parseColor("#A2825C"));
            mBar.setTitleColor(Color.WHITE);
        }
    }

    /**
     * Fetches the book detail. UserId is added only for logged-in users, and the book ID is always
     * sent. Only the first element of the response's data list is used.
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        if (ShareCookie.isLoginAuth()) {
            params.put("UserId", ShareCookie.getUserId());
        }
        params.put("BookId", mId);

        // 对是否为空进行了验证
        if (mId == "") {
            ToastUtil.showMessage("书籍数据为空，你重新选择");
        } else {
            params.put("device", "android");
            client.get(HttpUrl.getUrl("services/GetBookDetail.aspx"), params, new HttpCallBack() {

                @Override
                public void onHttpSuccess(Object result) {
                    // The waiting dialog opened in onHttpStarted is closed on both success and
                    // failure.
                    dismissWaitingDialog();

                    BookEntity entity = (BookEntity) result;
                    // A null entity or an empty data list is ignored without a message; mBean and
                    // the views keep whatever the previous load set.
                    if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                        mBean = entity.getData().get(0);
                        setViews();
                    }
                }

                @Override
                public void onHttpStarted() {
                    showWaitingDialog();
                }

                @Override
                public void onHttpFailure(Exception e, String strMsg) {
                    dismissWaitingDialog();

                    if (!TextUtils.isEmpty(strMsg)) {
                        ToastUtil.showMessage(strMsg);
                    } else {
                        ToastUtil.showMessage("获取数据失败");
                    }
                }
            }, BookEntity.class);
        }

    }

    /** 设置界面的值 */
    private void setViews() {

        // 统计浏览书籍事件
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bookname", mBean.getBookName());
        map.put("bookid", mBean.getID());
        // Runs on every successful load, and loadData runs on every resume, so each return to this
        // screen logs another BrowseBook event.
        MobclickAgent.onEvent(this, "BrowseBook", map);

        // 求试听章节的交集
        List<ChapterBean> list = new ArrayList<ChapterBean>();
        // Builds the trial chapters by checking each audition ID against every chapter ID. The
        // result follows audition-ID order, and a repeated ID adds the chapter again; for example,
        // audition IDs [c3, c1] with chapters c1..c5 give [c3, c1].
        for (String id : mBean.getAuditionIDS()) {
            for (ChapterBean bean : mBean.getChapters()) {
                if (TextUtils.equals(id, bean.getID())) {
                    list.add(bean);
                }
            }
        }
        // Only these three status values set a badge; any other value leaves the image as the
        // layout or an earlier load left it.
        if (mBean.getColumnBookStatus().equals("limitBorrow")) {
            ivBookStatus.setImageResource(R.drawable.icon_book_borrow);
        } else if (mBean.getColumnBookStatus().equals("limitDiscount")) {
            ivBookStatus.setImageResource(R.drawable.icon_book_discount);
        } else if (mBean.getColumnBookStatus().equals("limitFree")) {
            ivBookStatus.setImageResource(R.drawable.icon_book_free);
        }
        // 判断图书是否购买过
        if (mBean.getIsBuyed().equals("1")) {

            mTvBuy.setVisibility(View.GONE);
            tvExchangeCode.setVisibility(View.GONE);

        }
        // For "show" books only the redeem-code button is hidden; the buy button depends on the
        // purchase check above.
        if (mBean.getType().equals("show")) {
            tvExchangeCode.setVisibility(View.GONE);
        }
        // The trial list is stored on the bean, so the fragments and ActPlay, which receive the
        // whole bean, see it too.
        mBean.setmTestChapters(list);

        // Fragments are created once and reused across reloads. If mDescription already exists
        // this is a reload, so isRecord is cleared and the resume jump at the end runs only after
        // the first load.
        if (mDescription == null) {
            mDescription = new FmBDDescription();
        } else {
            isRecord = false;
        }
        if (mChapterList == null) {
            mChapterList = new FmBDChapterList();
        }
        if (mRelativeBook == null) {
            mRelativeBook = new FmBDRelativeBook();
        }
        if (mListenAgain == null) {
            mListenAgain = new FmBDListenAgain();
        }
        if (mBookComment == null) {
            mBookComment = new FmBDBookComment();
        }
        // Every load pushes the fresh bean into all five fragments, including ones not on screen.
        mDescription.setmBean(mBean);
        mChapterList.setmBean(mBean);
        mRelativeBook.setmBean(mBean);
        mListenAgain.setmBean(mBean);
        mBookComment.setmBean(mBean);

        // Listeners are attached only after the fragments exist, because onCheckedChanged hands
        // those fragments to the fragment manager.
        mRbDescription.setOnCheckedChangeListener(this);
        mRbChapterList.setOnCheckedChangeListener(this);
        mRbBookComment.setOnCheckedChangeListener(this);
        mRbRelativeBook.setOnCheckedChangeListener(this);
        mRbListenAgain.setOnCheckedChangeListener(this);

        // mBar
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
        mBar.setTitle(mBean.getBookName());

        // 图书相关信息
        mTvTitle.setText("名称 : " + mBean.getBookName());
        mTvPrice.setText("￥ " + mBean.getPrice());
        // setFlags replaces the paint's flags with strike-through alone, so the original price is
        // drawn crossed out.
        mTvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mTvPriceOrign.setText("￥ " + mBean.getOriginalPrice());
        mTvActor.setText("演播 : " + mBean.getReader());
        mTvAuthor.setText("作者 : " + mBean.getBookAuthor());
        mTvCategory.setText("类别 : " + mBean.getBookTypeName());
        // Appending "" turns the counts into strings; sendPraise and collect later parse these
        // labels back as integers.
        tvCollectNum.setText(mBean.getCollectNum() + "");
        tvPraiseNum.setText(mBean.getPraiseNum() + "");
        tvShareNum.setText(mBean.getShareNum() + "");
        if (!StringUtil.isEmpty(mBean.getCover())) {
            ImageLoader.getInstance().displayImage(mBean.getCover(), mIvImage, mImageOptions);
        }

        // 免费或已购买时隐藏试听
        if (Double.parseDouble(mBean.getPrice()) == 0 || TextUtils.equals(mBean.getIsBuyed(), "1")) {
            mTvListenTest.setVisibility(View.GONE);
        }

        // A collection flag of "1" shows the collect button as selected; collect flips both the
        // flag and this state after each successful call.
        if (TextUtils.equals(mBean.getCollectioninfo(), "1")) {
            mTvCollect.setSelected(true);
        } else {
            mTvCollect.setSelected(false);
        }

        // 默认显示章节列表
        mRbChapterList.setChecked(true);

        // 找到接着听的指定那一章
        if (isRecord) {
            for (int i = 0; i < mBean.getChapters().size(); i++) {
                if (TextUtils.equals(mBean.getChapters().get(i).getID(), mChapterId)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(Constant.TAG, i);
                    bundle.putSerializable(Constant.OBJECT, mBean);
                    if (mCurrPosition != -1) {
                        bundle.putInt("Integral", mCurrPosition);
                    }
                    turnToActivity(ActPlay.class, bundle, false);
                    break;
                }
            }
        }
    }

    /**
     * Only the newly checked button acts; the callback for the button being unchecked is ignored.
     * The comment tab shows the comment bar and every other tab shows the share bar.
     * commitAllowingStateLoss lets the swap go through even if it happens after the activity's
     * state was saved.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (buttonView == mRbDescription) {
                llComment.setVisibility(View.GONE);
                llShare.setVisibility(View.VISIBLE);
                if (mDescription == null) {
                    mDescription = new FmBDDescription();
                    mDescription.setmBean(mBean);
                }

                getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, mDescription)
                        .commitAllowingStateLoss();

            } else if (buttonView == mRbChapterList) {
                llComment.setVisibility(View.GONE);
                llShare.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, mChapterList)
                        .commitAllowingStateLoss();
            } else if (buttonView == mRbBookComment) {
                llShare.setVisibility(View.GONE);
                llComment.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, mBookComment)
                        .commitAllowingStateLoss();
            } else if (buttonView == mRbRelativeBook || buttonView == mRbListenAgain) {
                llComment.setVisibility(View.GONE);
                llShare.setVisibility(View.VISIBLE);
                // The relative-book and listen-again tabs share one branch and differ only in the
                // fragment picked by the ternary.
                getSupportFragmentManager().beginTransaction().replace(R.id.ll_content,
                        buttonView == mRbRelativeBook ? mRelativeBook : mListenAgain).commitAllowingStateLoss();
            }

        }
    }

    /**
     * Matches injected views by identity, and the navigation bar's left and right layouts by ID.
     * The left layout closes the screen; the right one opens ActPlay with no extras.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v == ibShare) {
            // The share icon and the share text open the same dialog, and its choices end in
            // showShare.
            new ShareDialog(this, mShareListener).show();
        } else if (v == mTvShare) {
            new ShareDialog(this, mShareListener).show();
        } else if (v == mTvBuy) {
            // Buying needs a logged-in user; otherwise the login screen opens and this screen
            // stays underneath.
            if (ShareCookie.isLoginAuth()) {
                doBuy();
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == tvExchangeCode) {
            if (ShareCookie.isLoginAuth()) {
                Bundle bundle = new Bundle();
                bundle.putString(Constant.TAG, mBean.getID());
                turnToActivity(ActExchangeCode.class, bundle, false);
            } else {
                turnToActivity(ActLogin.class, false);
            }
        } else if (v == ibCollect) {
            if (ShareCookie.isLoginAuth()) {
                // A collected book ("1") calls collect(true) to remove it; otherwise
                // collect(false) adds it. mTvCollect below follows the same rule.
                if (TextUtils.equals(mBean.getCollectioninfo(), "1")) {
                    collect(true);
                } else {
                    collect(false);
                }
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == mTvCollect) {
            if (ShareCookie.isLoginAuth()) {
                if (TextUtils.equals(mBean.getCollectioninfo(), "1")) {
                    collect(true);
                } else {
                    collect(false);
                }
            } else {
                turnToActivity(ActLogin.class, false);
            }

        } else if (v == mTvListenTest) {
            // Trial play opens ActPlay at index 0 with "_flag" true. A book with no chapters at
            // all and a book with chapters but no trial chapters get different messages.
            if (mBean.getChapters().size() > 0) {
                if (mBean.getmTestChapters().size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(Constant.TAG, 0);
                    bundle.putSerializable(Constant.OBJECT, mBean);
                    bundle.putBoolean("_flag", true);
                    turnToActivity(ActPlay.class, bundle, false);
                } else {
                    ToastUtil.showMessage("此书没有可以试听的章节");
                }
            } else {
                ToastUtil.showMessage("没有可播放的章节");
            }

        } else if (v.getId() == R.id.layout_right) {
            turnToActivity(ActPlay.class, false);

        } else if (v == mIvImage) {
            if (ShareCookie.isLoginAuth()) {
                double price = Double.parseDouble(mBean.getPrice());
                if (!TextUtils.equals(mBean.getIsBuyed(), "1") && price > 0) {
                    ToastUtil.showMessage("您还未购买此书籍");
                } else if (mBean.getChapters().size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(Constant.TAG, 0);
                    bundle.putSerializable(Constant.OBJECT, mBean);
                    bundle.putBoolean("_flag", false);
                    turnToActivity(ActPlay.class, bundle, false);
                } else {
                    ToastUtil.showMessage("没有可播放的章节");
                }
            } else {
                turnToActivity(ActLogin.class, false);
            }
        } else if (v == btnSubComment) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "book");
            bundle.putString("to", mBean.getID());
            bundle.putString("modelid", mBean.getID());
            turnToActivity(ActComment.class, bundle, false);
        }else if (v == ibPraiseNum) {
            if (!ShareCookie.isLoginAuth()){
                turnToActivity(ActLogin.class,false);
            }else {
                String userid = ShareCookie.getUserId();
                sendPraise(mBean, userid);
            }

        }

    }

    //点赞
    public void sendPraise(final BookBean bean, String userid) {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("modelid", bean.getID());
        params.put("userid", userid);
        params.put("type", "book");

        client.get(HttpUrl.getUrl("services/Praise.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object result) {
                // The count starts from the label text, except that a bean count of "0" always
                // writes 1. For example, bean "0" shows 1 after each praise, while bean "5" shown
                // as 5 becomes 6 and then 7.
                int num = 1;
                if (!bean.getPraiseNum().equals("0")) {
                    num = Integer.parseInt(tvPraiseNum.getText().toString().trim()) + 1;
                }
                tvPraiseNum.setText(Integer.toString(num));
                ToastUtil.showMessage("点赞成功");
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("网络不给力，请重新赞");
                }
            }
        }, BaseEntity.class);
    }

    /**
     * @param canel true为取消收藏
     */
    private void collect(final boolean canel) {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("UserId", ShareCookie.getUserId());
        String url;
        // Adding sends BookId to CollectBook; removing sends BookIds to DeleteCollection. Both
        // send UserId, so a logged-in user is required, and onClick checks for one.
        if (!canel) {
            // 收藏
            params.put("BookId", mBean.getID());
            url = HttpUrl.getUrl("services/CollectBook.aspx");
        } else {
            // 取消收藏
            params.put("BookIds", mBean.getID());
            url = HttpUrl.getUrl("services/DeleteCollection.aspx");
        }
        client.get(url, params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object result) {
                // The counter moves by one from the displayed text, and the bean flag and button
                // state flip, so the next tap takes the opposite branch. For example, 12 shown
                // becomes 13 with flag "1" after collecting, and 13 becomes 12 with flag "0" after
                // removing.
                if (canel) {
                    // 取消收藏
                    int num = Integer.parseInt(tvCollectNum.getText().toString()) - 1;
                    tvCollectNum.setText(Integer.toString(num));
                    mBean.setCollectioninfo("0");
                    mTvCollect.setSelected(false);

                    ToastUtil.showMessage("取消收藏");
                } else {
                    // 收藏
                    int num = Integer.parseInt(tvCollectNum.getText().toString()) + 1;
                    tvCollectNum.setText(Integer.toString(num));
                    mBean.setCollectioninfo("1");
                    mTvCollect.setSelected(true);

                    ToastUtil.showMessage("收藏成功");
                }

            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("操作失败");
                }
            }
        }, BaseEntity.class);
    }

    /**
     * 购买
     */
    private void doBuy() {
        // A price that parses to 0 adds the book straight to the purchased list. Paid books open
        // ActBookPay with the ID, name and price as string extras.
        if (Double.parseDouble(mBean.getPrice()) == 0) {
            addBuyedBook();
        } else {

            Bundle bundle = new Bundle();

            bundle.putString("book_ID", mBean.getID());
            bundle.putString("book_name", mBean.getBookName());
            bundle.putString("book_price", mBean.getPrice());
            turnToActivity(ActBookPay.class, bundle, false);
        }

    }

    /**
     * 免费书籍直接加入已购买
     */
    private void addBuyedBook() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("UserID", ShareCookie.getUserId());
        params.put("BookId", mBean.getID());
        client.get(HttpUrl.getUrl("services/addBuyedBook.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object result) {
                dismissWaitingDialog();

                mTvBuy.setVisibility(View.GONE);
                tvExchangeCode.setVisibility(View.GONE);
                ToastUtil.showMessage("已添加至已购买中");
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                dismissWaitingDialog();

                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("操作失败");
                }
            }
        }, BaseEntity.class);
    }

    /**
     * Each dialog choice maps to one ShareSDK platform name, and all of them go through showShare.
     */
    private ShareDialog.ShareListener mShareListener = new ShareDialog.ShareListener() {

        @Override
        public void shareWxFriends() {
            showShare(WechatMoments.NAME);
        }

        @Override
        public void shareWx() {
            showShare(Wechat.NAME);
        }

        @Override
        public void shareTentent() {
            showShare(TencentWeibo.NAME);
        }

        /** 新浪微博 */
        @Override
        public void shareSina() {
            showShare(SinaWeibo.NAME);
        }
    };

    /**
     * Edge length in pixels of the square thumbnail doShare makes from the cover.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Builds WeChat share parameters from the book name, introduction and a square thumbnail of
     * the cover, then shares on the given platform. The cover is read through a blocking stream on
     * the calling thread. If the URL is malformed or the read fails, the stack trace is printed
     * and the share goes ahead without image data.
     */
    private void doShare(Platform platform) {
        showWaitingDialog();
        // 分享
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setTitle(mBean.getBookName());
        sp.setText(mBean.getIntroduction());
        sp.setShareType(4);
        String imgUrl = mBean.getCover();
        try {
            Bitmap bmp = BitmapFactory.decodeStream(new URL(imgUrl).openStream());
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // The full-size bitmap is recycled as soon as it is scaled; only the 150×150 thumbnail
            // goes into the share parameters.
            bmp.recycle();
            sp.imageData = thumbBmp;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        platform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, final Throwable arg2) {
                dismissWaitingDialog();
                // Toasts are posted through runOnUiThread, so they run on the UI thread whichever
                // thread delivers the callback.
                runOnUiThread(new Runnable() {

                    public void run() {
                        ToastUtil.showMessage(arg2.getMessage());
                    }
                });

            }

            @Override
            public void onComplete(Platform arg0, int arg1, final HashMap<String, Object> arg2) {
                dismissWaitingDialog();
                ToastUtil.showMessage("分享成功");
                runOnUiThread(new Runnable() {

                    public void run() {
                        ToastUtil.showMessage(arg2.toString());
                    }
                });
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                dismissWaitingDialog();
            }
        });
        platform.share(sp);
        // The waiting dialog is also closed right after share returns, not only in the callbacks.
        dismissWaitingDialog();
    }

    /**
     * 静默分享到指定平台
     * 
     * @param platformName
     */
    private void showShare(final String platformName) {
        String jumpUrl = HttpUrl.getShareBookUrl(mBean.getID());
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle("《" + mBean.getBookName() + "》去听-您随身的有声书店");
        oks.setTitleUrl(jumpUrl);
        oks.setText("《" + mBean.getBookName() + "》去听-您随身的有声书店" + jumpUrl);
        String imgUrl = mBean.getCover();

        oks.setImageUrl(imgUrl);
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(jumpUrl);
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(this.getString(R.string.app_name));
        oks.setPlatform(platformName);
        // Silent mode with a fixed platform sends the share directly instead of opening the edit
        // page first.
        oks.setSilent(true);
        oks.setDialogMode();

        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, final Throwable arg2) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        ToastUtil.showMessage("分享失败" + arg2.getMessage());
                    }
                });
            }

            @Override
            public void onComplete(Platform arg0, int arg1, final HashMap<String, Object> arg2) {
                // The share count is reported to the server before the success toast is queued.
                submitShareNum();

                runOnUiThread(new Runnable() {

                    public void run() {
                        ToastUtil.showMessage("分享成功");
                    }
                });
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        ToastUtil.showMessage("分享取消");
                    }
                });
            }
        }); // 启动分享GUI
        oks.show(this);

    }

    // 提交分享次数
    private void submitShareNum() {
        String userid = "0";
        if (ShareCookie.isLoginAuth()) {
            userid = ShareCookie.getUserId();
        }
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("type", "book");
        params.put("userid", userid);
        params.put("modelid", mBean.getID());

        Log.i("devuser", "services/Share.aspx");

        client.get(HttpUrl.getUrl("services/Share.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object result) {
                int num = 1;
                if (!mBean.getShareNum().equals("0")) {
                    num = Integer.parseInt(mBean.getShareNum()) + 1;
                }
                mBean.setShareNum(Integer.toString(num));
                tvShareNum.setText(Integer.toString(num));
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
            }
        }, BaseEntity.class);
    }

    /**
     * Refetches the detail and reruns setViews on every resume. It also binds MusicService the
     * first time; later resumes only refresh the play icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        loadData();

        // refreshState needs mMusicService, so on the first resume it runs from onServiceConnected
        // instead of here.
        if (mMusicService == null) {
            try {
                Intent intent = new Intent(ActBookDetail.this, MusicService.class);
                // Any exception from binding is swallowed; mMusicService then stays null and the
                // next resume tries to bind again.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {}
        } else {
            refreshState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /** 刷新 */
    private void refreshState() {
        // 封面
        if (mPlayIconOptions == null) {
            mPlayIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_enter_play)
                    .showImageForEmptyUri(R.drawable.icon_enter_play)
                    .showImageOnFail(R.drawable.icon_enter_play)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        BookBean bean = mMusicService.getBookBean();
        if (bean != null) {
            if (!StringUtil.isEmpty(bean.getCover())) {
                ImageLoader.getInstance().displayImage(bean.getCover(), mBar.getRightImage(), mPlayIconOptions);
            }
            // 播放动画
            if (mMusicService.getIsPlaying()) {
                setPlayAnim(true, false);
            } else {
                setPlayAnim(false, false);
            }
        }

    }

    /** 设置播放动画 */
    private void setPlayAnim(boolean play, boolean toStar) {
        if (mAnimator == null) {
            mAnimator = ObjectAnimator.ofFloat(mBar.getRightImage(), "rotation", new float[] {mBar.getRightImage().getRotation(), 360 }).setDuration(50000);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatMode(ObjectAnimator.RESTART);
            mAnimator.setRepeatCount(Integer.MAX_VALUE);
        }
        if (play) {
            float f = mBar.getRightImage().getRotation();
            if (toStar) {
                f = 0;
            }
            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mAnimator.setFloatValues(f, mBar.getRightImage().getRotation() + 360);
            mAnimator.start();
        } else {
            // Cancel leaves the image at whatever angle it reached, which the next play call
            // starts from.
            mAnimator.cancel();
        }
    }

    /** mBroadcastReceiver */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.notification.cancel")) {

            }
        }

    };
    /** mMusicService */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MyBinder) service).getService();

            // 刷新
            refreshState();
        }
    };

    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mConnection != null && mMusicService != null) {
            // Pairs with the bindService call made on the first resume; a screen closed in
            // initViews (no book ID) never resumed and never bound.
            unbindService(mConnection);
        }
        // The animator repeats almost without end, so it is cancelled here rather than left
        // running on the navigation bar's image.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Callback from FmBDBookComment's OnClickItemReplayListener; it only stores the chosen comment
     * in commentBean.
     */
    @Override
    public void onClickReplay(CommentBean bean) {
        commentBean = bean;
    }
    /**
     * Empties the comment field, restores its hint, drops the reply target and clears focus, the
     * same reset the Back key does plus clearing focus.
     */
    private void setInitComment(){
        commentBean = null;
        txtComment.setText("");
        txtComment.setHint("评论");
        txtComment.clearFocus();
    }
}
