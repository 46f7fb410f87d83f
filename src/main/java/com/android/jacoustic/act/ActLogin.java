/*
 * Signs the user in either with a name and password or through a ShareSDK platform. Platform type
 * 1 is WeChat, 2 is QQ and 3 is Sina Weibo. A platform sign-in first authorizes and fetches the
 * profile, then sends the platform user id to the ThirdPartyLogin service. Either path stores the
 * first returned user through ShareCookie, marks the session logged in, posts a PushStartEvent and
 * closes the screen. The "remember" checkbox saves or clears the name and password in the
 * "UserInfo" preferences, which prefill the fields on creation.
 */
package com.android.jacoustic.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.PushStartEvent;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ActLogin extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		PlatformActionListener {
	@ViewInject(id = R.id.cb_showPwd)
	private CheckBox mCbShowPwd;
	@ViewInject(click = true, id = R.id.tv_back)
	private TextView mTvBack;
	@ViewInject(id = R.id.et_userName)
	private EditText mEtUserName;
	@ViewInject(id = R.id.et_pwd)
	private EditText mEtPwd;
	@ViewInject(id = R.id.btn_login, click = true)
	private Button mBtnLogin;
	@ViewInject(id = R.id.btn_regist, click = true)
	private Button mBtnRegist;
	@ViewInject(id = R.id.ib_loginWeiXin, click = true)
	private ImageButton mIbLoginWeiXin;
	@ViewInject(id = R.id.ib_loginQQ, click = true)
	private ImageButton mIbLoginQQ;
	@ViewInject(id = R.id.ib_loginWeiBo, click = true)
	private ImageButton mIbLoginWeiBo;
	@ViewInject(id = R.id.tv_forgetPwd, click = true)
	private TextView mTvForgetPwd;
	@ViewInject(id = R.id.cb_remember, click = true)
	private CheckBox cbRemember;
	/**
	 * Opened in onCreate; remember() reopens it if it is null.
	 */
	private SharedPreferences sp = null;
	private String FILE = "UserInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		sp = getSharedPreferences(FILE, MODE_PRIVATE);
		String name = sp.getString("name", "");
		String pwd = sp.getString("pwd", "");
		mEtUserName.setText(name);
		mEtPwd.setText(pwd);
		// Writes the restored values back trimmed, so a saved value with surrounding spaces is
		// stored without them after this screen opens.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("name", mEtUserName.getText().toString().trim());
		editor.putString("pwd", mEtPwd.getText().toString().trim());
		editor.commit();
	}

	@Override
	protected void initViews() {
		super.initViews();
		mCbShowPwd.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mTvBack) {
			finish();
		} else if (v == mBtnRegist) {
			Intent intent = new Intent(this, ActNewRegister.class);
			// Request code 1001 is matched in onActivityResult.
			startActivityForResult(intent, 1001);
		} else if (v == mBtnLogin) {
			// Preferences are updated before validation, so they change even when doLogin then
			// rejects the input.
			remember();
			doLogin();
		} else if (v == mTvForgetPwd) {
			turnToActivity(ActNewFindPwd.class, false);
		} else if (v == mIbLoginWeiBo) {
			// These type numbers match those in onComplete and in loginThird's failure handling.
			loginByThird(3);
		} else if (v == mIbLoginQQ) {
			loginByThird(2);
		} else if (v == mIbLoginWeiXin) {
			loginByThird(1);
		}
	}

	private void doLogin() {
		String userName = mEtUserName.getText().toString().trim();
		String pwd = mEtPwd.getText().toString().trim();
		// Only emptiness is checked for the name; the password must be at least 6 characters after
		// trimming, so "12345" is rejected.
		if (TextUtils.isEmpty(userName)) {
			ToastUtil.showMessage("请先输入6-18位字符用户名");
			return;
		}
		if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
			ToastUtil.showMessage("请输入6位以上的密码");
			return;
		}
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("UserName", userName);
		params.put("Password", pwd);
		// Only the first user in the response is used; an empty list dismisses the dialog and
		// leaves the screen open with no message.
		client.post(HttpUrl.getUrl("services/Login.aspx"), params, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				UserEntity entity = (UserEntity) obj;
				if (entity != null && entity.getData() != null
						&& entity.getData().size() > 0) {
					UserEntity.UserBean userBean = entity.getData().get(0);
					ShareCookie.saveUserInfo(userBean);
					ShareCookie.setLoginAuth(true);
					EventBus.getDefault().post(new PushStartEvent());
					finish();
				}
			}

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpFailure(Exception e, String des) {
				dismissWaitingDialog();
				if (!TextUtils.isEmpty(des)) {
					ToastUtil.showMessage(des);
				} else {
					ToastUtil.showMessage("登录失败");
				}
			}
		}, UserEntity.class);

	}

	private void remember() {
		// When unchecked, clear() removes every key in the "UserInfo" file, not just these two.
		if (cbRemember.isChecked()) {
			if (null == sp) {
				sp = getSharedPreferences(FILE, MODE_PRIVATE);
			}
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("name", mEtUserName.getText().toString().trim());
			edit.putString("pwd", mEtPwd.getText().toString().trim());
			edit.commit();
		} else if (!cbRemember.isChecked()) {
			if (null == sp) {
				sp = getSharedPreferences(FILE, MODE_PRIVATE);
			}
			SharedPreferences.Editor edit = sp.edit();
			edit.clear().commit();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean state) {
		// Checked shows the password as plain text; unchecked masks it again.
		if (state) {
			mEtPwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			mEtPwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		// Moves the cursor to the end of the trimmed text, which never exceeds the full length, so
		// the index stays valid.
		mEtPwd.setSelection(mEtPwd.getText().toString().trim().length());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 520 from the registration screen leads on to ActSendGift.
		if (requestCode == 1001 && resultCode == 520) {
			turnToActivity(ActSendGift.class, true);
		}
	}

	/*
	 * 第三方登录
	 */
	private void loginByThird(int type) {
		// The dialog stays up until onCancel, onError or onComplete ends the attempt, or
		// loginThird's callbacks dismiss it.
		showWaitingDialog();
		String platName = "";
		switch (type) {
		case 1:
			platName = Wechat.NAME;
			break;
		case 2:
			platName = QQ.NAME;
			break;
		case 3:
			platName = SinaWeibo.NAME;
			break;
		}

		Platform plat = ShareSDK.getPlatform(this, platName);
		// Existing authorization is removed so each attempt authorizes again.
		if (plat.isValid()) {
			/*
			 * 已授权时先清除授权
			 */
			plat.removeAccount(true);
		}
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false); // true 表示不使用SSO方式授权
		// Results arrive through onComplete, onCancel or onError, which move to the UI thread
		// before touching views.
		plat.showUser(null);// 授权并获取用户信息
	}

	/**
	 * Unlike doLogin, this uses a GET request.
	 */
	private void loginThird(String openid, String nickname, String headurl,
			final int type) {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("openid", openid);
		params.put("opentype", type);
		params.put("openname", nickname);
		params.put("openavatarurl", headurl);
		client.get(HttpUrl.getUrl("services/ThirdPartyLogin.aspx"), params,
				new HttpCallBack() {
					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						UserEntity entity = (UserEntity) obj;
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							UserEntity.UserBean userBean = entity.getData()
									.get(0);
							ShareCookie.saveUserInfo(userBean);
							ShareCookie.setLoginAuth(true);
							EventBus.getDefault().post(new PushStartEvent());
							finish();
						}

					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception e, String des) {
						dismissWaitingDialog();
						// On failure the platform's stored authorization is dropped, so the next
						// attempt starts from a fresh authorization.
						if (type == 1) {
							Platform plat = ShareSDK.getPlatform(ActLogin.this,
									Wechat.NAME);
							plat.removeAccount();
						} else if (type == 2) {
							Platform plat = ShareSDK.getPlatform(ActLogin.this,
									QQ.NAME);
							plat.removeAccount();
						} else if (type == 3) {
							Platform plat = ShareSDK.getPlatform(ActLogin.this,
									SinaWeibo.NAME);
							plat.removeAccount();
						}
						if (!TextUtils.isEmpty(des)) {
							ToastUtil.showMessage(des);
						} else {
							ToastUtil.showMessage("登录失败");
						}
					}
				}, UserEntity.class);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// 取消登录
		final Platform plat = platform;
		// Runs on the UI thread because it dismisses the dialog and shows a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				plat.removeAccount(true);
				dismissWaitingDialog();
				ToastUtil.showMessage("登录取消");
			}
		});
	}

	@Override
	public void onComplete(final Platform plat, int action,
			HashMap<String, Object> res) {
		// 登录(获取用户信息)
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These values come from the platform's local store, filled by the showUser call.
				String userId = plat.getDb().getUserId();
				String nickname = plat.getDb().getUserName();
				String headurl = plat.getDb().getUserIcon();
				if (userId != null) {
					// Maps the platform name back to its type number; an unmatched name leaves 0.
					int type = 0;
					if (plat.getName().equals(QQ.NAME)) {
						type = 2;
					} else if (plat.getName().equals(SinaWeibo.NAME)) {
						type = 3;
					} else if (plat.getName().equals(Wechat.NAME)) {
						type = 1;
					}
					// A null user id skips the server call and ends the attempt as a failure.
					loginThird(userId, nickname, headurl, type);
				} else {
					plat.removeAccount(true);
					dismissWaitingDialog();
					ToastUtil.showMessage("登录失败");
				}
			}
		});
	}

	@Override
	public void onError(Platform platform, final int action,
			final Throwable throwable) {
		// 错误处理
		final Platform plat = platform;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				plat.removeAccount(true);
				dismissWaitingDialog();
				// The toast includes the action code and the throwable's message.
				ToastUtil.showMessage("登录失败" + action + "：" + throwable.getMessage());
			}
		});

	}
}
