/*
 * Shows one circle's detail page: its header (cover, title, counts, join state), the first few
 * members and a pull-to-refresh list of comments that can be text or recorded voice. initViews
 * reads the circle id from the intent and fires three independent requests: detail, members and
 * comments. Their callbacks fill circleBean, memberAdapter and commentList. Posting a comment,
 * praising and joining each send a request and then refresh local state, and comment posts refetch
 * the whole comment list. The reply target lives in currentComment and type, and initKeyBoard
 * resets both. Voice playback requests audio focus before MediaManager plays a clip and gives it
 * up on completion, permanent focus loss or destroy, while playView tracks which play icon to
 * reset.
 */
package com.android.jacoustic.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.CircleMemberAdapter;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.CircleBean;
import com.android.jacoustic.bean.CircleEntity;
import com.android.jacoustic.bean.CirecleMemberEntity;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.CommentEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.FileUtil;
import com.android.jacoustic.util.MediaManager;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.AudioRecordButton;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.FastblurBitmapDisplayer;
import com.android.jacoustic.view.KeyBoardLinearLayout;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.PullListView.PullListViewListener;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles clicks both for the injected views marked click = true and for the navigation bar's left
 * and right areas. It also receives PullListView's refresh and load-more callbacks.
 */
public class ActCircleDetail extends BaseActivity implements OnClickListener,
        PullListViewListener {

    /**
     * Stays null until the detail request returns a non-empty list. The join and anchor-image
     * click paths check for null before using it.
     */
    private CircleBean circleBean;
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.mgv_circle_member)
    private MyGridView mgvCircleMember;

    @ViewInject(id = R.id.iv_circle_detail_bg)
    private ImageView circleDetailBg;

    @ViewInject(id = R.id.tv_circle_info)
    private TextView tvCircleInfo;

    @ViewInject(id = R.id.tv_circle_content)
    private TextView tvCircleContent;

    @ViewInject(click = true, id = R.id.bt_sub_comment)
    private Button btnSubComment;

    @ViewInject(id = R.id.txt_comment)
    private EditText txtComment;

    @ViewInject(id = R.id.cb_comment_type)
    private CheckBox cbComment;

    @ViewInject(click = true, id = R.id.btn_join)
    private Button btnJoin;

    @ViewInject(click = true, id = R.id.iv_anchor_img)
    private ImageView ivAnchorImg;

    @ViewInject(click = true, id = R.id.iv_praise)
    private ImageButton ibPraise;

    @ViewInject(id = R.id.ib_all_member)
    private ImageButton ibAllMember;

    @ViewInject(id = R.id.tv_praise_num)
    private TextView tvPraiseNum;

    @ViewInject(id = R.id.tv_comment_num)
    private TextView tvCommentNum;

    @ViewInject(id = R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(id = R.id.pull_list)
    private PullListView pullListViewComment;

    @ViewInject(id = R.id.keybord_layout)
    private KeyBoardLinearLayout keyBoardLinearLayout;

    @ViewInject(id = R.id.btn_voice)
    private AudioRecordButton btnVoice;

    private CircleMemberAdapter memberAdapter;
    /**
     * Backs the comment list. It reads the outer commentList directly, so any change to that list
     * needs notifyDataSetChanged to show.
     */
    private ListAdapter mAdapter;

    /**
     * Circle id taken from the intent extras under Constant.TAG. It is sent as the detail "id",
     * the members "circleid" and the comments "modelid", and it is the default "to" for new
     * comments.
     */
    private String cID;
    /**
     * Comment type sent with new comments: "circle" for a top-level comment, "recircle" after a
     * reply button is tapped. initKeyBoard puts it back to "circle".
     */
    private String type;
    /**
     * The only store of comment rows. putData refills it, getView also scans it to find the
     * comment a reply points to, and sendCommentPraise updates praise counts in place.
     */
    private List<CommentBean> commentList = new ArrayList<CommentBean>();

    /**
     * putData clears commentList only while this is 1. The initializer and onPullRefresh are the
     * only assignments, and both set 1, so every putData call replaces the list rather than
     * appending.
     */
    private int mPageIndex = 1;
    private int maxLength = 250;
    private MyGridView memberGrid;
    private TextView tvAllMember;
    private int mTotal;

    /**
     * When non-null, new comments are sent with this comment's id as "to" instead of the circle
     * id. The reply buttons set it (the praise buttons keep their comment to themselves). It stays
     * set until initKeyBoard clears it.
     */
    private CommentBean currentComment;
    /**
     * The comment whose content was last handed to MediaManager.playSound; for voice comments the
     * content string is what gets played.
     */
    private CommentBean voicePlayComment;
    private DisplayImageOptions mBackOptions;
    /**
     * Play icon currently showing the listening drawable. It is switched back to the plain voice
     * drawable when another clip starts or when abandonFocus runs.
     */
    private View playView;
    /**
     * Assigned in onCreate. requestFocus, abandonFocus and the focus listener all dereference it,
     * so playback or destroy before onCreate finishes would fail.
     */
    private AudioManager am;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_circle_detail);

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);// 获得一个AudioManager对象

        // Reacts to the soft keyboard closing. In text mode initKeyBoard runs, which discards the
        // typed text and any reply target. In voice mode the keyboard is only hidden again.
        keyBoardLinearLayout.setOnKeyBoardChangeListener(new KeyBoardLinearLayout.OnKeyBoardChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {

                switch (state) {

                    case KeyBoardLinearLayout.KEYBOARD_STATE_SHOW: {  //键盘弹出
                        Log.i("quting", "键盘显示");
                        break;
                    }

                    case KeyBoardLinearLayout.KEYBOARD_STATE_HIDE: {  //键盘隐藏
                        Log.i("quting", "键盘隐藏");
                        if (txtComment.getVisibility() == View.VISIBLE) {
                            initKeyBoard();
                        } else {
                            hideKeyBoard();
                        }
                        break;
                    }
                }
            }
        });

        // Fires when the record button finishes a clip, passing its length in seconds and the
        // saved file path. The login check happens here because recording itself needs no login.
        btnVoice.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {

            public void onFinished(float seconds, String filePath) {
                Log.i("quting", "file : " + seconds + filePath);
                if (!ShareCookie.isLoginAuth()) {
                    ToastUtil.showMessage("请先登录再发表评论");
                } else {
                    sendVoiceComment(filePath, seconds);
                }

            }
        });
    }

    protected void initViews() {
        super.initViews();
        mBar.setTitleColor(android.graphics.Color.WHITE);
        mBar.setBackgroundImg(0);
        mBar.setRightImage(R.drawable.share_2);
        mBar.setLeftImage(R.drawable.icon_back_white);
        mBar.setLeftClick(this);
        mBar.setRightClick(this);

        // Without extras or without the id key the page cannot load anything, so it shows a toast
        // and closes.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.TAG)) {

            cID = bundle.getString(Constant.TAG);
            // The three loads run independently and may answer in any order. Their success
            // callbacks use mAdapter and memberAdapter, which are assigned just below, so they
            // rely on responses arriving after this block completes.
            loadCircleData();
            loadCircleMemberData();
            loadCommentData();
            type = "circle";
            mAdapter = new ListAdapter(this);
            memberAdapter = new CircleMemberAdapter(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against the list so the layout params resolve, but not attached (false);
            // the list adds it itself as a header below.
            View v = inflater.inflate(R.layout.layout_circle_member, pullListViewComment, false);

            // ListView headers need AbsListView.LayoutParams; full width, height wrapping the
            // member grid.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            memberGrid = (MyGridView) v.findViewById(R.id.circle_member);
            // A transparent selector removes the highlight drawn when a grid cell is pressed.
            memberGrid.setSelector(new ColorDrawable(0));
            tvAllMember = (TextView) v.findViewById(R.id.tv_all_member);
            v.setLayoutParams(params);
            memberGrid.setAdapter(memberAdapter);

            pullListViewComment.setAdapter(mAdapter);
            // Passing false for isSelectable keeps the member header from reacting as a list item.
            pullListViewComment.addHeaderView(v, null, false);
            pullListViewComment.setPullListener(this);
            pullListViewComment.setDivider(null);
            // Starting and immediately finishing a refresh puts the list in its idle state.
            // Load-more is turned off, so only pull-to-refresh is offered.
            pullListViewComment.startOnRefresh();
            pullListViewComment.onRefreshFinish();
            pullListViewComment.setPullLoadEnable(false);
            pullListViewComment.setPullRefreshEnable(true);
            // Tapping the text field while logged out opens the login screen instead of letting
            // the user type.
            txtComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ShareCookie.isLoginAuth()) {
                        turnToActivity(ActLogin.class, false);
                    }
                }
            });
            // Checked means text mode (field shown, record button gone); unchecked means voice
            // mode, which also hides the keyboard. Calling setChecked with the value it already
            // has does not notify the listener again, so these calls do not recurse.
            cbComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Log.i("quting", "pencil:" + isChecked);
                        cbComment.setChecked(isChecked);
                        txtComment.setVisibility(View.VISIBLE);
                        btnVoice.setVisibility(View.GONE);
                    } else {
                        Log.i("quting", "voice:" + isChecked);
                        cbComment.setChecked(isChecked);
                        btnVoice.setVisibility(View.VISIBLE);
                        txtComment.setVisibility(View.GONE);
                        hideKeyBoard();
                    }
                }
            });
        } else {
            ToastUtil.showMessage("圈子不在了");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Stops any clip still playing and gives back audio focus before the activity goes away.
        abandonFocus();
        super.onDestroy();
    }

    private void loadCircleData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        // Logged-out users are sent as "-1" so the detail request always carries a userid.
        String userid = "-1";
        if (ShareCookie.isLoginAuth()) {
            userid = ShareCookie.getUserId();
        }
        params.put("userid", userid);
        params.put("type", "circle");
        params.put("id", cID);
        client.get(HttpUrl.getUrl("services/getDiscoverDetail.aspx"), params,
                new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(Object obj) {
                        dismissWaitingDialog();
                        CircleEntity entity = (CircleEntity) obj;

                        // Only the first element is used. A null or empty response leaves
                        // circleBean and the header untouched, and setViews is not called.
                        if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                            circleBean = entity.getData().get(0);
                            setViews();
                        }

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
                            ToastUtil.showMessage("关注失败");
                        }

                    }
                }, CircleEntity.class);
    }

    /**
     * Fills the header from circleBean and builds the image options. mBackOptions blurs the cover
     * for the background, and mImageOptions crops avatars to a circle; the comment rows also use
     * it. Both fall back to default_head and decode as RGB_565, which stores two bytes per pixel
     * instead of four.
     */
    private void setViews() {

        mBackOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head).cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FastblurBitmapDisplayer(0, 100))
                .build();
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new CircleBitmapDisplayer()).build();

        // The same cover URL feeds both the round anchor image and the blurred background. With no
        // cover, both keep whatever they already show.
        if (!StringUtil.isEmpty(circleBean.getCoverImg())) {
            ImageLoader.getInstance().displayImage(circleBean.getCoverImg(), ivAnchorImg, mImageOptions);
            ImageLoader.getInstance().displayImage(circleBean.getCoverImg(), circleDetailBg, mBackOptions);
        }

        tvTitle.setText(circleBean.getTitle());
        tvPraiseNum.setText(circleBean.getPraiseNum());
        tvCommentNum.setText(circleBean.getCommentNum());
        tvCircleContent.setText(circleBean.getContent());
        // Registered here rather than in initViews because it needs the circle's id and title,
        // which exist only once the detail has loaded.
        tvAllMember.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(Constant.TAG, circleBean.getID());
                bundle.putString("name", circleBean.getTitle());
                turnToActivity(ActCircleMember.class, bundle, false);
            }
        });

        // A join flag of "0" means not joined; any other value is shown as joined. A logged-in
        // creator then overrides this: the button always reads as joined and stops taking clicks,
        // and onClick ignores the creator too.
        if (circleBean.getJoinFlag().equals("0")) {
            btnJoin.setText("加入");
        } else {
            btnJoin.setText("已加入");
        }
        if (ShareCookie.isLoginAuth() && circleBean.getCreateMemberID().equals(ShareCookie.getUserId())) {
            btnJoin.setText("已加入");
            btnJoin.setClickable(false);
        }


    }

    /**
     * Requests page 1 with size 4, so the header grid shows at most four members; the full list
     * opens in ActCircleMember from the "all members" link.
     */
    private void loadCircleMemberData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("PageNum", 1);
        params.put("PageSize", 4);
        params.put("circleid", cID);
        client.get(HttpUrl.getUrl("services/getCircleMembers.aspx"), params,
                new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(Object obj) {
                        dismissWaitingDialog();
                        CirecleMemberEntity entity = (CirecleMemberEntity) obj;

                        if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                            memberAdapter.putData(entity.getData());
                            memberAdapter.notifyDataSetChanged();
                        }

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
                            ToastUtil.showMessage("关注失败");
                        }

                    }
                }, CirecleMemberEntity.class);
    }

    /**
     * Fetches all comments for the circle in one request, with no page number. The list is
     * reversed before display, so a response [a, b, c] is shown as c, b, a. The pull list's
     * loading and refresh states are ended on both success and failure.
     */
    private void loadCommentData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("modelid", cID);
        params.put("type", "circle");
        client.get(HttpUrl.getUrl("services/getComments.aspx"), params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(Object obj) {
                        dismissWaitingDialog();
                        pullListViewComment.onLoadFinish();
                        pullListViewComment.onRefreshFinish();
                        pullListViewComment.computeScroll();
                        CommentEntity entity = (CommentEntity) obj;


                        // A null or empty response does not call putData, so the list keeps its
                        // current rows, including the cleared state left by sendComment.
                        if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                            List<CommentBean> list = entity.getData();
                            Collections.reverse(list);
                            mAdapter.putData(list);
                        }

                    }

                    @Override
                    public void onHttpStarted() {
                    }

                    @Override
                    public void onHttpFailure(Exception e, String msg) {
                        dismissWaitingDialog();
                        pullListViewComment.onLoadFinish();
                        pullListViewComment.onRefreshFinish();
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showMessage(msg);
                        } else {
                            ToastUtil.showMessage("获取数据失败");
                        }

                    }
                }, CommentEntity.class);
    }

    /**
     * Injected views are matched by identity. The navigation bar areas are matched by id because
     * they belong to NavigationBar rather than this layout. The right area only shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == btnSubComment) {
            if (ShareCookie.isLoginAuth()) {
                sendComment();
            } else {
                turnToActivity(ActLogin.class, false);
            }
        } else if (v.getId() == R.id.layout_left) {
            this.finish();
        } else if (v.getId() == R.id.layout_right) {
            ToastUtil.showMessage("分享按钮");
        } else if (v == btnJoin) {
            if (ShareCookie.isLoginAuth()) {
                // Does nothing while the detail is still loading or when the user created the
                // circle; creators cannot leave their own circle.
                if (circleBean == null || circleBean.getCreateMemberID().equals(ShareCookie.getUserId())) {

                } else {
                    joinCircle();
                }
            } else {
                turnToActivity(ActLogin.class, false);
            }
        } else if (v == ivAnchorImg) {
            Bundle bundle = new Bundle();
            bundle.putString(Constant.TAG, cID);
            // Only the circle's creator is taken to the edit screen; for everyone else the tap
            // does nothing.
            if (circleBean != null && circleBean.getCreateMemberID().equals(ShareCookie.getUserId())) {
                turnToActivity(ActCircleEdit.class, bundle, false);
            }
        } else if (v == ibPraise) {
            if (ShareCookie.isLoginAuth()) {
                sendPraise();
            } else {
                turnToActivity(ActLogin.class, false);
            }
        }
    }

    /**
     * Toggles membership: flag "0" sends operation "in", anything else "out". On success the flag
     * and button text flip locally, and the member grid is emptied and refetched so the change
     * appears in the first four members.
     */
    private void joinCircle() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        if (circleBean.getJoinFlag().equals("0")) { //加入圈子
            params.put("operation", "in");
        } else {
            params.put("operation", "out");
        }

        params.put("userid", ShareCookie.getUserId());
        params.put("circleid", circleBean.getID());

        client.get(HttpUrl.getUrl("services/CircleInOrOut.aspx"), params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(Object obj) {
                        dismissWaitingDialog();


                        // The flag is read again in the callback, so the toast and new flag follow
                        // the operation that was sent, since nothing else changes the flag while
                        // the request is pending.
                        if (circleBean.getJoinFlag().equals("0")) { //加入圈子
                            ToastUtil.showMessage("加入成功");
                            btnJoin.setText("已加入");
                            circleBean.setJoinFlag("1");
                        } else {
                            ToastUtil.showMessage("退出圈子成功");
                            btnJoin.setText("加入");
                            circleBean.setJoinFlag("0");
                        }

                        memberAdapter.clearAdapter();
                        memberAdapter.notifyDataSetChanged();

                        loadCircleMemberData();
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
                            ToastUtil.showMessage("加入失败");
                        }

                    }
                }, BaseEntity.class);
    }

    /**
     * Sends no request: it resets the page index, redraws from the comments already in commentList
     * and ends the refresh animation.
     */
    @Override
    public void onPullRefresh() {
        mPageIndex = 1;
        mAdapter.notifyDataSetChanged();
        pullListViewComment.onRefreshFinish();
    }

    @Override
    public void onPullLoadMore() {

    }

    /**
     * Praises the circle itself (type "circle", modelid = circle id). On success the label shows
     * circleBean's stored count plus one, e.g. a stored "12" displays 13; circleBean's own count
     * is left as it was. parseInt throws NumberFormatException if the stored count is not a plain
     * integer.
     */
    public void sendPraise() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("modelid", cID);
        params.put("userid", ShareCookie.getUserId());
        params.put("type", "circle");

        client.get(HttpUrl.getUrl("services/Praise.aspx"), params,
                new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(Object arg0) {
                        int num = Integer.parseInt(circleBean.getPraiseNum()) + 1;
                        tvPraiseNum.setText(num + "");
                        ToastUtil.showMessage("点赞成功");
                    }

                    @Override
                    public void onHttpStarted() {
                    }

                    @Override
                    public void onHttpFailure(Exception e, String msg) {
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showMessage(msg);
                        } else {
                            ToastUtil.showMessage("网络不给力，请重新赞");
                        }

                    }
                }, BaseEntity.class);
    }

    /**
     * Posts a text comment. modelid is always the circle id, while "to" is the circle id or, when
     * a reply is pending, the target comment's id. On success the input and reply target are
     * reset, the list is emptied, and all comments are fetched again.
     */
    public void sendComment() {
        String comment = txtComment.getText().toString();
        // A blank input only shows a toast; no request is made.
        if (StringUtil.isEmpty(comment)) {
            ToastUtil.showMessage("评论不能为空");

        } else {
            HttpClientAsync client = HttpClientAsync.getInstance();
            HttpParams params = new HttpParams();
            String to = cID;
            if (currentComment != null) {
                to = currentComment.getCommentID();
            }
            params.put("userid", ShareCookie.getUserId());
            params.put("type", type);
            params.put("to", to);
            params.put("modelid", cID);
            params.put("content", comment);

            client.post(HttpUrl.getUrl("services/AddComment.aspx"), params,
                    new HttpCallBack() {

                        @Override
                        public void onHttpSuccess(Object arg0) {
                            dismissWaitingDialog();
                            initKeyBoard();
                            ToastUtil.showMessage("评论成功");
                            // Emptying the list before the refetch means a failed or empty reload
                            // leaves no rows shown.
                            commentList.clear();
                            mAdapter.notifyDataSetChanged();
                            loadCommentData();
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
                                ToastUtil.showMessage("评论失败,请重新提交");
                            }

                        }
                    }, BaseEntity.class);
        }

    }

    /**
     * Reads the recorded file, Base64-encodes it and sends only that content via GET to the test
     * service. A missing file or empty encoding stops with a toast before any request.
     */
    public void sendVoiceTest(String filePath) {
        File commentFile = new File(filePath);
        if (!commentFile.exists()) {
            ToastUtil.showMessage("语音保存失败，请重新录制");
        } else {
            String content = FileUtil.fileToBase64String(commentFile);
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showMessage("数据解析失败");
            } else {
                HttpClientAsync client = HttpClientAsync.getInstance();
                HttpParams params = new HttpParams();
                params.put("content", content);

                client.get(HttpUrl.getUrl("services/test.aspx"), params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(Object arg0) {
                        dismissWaitingDialog();
                        ToastUtil.showMessage("语音测试上传成功");
                        initKeyBoard();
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
                            ToastUtil.showMessage("语音测试上传失败");
                        }

                    }
                }, BaseEntity.class);
            }
        }
    }

    /**
     * Posts a voice comment. The clip file is Base64-encoded and sent as content with contentType
     * "voice" and its length in contentSize. The target follows the same rule as sendComment, and
     * success resets input and refetches the same way.
     */
    public void sendVoiceComment(String filePath, float seconds) {
        File commentFile = new File(filePath);
        if (!commentFile.exists()) {
            ToastUtil.showMessage("语音保存失败，请重新录制");
        } else {
            String content = FileUtil.fileToBase64String(commentFile);
            Log.i("quting", content);

            if (TextUtils.isEmpty(content)) {
                ToastUtil.showMessage("数据解析失败");
            } else {

                HttpClientAsync client = HttpClientAsync.getInstance();
                HttpParams params = new HttpParams();
                String to = cID;
                if (currentComment != null) {
                    to = currentComment.getCommentID();
                }
                // Drops the fraction of the recorded length, e.g. 3.7 s becomes 3.0 and 0.4 s
                // becomes 0.0; rows then show that number followed by a double-quote mark.
                float contentSize = (int) Math.floor(seconds);
                params.put("userid", ShareCookie.getUserId());
                params.put("type", type);
                params.put("to", to);
                params.put("modelid", cID);
                params.put("content", content);
                params.put("contentType", "voice");
                params.put("contentSize", contentSize);

                client.post(HttpUrl.getUrl("services/AddComment.aspx"), params,
                        new HttpCallBack() {

                            @Override
                            public void onHttpSuccess(Object arg0) {
                                dismissWaitingDialog();
                                initKeyBoard();
                                ToastUtil.showMessage("评论成功");
                                commentList.clear();
                                mAdapter.notifyDataSetChanged();
                                loadCommentData();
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
                                    ToastUtil.showMessage("评论失败,请重新提交");
                                }

                            }
                        }, BaseEntity.class);
            }
        }

    }

    /**
     * Returns the composer to a top-level comment: empty text, default hint, no reply target, type
     * "circle", keyboard hidden. It runs after a successful post and whenever the keyboard closes
     * in text mode.
     */
    public void initKeyBoard() {
        txtComment.setText("");
        txtComment.setHint(" 评论");
        currentComment = null;
        type = "circle";
        hideKeyBoard();
    }

    /**
     * Uses the window's token, so it works whether or not a view holds focus.
     */
    public void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Focuses the text field and toggles the soft keyboard, which opens it when closed. When a
     * reply target is set, the hint names the person being replied to.
     */
    public void popUpKeyBoard() {
        txtComment.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) txtComment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        if (currentComment != null) {
            txtComment.setHint("回复:" + currentComment.getName());

        }
    }

    /**
     * SimpleAdapter is given no data, layout or mapping; count, item and view are all overridden
     * to read commentList, so the superclass data is never consulted.
     */
    public class ListAdapter extends SimpleAdapter {
        private Context mContext;


        public ListAdapter(Context context) {
            super(context, null, 0, null, null);
            mContext = context;
        }

        /**
         * Replaces commentList with the given comments (see mPageIndex), and a null argument just
         * clears it. It then notifies mAdapter, which is this same instance once initViews has
         * assigned it.
         */
        public void putData(List<CommentBean> data) {
            if (mPageIndex == 1) {
                commentList.clear();
            }

            if (data != null) {
                commentList.addAll(data);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public CommentBean getItem(int position) {

            // Out-of-range positions give null. getView dereferences the result, so it must only
            // be called for positions below getCount.
            return (position > -1 && position < commentList.size()) ? commentList.get(position) : null;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Builds one comment row, reusing a recycled view and its ViewHolder when given one. A
         * voice comment shows its play control and length instead of text. A "recircle" comment
         * also shows a nested block for the comment it answers, when that comment is in
         * commentList.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_comment, null);
                holder = new ViewHolder();
                holder.headImg = (ImageView) convertView.findViewById(R.id.head_img);
                holder.childHeadImg = (ImageView) convertView.findViewById(R.id.child_head_img);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
                holder.tvChildUsername = (TextView) convertView.findViewById(R.id.tv_child_username);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvChildContent = (TextView) convertView.findViewById(R.id.tv_child_content);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvChildTime = (TextView) convertView.findViewById(R.id.tv_child_time);
                holder.tvSupNum = (TextView) convertView.findViewById(R.id.tv_supnum);
                holder.tvChildSupNum = (TextView) convertView.findViewById(R.id.tv_child_supnum);
                holder.btnReplay = (Button) convertView.findViewById(R.id.bt_replay);
                holder.btnChildReplay = (Button) convertView.findViewById(R.id.bt_child_replay);
                holder.btnSupport = (Button) convertView.findViewById(R.id.bt_support);
                holder.btnChildSupport = (Button) convertView.findViewById(R.id.bt_child_support);
                holder.llChild = (LinearLayout) convertView.findViewById(R.id.ll_child);
                holder.voiceComment = (LinearLayout) convertView.findViewById(R.id.ll_voice_comment);
                holder.childVoiceComment = (LinearLayout) convertView.findViewById(R.id.ll_child_voice_comment);
                holder.voicePlay = (ImageView) convertView.findViewById(R.id.voice_play);
                holder.childVoicePlay = (ImageView) convertView.findViewById(R.id.child_voice_play);
                holder.recorderTime = (TextView) convertView.findViewById(R.id.recorder_time);
                holder.childRecordTime = (TextView) convertView.findViewById(R.id.child_recorder_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CommentBean commentBean = getItem(position);
            if (!StringUtil.isEmpty(commentBean.getHeadimg())) {
                ImageLoader.getInstance().displayImage(commentBean.getHeadimg(), holder.headImg, mImageOptions);
            } else {
                holder.headImg.setImageResource(R.drawable.default_head);
            }

            holder.tvUsername.setText(commentBean.getName() + ":");
            if (commentBean.getContentType().equals("voice")) {
                holder.tvContent.setVisibility(View.GONE);
                holder.voiceComment.setVisibility(View.VISIBLE);
                holder.recorderTime.setText(commentBean.getContentSize() + "\"");
            } else {
                holder.voiceComment.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);

                holder.tvContent.setText(commentBean.getContent());
            }

            holder.tvTime.setText(StringUtil.timeStampToDate(commentBean.getTime()));
            holder.tvSupNum.setText("(" + commentBean.getPraiseNum() + ")");
            // Each button carries its row's comment as a tag. The listeners read the bean from the
            // tapped view, so a recycled row acts on the comment it currently shows.
            holder.btnReplay.setTag(commentBean);
            holder.btnSupport.setTag(commentBean);
            holder.voicePlay.setTag(commentBean);

            // childComment holds the comment this row replies to. It is found by a linear scan for
            // the first entry whose id equals this row's commentTo, e.g. commentTo "17" picks the
            // entry with id "17". When no entry matches, the nested block is hidden.
            CommentBean childComment = null;
            if (commentBean.getType().equals("circle")) { //说明是主评论
                holder.llChild.setVisibility(View.GONE);
            } else if (commentBean.getType().equals("recircle")) { //说明是回复评论

                //取出回复评论的主评论
                for (int i = 0; i < commentList.size(); i++) {
                    if (commentList.get(i).getCommentID().equals(commentBean.getCommentTo())) {
                        childComment = commentList.get(i);
                        break;
                    }

                }
                if (childComment == null) {
                    holder.llChild.setVisibility(View.GONE);
                } else {
                    holder.llChild.setVisibility(View.VISIBLE);

                    if (!StringUtil.isEmpty(childComment.getHeadimg())) {
                        ImageLoader.getInstance().displayImage(childComment.getHeadimg(), holder.childHeadImg, mImageOptions);
                    } else {
                        holder.childHeadImg.setImageResource(R.drawable.default_head);
                    }

                    holder.tvChildUsername.setText(childComment.getName() + ":");
                    if (childComment.getContentType().equals("voice")) {
                        holder.tvChildContent.setVisibility(View.GONE);
                        holder.childVoiceComment.setVisibility(View.VISIBLE);
                        holder.childRecordTime.setText(childComment.getContentSize() + "\"");
                    } else {
                        holder.childVoiceComment.setVisibility(View.GONE);
                        holder.tvChildContent.setVisibility(View.VISIBLE);

                        holder.tvChildContent.setText(childComment.getContent());
                    }
                    holder.tvChildTime.setText(StringUtil.timeStampToDate(childComment.getTime()));
                    holder.tvChildSupNum.setText("(" + childComment.getPraiseNum() + ")");
                    holder.btnChildReplay.setTag(childComment);
                    holder.btnChildSupport.setTag(childComment);
                    holder.childVoicePlay.setTag(childComment);
                }

            }

            // Sets the reply target to this row's comment and switches type to "recircle". In text
            // mode it opens the keyboard with a reply hint; in voice mode it relabels the record
            // button instead. The target stays until initKeyBoard runs.
            holder.btnReplay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!ShareCookie.isLoginAuth()) {
                        turnToActivity(ActLogin.class, false);
                    } else {
                        type = "recircle";
                        currentComment = (CommentBean) view.getTag();
                        if (txtComment.getVisibility() == View.VISIBLE) {
                            popUpKeyBoard();
                        } else {
                            btnVoice.setText("回复:" + currentComment.getName());
                        }

                    }
                }
            });

            holder.btnChildReplay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ShareCookie.isLoginAuth()) {
                        turnToActivity(ActLogin.class, false);
                    } else {
                        type = "recircle";
                        currentComment = (CommentBean) view.getTag();
                        if (txtComment.getVisibility() == View.VISIBLE) {
                            popUpKeyBoard();
                        } else {
                            btnVoice.setText("回复:" + currentComment.getName());
                        }
                    }
                }
            });

            // The main row refuses a second praise when the flag is "1". The nested block refuses
            // any flag other than "0". Otherwise sendCommentPraise runs for the tagged comment.
            holder.btnSupport.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ShareCookie.isLoginAuth()) {
                        turnToActivity(ActLogin.class, false);
                    } else {
                        String userid = ShareCookie.getUserId();
                        CommentBean currentComment = (CommentBean) view.getTag();
                        Log.i("quting", currentComment.getName());

                        if (currentComment.getPraiseFlag().equals("1")) {
                            ToastUtil.showMessage("已赞过");
                        } else {
                            sendCommentPraise(currentComment, userid);
                        }
                    }
                }
            });


            holder.btnChildSupport.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ShareCookie.isLoginAuth()) {
                        turnToActivity(ActLogin.class, false);
                    } else {
                        String userid = ShareCookie.getUserId();
                        CommentBean currentComment = (CommentBean) view.getTag();
                        Log.i("quting", currentComment.getPraiseFlag());
                        if (!currentComment.getPraiseFlag().equals("0")) {
                            ToastUtil.showMessage("已赞过");
                        } else {
                            sendCommentPraise(currentComment, userid);
                        }
                    }
                }
            });


            // Requests audio focus, switches the previously playing icon back, marks this icon as
            // listening and plays the tagged comment's content. When playback completes,
            // abandonFocus releases the player, returns focus and resets the icon.
            holder.voicePlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestFocus();

                    if (playView != null) {
                        playView.setBackgroundResource(R.drawable.voice);
                        playView = null;
                    }
                    //保存播放录音的view
                    playView = holder.voicePlay;
                    playView.setBackgroundResource(R.drawable.voice_listen);
                    voicePlayComment = (CommentBean) view.getTag();
                    MediaManager.playSound(voicePlayComment.getContent(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //播放结束，关闭媒体通道，销毁播放前台
                            abandonFocus();
                        }
                    });
                }
            });

            // Same flow as the main play button but for the replied-to comment in the nested
            // block; playView points at the nested icon so the reset hits the right view.
            holder.childVoicePlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestFocus();

                    if (playView != null) {
                        playView.setBackgroundResource(R.drawable.voice);
                        playView = null;
                    }
                    //保存播放录音的view
                    playView = holder.childVoicePlay;
                    playView.setBackgroundResource(R.drawable.voice_listen);
                    voicePlayComment = (CommentBean) view.getTag();
                    Log.i("quting", voicePlayComment.getContent());
                    MediaManager.playSound(voicePlayComment.getContent(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //播放结束，关闭媒体通道, 销毁播放前台  am.requestAudioFocus（）有请求，就有abandon
                            abandonFocus();
                        }
                    });
                }
            });
            return convertView;

        }

        /**
         * Praises a single comment (type "comment", modelid = comment id) by POST. On success the
         * matching entry in commentList, found by id, gets the bean's count plus one, e.g. "4"
         * becomes "5", and the list redraws. parseInt fails if the count is not an integer.
         */
        public void sendCommentPraise(final CommentBean bean, String userid) {
            HttpClientAsync client = HttpClientAsync.getInstance();
            HttpParams params = new HttpParams();
            params.put("modelid", bean.getCommentID());
            params.put("userid", userid);
            params.put("type", "comment");

            client.post(HttpUrl.getUrl("services/Praise.aspx"), params,
                    new HttpCallBack() {

                        @Override
                        public void onHttpSuccess(Object arg0) {
                            int num = 1;
                            if (bean != null) {
                                num = Integer.parseInt(bean.getPraiseNum()) + 1;
                            }
                            for (int i = 0; i < commentList.size(); i++) {
                                if (bean.getCommentID().equals(commentList.get(i).getCommentID())) {
                                    commentList.get(i).setPraiseNum(String.valueOf(num));
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                            ToastUtil.showMessage("点赞成功");

                        }

                        @Override
                        public void onHttpStarted() {
                        }

                        @Override
                        public void onHttpFailure(Exception e, String msg) {
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showMessage(msg);
                            } else {
                                ToastUtil.showMessage("网络不给力，请重新赞");
                            }
                        }
                    }, BaseEntity.class);
        }

        /**
         * Caches the row's views after the first inflate so recycled rows skip findViewById; the
         * child-prefixed fields belong to the nested replied-to block.
         */
        public final class ViewHolder {
            ImageView headImg;
            ImageView childHeadImg;
            TextView tvUsername;
            TextView tvChildUsername;
            TextView recorderTime;
            TextView tvContent;
            TextView tvChildContent;
            TextView childRecordTime;
            TextView tvTime;
            TextView tvChildTime;
            TextView tvSupNum;
            TextView tvChildSupNum;
            Button btnReplay;
            Button btnChildReplay;
            Button btnSupport;
            Button btnChildSupport;
            LinearLayout llChild;
            LinearLayout voiceComment;
            LinearLayout childVoiceComment;
            ImageView voicePlay;
            ImageView childVoicePlay;

        }
    }

    /**
     * Drives playback from focus changes: regaining focus resumes and a short loss pauses. A
     * permanent loss returns focus and releases the player, and a duckable loss drops both
     * channels to 0.1 volume while a player exists.
     */
    public AudioManager.OnAudioFocusChangeListener audioChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                MediaManager.resume();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                MediaManager.pause();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                am.abandonAudioFocus(audioChangeListener);

                MediaManager.release();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

                if (MediaManager.mPlayer != null) {
                    MediaManager.mPlayer.setVolume(0.1f, 0.1f);
                }
            }
        }
    };

    /**
     * Requests full, open-ended focus on the music stream, registering audioChangeListener for
     * later changes. Returns true only when the request is granted.
     */
    private boolean requestFocus() {

        int amRequest = am.requestAudioFocus(audioChangeListener,

                AudioManager.STREAM_MUSIC,

                AudioManager.AUDIOFOCUS_GAIN);

        if (amRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            return false;

        }

        return true;

    }

    /**
     * Releases the player and returns focus only while MediaManager still holds a player, so
     * repeated calls are harmless. The play icon is reset regardless.
     */
    public void abandonFocus() {
        //判断媒体播放是否在活动状态
        if (MediaManager.mPlayer != null) {
            MediaManager.release();
            am.abandonAudioFocus(audioChangeListener);
        }
        if (playView != null) {
            playView.setBackgroundResource(R.drawable.voice);
            playView = null;
        }
    }

}
