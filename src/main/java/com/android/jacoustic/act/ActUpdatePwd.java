/*
 * Password-change screen. The confirm button reads the three fields after trimming them. It
 * requires the old and new passwords to be at least six characters and the new one to match its
 * repeat. It then posts the user id with the old and new passwords to the ChangePassword service.
 * Success shows a toast and closes the screen. Failure shows the server's message or a generic
 * one. The navigation bar's left button also closes the screen.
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
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 修改密码页面
 * 
 */
public class ActUpdatePwd extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(click = true, id = R.id.btn_sure)
	private Button mBtnSure;
	@ViewInject(id = R.id.et_pwdOld)
	private EditText mEtPwdOld;
	@ViewInject(id = R.id.et_pwdNew)
	private EditText mEtPwdNew;
	@ViewInject(id = R.id.et_pwdNewRe)
	private EditText mEtPwdNewRe;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_update_pwd);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
	}

	/**
	 * 进行确定的方法，进行在线修改。
	 */
	private void doSure() {
		String pwdOld = mEtPwdOld.getText().toString().trim();
		String pwdNew = mEtPwdNew.getText().toString().trim();
		String pwdNewRe = mEtPwdNewRe.getText().toString().trim();
		// Lengths are counted after trimming. For example, old "abc123" with new "abcd12" passes,
		// while "abc12 " trims to five characters and gets the length toast. The repeat field is
		// not length-checked itself, but it must equal the new password.
		if (!TextUtils.isEmpty(pwdOld) && pwdOld.length() >= 6
				&& !TextUtils.isEmpty(pwdNew) && pwdNew.length() >= 6) {
			// A mismatch stops here, before any request is sent.
			if (!TextUtils.equals(pwdNew, pwdNewRe)) {
				ToastUtil.showMessage("两次输入密码不一致");
				return;
			}
			HttpClientAsync client = HttpClientAsync.getInstance();
			HttpParams params = new HttpParams();
			params.put("UserId", ShareCookie.getUserId());
			params.put("OldPassword", pwdOld);
			params.put("NewPassword", pwdNew);
			// The response is parsed as BaseEntity, and the outcome arrives in one of the
			// callbacks below.
			client.post(HttpUrl.getUrl("services/ChangePassword.aspx"), params,
					new HttpCallBack() {

						@Override
						public void onHttpSuccess(Object obj) {
							ToastUtil.showMessage("修改成功");
							ActUpdatePwd.this.finish();
						}

						@Override
						public void onHttpStarted() {

						}

						@Override
						public void onHttpFailure(Exception e, String message) {
							// The server's message is shown when present; otherwise a generic
							// failure text is shown.
							if (!TextUtils.isEmpty(message)) {
								ToastUtil.showMessage(message);
							} else {
								ToastUtil.showMessage("操作失败");
							}
						}
					}, BaseEntity.class);
		} else {
			ToastUtil.showMessage("请输入6个字符以上的密码");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {// 左键点击
			finish();
		} else if (v == mBtnSure) {
			doSure();
		}
	}
}
