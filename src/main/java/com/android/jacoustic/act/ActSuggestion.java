/*
 * Posts a feedback text with the signed-in user's ID to the AddSuggestion service. Submitting
 * while signed out opens the login screen instead, and empty text only shows a toast.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 意见建议页面
 */
public class ActSuggestion extends BaseActivity implements View.OnClickListener {
	@ViewInject(click = true, id = R.id.btn_submit)
	private Button btnSubmit;
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.txt_content)
	private EditText txtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_suggest);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
	}

	/**
	 * 意见提交
	 */
	private void doSubmit() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// Login is checked before the text, so a signed-out user goes to login even with nothing
		// typed.
		if (!ShareCookie.isLoginAuth()) {
			turnToActivity(ActLogin.class, false);
			return;
		}
		String userid = ShareCookie.getUserId();
		String content = txtContent.getText().toString();
		if (StringUtil.isEmpty(content)) {
			ToastUtil.showMessage("意见不能为空哦！");
		} else {

			params.put("userid", userid);
			params.put("content", content);

			client.post(HttpUrl.getUrl("services/AddSuggestion.aspx"), params,
					new HttpCallBack() {

						// A successful reply changes nothing on screen: the text stays in the box
						// and the screen stays open.
						@Override
						public void onHttpSuccess(Object obj) {
						}

						@Override
						public void onHttpStarted() {
							// The thanks appears as soon as the request starts, before any reply,
							// so a failure shows a second message after it.
							ToastUtil.showMessage("感谢您提出的宝贵意见");
						}

						@Override
						public void onHttpFailure(Exception exception,
								String message) {
							if (!TextUtils.isEmpty(message)) {
								ToastUtil.showMessage(message);
							} else {
								ToastUtil.showMessage("网络不给力，请重新赞");
							}
						}

					}, BaseEntity.class);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layout_left) {
			finish();
		} else if (view == btnSubmit) {
			doSubmit();
		}
	}
}
