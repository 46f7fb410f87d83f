/*
 * Collects one comment and posts it with the user id and the type, to and modelid values passed in
 * the intent extras. onCreate reads those extras and opens the login screen when the user is not
 * logged in. It also attaches a text watcher that switches the submit button between two looks,
 * depending on whether the box is empty. Submitting checks login again and refuses empty text; on
 * success it shows a message that the comment appears after review, then closes. Cancel simply
 * closes the screen.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 评论
 * @ClassName: ActComment
 */
public class ActComment extends BaseActivity implements View.OnClickListener {

	@ViewInject(click = true, id = R.id.btn_cancel_comment)
	private Button btnCancel;
	@ViewInject(click = true, id = R.id.btn_add_comment)
	private Button btnAddComment;
	@ViewInject(id = R.id.txt_sub_comment)
	private EditText txtComment;
	/**
	 * The three extras are sent unchanged with the comment; any key that is missing stays null.
	 */
	private String type;
	private String to;
	private String modelid;

	/**
	 * inputText and cursorPos hold the text and the cursor end from just before each edit.
	 */
	private String inputText;
	private int cursorPos;
	private boolean resetText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sub_comment);

		Bundle bundle = getIntent().getExtras();

		// Without extras the screen shows an error and calls finish(); finish() does not return,
		// so the rest of onCreate still runs.
		if (bundle != null) {
			type = bundle.getString("type");
			to = bundle.getString("to");
			modelid = bundle.getString("modelid");
		} else {
			ToastUtil.showMessage("评论出错");
			finish();
		}
		// Without a login the login screen is opened. The text watcher is attached either way, as
		// the user may come back logged in.
		if (!ShareCookie.isLoginAuth()) {
			turnToActivity(ActLogin.class, false);
		}
		txtComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Empty text gives the comment_sub background with black text; any other text
				// gives comment_add with white text.
				if (StringUtil.isEmpty(txtComment.getText().toString())) {
					btnAddComment
							.setBackgroundResource(R.drawable.comment_sub);
					btnAddComment.setTextColor(Color.BLACK);
				} else {
					btnAddComment
							.setBackgroundResource(R.drawable.comment_add);
					btnAddComment.setTextColor(Color.WHITE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Captured before the change is applied, so these hold the old text and the old
				// cursor end.
				cursorPos = txtComment.getSelectionEnd();
				inputText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			finish();
			return;
		}
		if (v == btnAddComment) {
			// Login is checked again when sending, because the user may have left the login screen
			// opened in onCreate without logging in.
			if (!ShareCookie.isLoginAuth()) {
				turnToActivity(ActLogin.class, false);
			} else
				subComment();
		}

	}

	private void subComment() {
		String comment = txtComment.getText().toString();
		// An empty comment is stopped here, before any request is made.
		if (StringUtil.isEmpty(comment)) {
			ToastUtil.showMessage("评论不能为空");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", ShareCookie.getUserId());
		params.put("type", type);
		params.put("to", to);
		params.put("modelid", modelid);
		params.put("content", comment);
		// The comment text is sent in the body of a POST; the other requests in this package use
		// GET.
		client.post(HttpUrl.getUrl("services/AddComment.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						// Success closes the screen without reading the response, which is only
						// parsed as a BaseEntity.
						ToastUtil.showMessage("评论成功，审核之后能看到");
						finish();
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(msg))
							ToastUtil.showMessage(msg);
						else
							ToastUtil.showMessage("评论失败,请重新提交");
					}

				}, BaseEntity.class);
	}
}
