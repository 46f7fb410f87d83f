/*
 * Registration form that checks its fields locally and posts them to the registration service.
 * doRegist reads and trims every field, then runs the checks in a fixed order; the first check
 * that fails shows a toast and returns before any request is sent. On a successful response the
 * first returned user is saved, the login flag is set, and the screen closes with result code 520
 * so the caller can tell registration succeeded.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActRegist extends BaseActivity implements OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(id = R.id.et_userName)
	private EditText mEtUserName;
	@ViewInject(id = R.id.et_nickName)
	private EditText mEtNickName;
	@ViewInject(id = R.id.et_email)
	private EditText mEtEmail;
	@ViewInject(id = R.id.et_phone)
	private EditText mEtPhone;
	@ViewInject(id = R.id.et_pwd)
	private EditText mEtPwd;
	@ViewInject(id = R.id.et_rePwd)
	private EditText mEtRePwd;
	@ViewInject(id = R.id.btn_regist, click = true)
	private Button mBtnRegist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist);

	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
	}

	@Override
	public void onClick(View v) {
		// The navigation bar's back area has the id layout_left; the register button is matched by
		// identity.
		if (v.getId() == R.id.layout_left) {
			finish();
		} else if (v == mBtnRegist) {
			doRegist();
		}
	}

	private void doRegist() {
		String userName = mEtUserName.getText().toString().trim();
		String nickName = mEtNickName.getText().toString().trim();
		String email = mEtEmail.getText().toString().trim();
		String phone = mEtPhone.getText().toString().trim();
		String pwd = mEtPwd.getText().toString().trim();
		String pwdRe = mEtRePwd.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			ToastUtil.showMessage("请先输入用户名");
			return;
		}
		// Email and phone are optional and are validated only when something was entered.
		if (!TextUtils.isEmpty(email)) {
			if (!CommUtil.checkEmail(email)) {
				ToastUtil.showMessage("请输入正确的邮箱");
				return;
			}
		}
		if (!TextUtils.isEmpty(phone)) {
			if (!CommUtil.isMobileNO(phone)) {
				ToastUtil.showMessage("请输入正确的手机号");
				return;
			}
		}

		// The length is measured after trimming; it must be from 8 to 16 inclusive. For example, 7
		// characters are rejected and 16 are accepted.
		if (TextUtils.isEmpty(pwd) || pwd.length() < 8 || pwd.length() > 16) {
			ToastUtil.showMessage("请输入8-16位密码");
			return;
		}
		// Both passwords are compared after trimming, so they differ only if their trimmed text
		// differs.
		if (!TextUtils.equals(pwd, pwdRe)) {
			ToastUtil.showMessage("两次输入密码不一致");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserName", userName);
		params.put("Password", pwd);
		params.put("NickName", nickName);
		params.put("Email", email);
		params.put("Phone", phone);
		// Sex is always sent as "1"; the form has no field for it.
		params.put("Sex", "1");
		client.post(HttpUrl.getUrl("services/UserRegister.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						// The success toast is shown before the body is checked; if no user comes
						// back, nothing is saved and the screen stays open.
						ToastUtil.showMessage("注册成功");
						UserEntity entity = (UserEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							UserEntity.UserBean bean = entity.getData().get(0);
							ShareCookie.saveUserInfo(bean);
							ShareCookie.setLoginAuth(true);
							// The result is set before finish so that it reaches the calling
							// activity.
							setResult(520);
							finish();
						}
					}

					@Override
					public void onHttpStarted() {
						// The waiting dialog opens when the request starts and is dismissed in
						// both the success and failure callbacks.
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {
						dismissWaitingDialog();
						// The server's message is preferred; the fixed failure text is shown only
						// when it is null or empty.
						if (!TextUtils.isEmpty(strMsg)) {
							ToastUtil.showMessage(strMsg);
						} else {
							ToastUtil.showMessage("注册失败");
						}
					}
				}, UserEntity.class);
	}

}
