/*
 * Shows the comments of one item, picked by modelid and type, in a pull-to-refresh list, with a
 * comment bar that opens ActComment instead of taking typed text. The owner must set type, modelid
 * and replyType before the view is created, because initViews copies them into the CommentAdapter
 * at that point; the click handlers read them at click time. A refresh runs onPullRefresh and then
 * loadCommentData, whose callback ends the refresh state and replaces the rows with the server's
 * list in reverse order. On failure it also ends the refresh state and shows a toast.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActComment;
import com.android.jacoustic.adapter.CommentAdapter;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.CommentEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FmComment extends BaseFragment implements PullListView.PullListViewListener {

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModelid() {
        return modelid;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    public String getReplyType() {
        return replyType;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    // 评论
    @ViewInject(id = R.id.pull_list)
    private PullListView commentListView;
    /**
     * Sent as the "type" request parameter and extra; it reaches the adapter only if set before
     * onCreateView.
     */
    private String type;
    /**
     * Picks the item whose comments are loaded and is passed to ActComment under both "to" and
     * "modelid".
     */
    private String modelid;
    private String replyType;
    /**
     * Handed to the adapter through setCommentList in initViews and again after each non-empty
     * response, which replaces it with the list received.
     */
    private List<CommentBean> commentList = new ArrayList<CommentBean>();
    private CommentAdapter commentAdapter;
    private int mPageIndex = 1;

    @ViewInject(click = true, id = R.id.bt_sub_comment)
    private Button btnSubComment;
    @ViewInject(id = R.id.txt_comment)
    private EditText txtComment;
    @ViewInject(id = R.id.ll_comment)
    private LinearLayout llComment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_anchor_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        llComment.setVisibility(View.VISIBLE);
        // TYPE_NULL keeps the soft keyboard from opening, so the field works as a button that
        // leads to ActComment.
        txtComment.setInputType(InputType.TYPE_NULL);
        txtComment.setFocusable(true);
        txtComment.setFocusableInTouchMode(true);
        // A view that is focusable in touch mode uses its first tap to gain focus and gives no
        // click, so focus is taken here and the first tap reaches the click listener.
        txtComment.requestFocus();
        
        txtComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
	            bundle.putString("type", type);
	            bundle.putString("to", modelid);
	            bundle.putString("modelid", modelid);
	            turnToActivity(ActComment.class, bundle, false);
			}
		});
        commentAdapter = new CommentAdapter(getActivity());
        commentAdapter.setType(type);
        commentAdapter.setReplyType(replyType);
        commentAdapter.setCommentList(commentList);
        commentAdapter.setModelid(modelid);
        commentListView.setHeaderDividersEnabled(false);
        commentListView.setFooterDividersEnabled(false);
        commentListView.setDivider(null);
        commentListView.setPullListener(this);
        commentListView.setAdapter(commentAdapter);
        // 刷新: startOnRefresh asks for the comments through onPullRefresh
        commentListView.startOnRefresh();
        commentListView.onRefreshFinish();
        // Only refresh is on: the request sends no page parameter, and onPullLoadMore does
        // nothing.
        commentListView.setPullLoadEnable(false);
        commentListView.setPullRefreshEnable(true);
    }

    @Override
    public void onPullRefresh() {
        // Resets the page counter and asks for the comments again; the answer replaces the rows.
        mPageIndex = 1;
        commentAdapter.notifyDataSetChanged();
        loadCommentData();
    }

    /**
     * Left empty because load-more is switched off in initViews.
     */
    @Override
    public void onPullLoadMore() {
    }

    private void loadCommentData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();

        params.put("modelid", modelid);
        params.put("type", type);

        client.get(HttpUrl.getUrl("services/getComments.aspx"), params,
                new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(Object obj) {
                        // Both the refresh and load states end before the response is checked, so
                        // the indicator stops even when no comments come back.
                        commentListView.onRefreshFinish();
                        commentListView.onLoadFinish();
                        CommentEntity commentEntity = (CommentEntity) obj;
                        // A null or empty response leaves the current rows in place.
                        if (commentEntity != null && commentEntity.getData() != null
                                && commentEntity.getData().size() > 0) {
                            commentList = commentEntity.getData();
                            // Reverses commentList in place, so a server order of [a, b, c]
                            // becomes [c, b, a] before the adapter gets it.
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
                    public void onHttpFailure(Exception e, String err) {
                        commentListView.onRefreshFinish();
                        commentListView.onLoadFinish();
                        // Shows the server's error text if it has any, and a general failure
                        // message if not.
                        if (!TextUtils.isEmpty(err)) {
                            ToastUtil.showMessage(err);
                        } else {
                            ToastUtil.showMessage("获取数据失败");
                        }
                    }

                }, CommentEntity.class);
    }
    
	@Override
	public void onClick(View v) {
		// Only the submit button is handled here; it opens ActComment with the same extras as a
		// tap on the text field.
		if (v == btnSubComment) {
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("to", modelid);
            bundle.putString("modelid", modelid);
            turnToActivity(ActComment.class, bundle, false);
        }
		
	}
}
