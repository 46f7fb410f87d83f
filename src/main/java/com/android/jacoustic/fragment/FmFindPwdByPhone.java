/*
 * Resets a password by phone in two steps. getCode sends a GET to the IdentifyCode service with
 * the phone and the purpose resetPassword, and doSure posts the phone, the code the user received
 * and a new password to the PhoneResetPassword service. onClick routes the two buttons by
 * identity. A successful reset shows a toast and moves to the login screen; when either request
 * fails, the server's message or a fallback text is shown.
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

public class FmFindPwdByPhone extends BaseFragment implements View.OnClickListener {
	@ViewInject(id = R.id.phone)
	private EditText txtPhone;
	@ViewInject(id = R.id.identify_code)
	private EditText txtIdentifyCode;
	@ViewInject(id = R.id.new_pwd)
	private EditText txtNewPwd;
	@ViewInject(id = R.id.btn_get_code, click = true)
	private Button btnGetCode;
	@ViewInject(id = R.id.btn_sure, click = true)
	private Button btnSure;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_find_pwd_by_phone, container, false);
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
		String phone = txtPhone.getText().toString().trim();
		String code = txtIdentifyCode.getText().toString().trim();
		String pwd = txtNewPwd.getText().toString().trim();
		// The fields are checked in the order phone, code, password, and the first empty one stops
		// the request with a toast; for example, a filled phone with an empty code shows only the
		// code prompt.
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showMessage("请输入手机号");
		} else if (TextUtils.isEmpty(code)) {
			ToastUtil.showMessage("请输入验证码");
		} else if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showMessage("请输入新密码");
		} else {
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			// The phone, the code and the password are sent as typed after trimming, with no local
			// format check.
			params.put("phone", phone);
			params.put("identifyCode", code);
			params.put("password", pwd);
			client.post(HttpUrl.getUrl("services/PhoneResetPassword.aspx"), params, new HttpCallBack() {
				@Override
				public void onHttpStarted() {

				}

				@Override
				public void onHttpSuccess(Object obj) {
					ToastUtil.showMessage("密码已重置");
					turnToActivity(ActLogin.class, false);
				}

				@Override
				public void onHttpFailure(Exception e, String message) {
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showMessage(message);
					} else {
						ToastUtil.showMessage("操作失败");
					}
				}
			}, BaseEntity.class);
		}
	}

	/** Asks the server to send a reset code to the phone typed. */
	private void getCode() {
		String phone = txtPhone.getText().toString().trim();
		// Returning early keeps an empty phone number from being sent.
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showMessage("请输入手机号");
			return;
		}
		HttpParams params = new HttpParams();
		params.put("phone", phone);
		params.put("purpose", "resetPassword");
		HttpClientAsync.getInstance().get(HttpUrl.getUrl("services/IdentifyCode.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpStarted() {
			}

			@Override
			public void onHttpSuccess(Object obj) {
				ToastUtil.showMessage("验证码已发送");
			}

			@Override
			public void onHttpFailure(Exception e, String message) {
				// Falls back to a fixed request-failed text when the server gives no message.
				ToastUtil.showMessage(TextUtils.isEmpty(message) ? "发送请求失败" : message);
			}
		}, BaseEntity.class);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSure) {
			doSure();
		} else if (v == btnGetCode) {
			getCode();
		}
	}

}
