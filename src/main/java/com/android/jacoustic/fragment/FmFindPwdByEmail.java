/*
 * Takes a user name and a second field and posts them to the ResetPassword service, sending the
 * user name as UserName and the second field as npwd. Success shows a toast and moves to the login
 * screen; failure shows the server's message or a generic one.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class FmFindPwdByEmail extends BaseFragment implements View.OnClickListener {
	@ViewInject(id = R.id.et_userName)
	private EditText txtUserName;
	@ViewInject(id = R.id.et_email)
	private EditText txtEmail;
	@ViewInject(id = R.id.btn_sure, click = true)
	private Button btnSure;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.act_find_pwd, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void initViews(View v) {
		super.initViews(v);
	}

	private void doSure() {
		String username = txtUserName.getText().toString().trim();
		String email = txtEmail.getText().toString().trim();
		// Both fields are trimmed and checked in order, and the first empty one stops the request
		// with a toast.
		if (TextUtils.isEmpty(username)) {
			ToastUtil.showMessage("请输入用户名");
		} else if (TextUtils.isEmpty(email)) {
			ToastUtil.showMessage("请输入新密码");
		} else {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			params.put("UserName", username);
			params.put("npwd", email);
			client.post(HttpUrl.getUrl("services/ResetPassword.aspx"), params, new HttpCallBack() {
				@Override
				public void onHttpStarted() {

				}

				@Override
				public void onHttpSuccess(Object obj) {
					ToastUtil.showMessage("操作成功，邮件已成功发送");
					turnToActivity(ActLogin.class, false);
				}

				@Override
				public void onHttpFailure(Exception e, String message) {
					// A non-empty server message is shown as it is; otherwise a generic failure
					// text is used.
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showMessage(message);
					} else {
						ToastUtil.showMessage("操作失败");
					}
				}
			}, BaseEntity.class);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the sure button is handled, matched by identity against the injected button.
		if (v == btnSure) {
			doSure();
		}
	}

}
