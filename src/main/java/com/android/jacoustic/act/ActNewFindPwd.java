/*
 * Lets a user reset a password in one of two modes, chosen by two radio buttons that swap a
 * name-and-email panel with a phone panel. The first mode sends the trimmed user name and the
 * second field's text to a reset service and closes the screen on success. The phone mode needs a
 * code from requestIdentifyCode. On success it starts a worker thread that counts down on the
 * button, sharing secondsLeft and tag with the UI thread. findPwdByPhone then checks phone, code
 * and password length, and on success stores the returned user, flags login, posts PushStartEvent
 * and opens the main screen.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.PushStartEvent;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import de.greenrobot.event.EventBus;

/**
 * <p>
 * Description:新找回密码界面
 * </p>
 */
public class ActNewFindPwd extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(click = true, id = R.id.btn_sure)
	private Button btnSure;

	@ViewInject(click = true, id = R.id.btn_get_code)
	private Button btnGetCode;

	@ViewInject(click = true, id = R.id.btn_phone_find)
	private Button btnPhoneFind;

	@ViewInject(id = R.id.email)
	private EditText txtEmail;

	@ViewInject(id = R.id.user_name)
	private EditText txtUserName;

	@ViewInject(id = R.id.phone)
	private EditText txtPhoneNum;

	@ViewInject(id = R.id.identify_code)
	private EditText txtIdentifyCode;

	@ViewInject(id = R.id.new_pwd)
	private EditText txtNewPwd;

	@ViewInject(id = R.id.rb_email)
	private RadioButton rbEmail;

	@ViewInject(id = R.id.rb_phone)
	private RadioButton rbPhone;

	@ViewInject(id = R.id.rl_email_find)
	private RelativeLayout emailFind;

	@ViewInject(id = R.id.rl_phone_find)
	private RelativeLayout phoneFind;

	/**
	 * Seconds left in the code countdown. The worker thread writes it and UI-thread runnables read
	 * it; it is put back to 60 after each run.
	 */
	private int secondsLeft = 60;

	/**
	 * True while a countdown may start. The worker sets it false after counting and back to true
	 * before exiting, so it is true again between runs.
	 */
	private boolean tag = true;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Log.i("quting", "findNewActivity");

		setContentView(R.layout.act_new_find_pwd);

		// 设置监听事件
		rbEmail.setOnCheckedChangeListener(this);
		rbPhone.setOnCheckedChangeListener(this);
	}

	@Override
	protected void initViews() {

		super.initViews();
		// Taps on the bar's left side come back to onClick, where the layout_left branch closes
		// the screen.
		mBar.setLeftClick(this);

		// 设置初始状态
		rbEmail.setTextColor(Color.WHITE);
		rbPhone.setTextColor(Color.BLACK);
		emailFind.setVisibility(View.VISIBLE);
		phoneFind.setVisibility(View.GONE);
		// Email mode is the default. The colors and visibility set above match what
		// onCheckedChanged sets for rbEmail, so the screen is consistent whether or not this call
		// fires the listener.
		rbEmail.setChecked(true);
	}

	/**
	 * 通过用户名和邮箱找回密码
	 * */
	private void doSure() {
		// Trimming makes a field of only spaces count as empty, so it is rejected below.
		String username = txtUserName.getText().toString().trim();
		String email = txtEmail.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			ToastUtil.showMessage("请输入用户名");
			return;
		}
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showMessage("请输入新密码");
			return;
		}

		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams hp = new HttpParams();
		hp.put("UserName", username);
		hp.put("npwd", email);
		// On success the screen closes. On failure the server's message s is shown when it is
		// non-empty, otherwise a generic text.
		hca.get(HttpUrl.getUrl("services/ResetPassword.aspx"), hp, new HttpCallBack() {

			@Override
			public void onHttpStarted() {
			}

			@Override
			public void onHttpSuccess(Object obj) {
				ToastUtil.showMessage("操作成功，邮件已成功发送");
				finish();
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				if (!TextUtils.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("操作失败");
			}
		} , BaseEntity.class);

	}

	/**
	 * 通过手机号找回密码
	 * */
	private void findPwdByPhone() {
		String phone = txtPhoneNum.getText().toString().trim();
		String identifyCode = txtIdentifyCode.getText().toString().trim();
		String newPwd = txtNewPwd.getText().toString().trim();

		// 如果输入不合法
		if (StringUtil.isEmpty(phone) || !StringUtil.isPhoneNumerValid(phone)) {
			ToastUtil.showMessage("电话号码不符合规范");
			return;
		}
		if (StringUtil.isEmpty(identifyCode) || StringUtil.isEmpty(newPwd)) {
			ToastUtil.showMessage("验证码和密码不能为空");
			return;
		}

		// The length is taken after trimming, so " abc12 " is 5 characters and is rejected.
		if (newPwd.length() < 6) {
			ToastUtil.showMessage("密码不能少于6位");
			return;
		}

		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams request = new HttpParams();
		request.put("phone", phone);
		request.put("identifyCode", identifyCode);
		request.put("password", newPwd);

		hca.get(HttpUrl.getUrl("services/PhoneResetPassword.aspx"), request, new HttpCallBack() {

			@Override
			public void onHttpStarted() {

			}

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				UserEntity entity = (UserEntity) obj;
				// Only the first returned user is used. A null or empty list leaves the screen
				// open with no message.
				if (entity != null && entity.getData() != null) {
					if (entity.getData().size() > 0) {
						UserEntity.UserBean userBean = entity.getData().get(0);

						// 保存用户登陆信息
						ShareCookie.saveUserInfo(userBean);

						ShareCookie.setLoginAuth(true);
						// The user is saved and login is flagged before the event is posted and
						// the main screen opens, so anything that reacts sees the new login.
						EventBus.getDefault().post(new PushStartEvent());
						// 跳转到首页
						turnToActivity(ActMain.class, false);

						finish();

					}
				}
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				if (!TextUtils.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("密码找回失败");

			}
		} , UserEntity.class);
	}

	/**
	 * 请求验证码
	 * */

	private void requestIdentifyCode() {

		String phoneNum = txtPhoneNum.getText().toString().trim();

		if (StringUtil.isEmpty(phoneNum) || !StringUtil.isPhoneNumerValid(phoneNum)) {
			ToastUtil.showMessage("号码不准确，且不能为空");
			return;
		}

		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams request = new HttpParams();
		request.put("phone", phoneNum);
		// This purpose tells the service the code is for a reset; the login screen asks with
		// "login".
		request.put("purpose", "resetPassword");// 重置密码时验证码
		// No second request (nor countdown) while this one is out; a failure allows it again.
		btnGetCode.setClickable(false);
		hca.get(HttpUrl.getUrl("services/IdentifyCode.aspx"), request, new HttpCallBack() {

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				ToastUtil.showMessage("请求已发送成功");

				// The button stays unclickable; the countdown takes it over and re-enables it when
				// done.
				changeBtnGetCode();
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				dismissWaitingDialog();
				// Only a failure re-enables the button here; after a success the countdown does
				// it.
				btnGetCode.setClickable(true);
				if (!StringUtil.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("发送请求失败");

			}
		} , BaseEntity.class);

	}

	/**
	 * The outer loop runs once because of the break at its end. Each tick decrements first and
	 * then posts the value, so a run from 60 shows 59 down to 0, about one second apart. The
	 * posted runnable reads secondsLeft when it runs, so the label can show a later value.
	 */
	private void changeBtnGetCode() {
		Thread t = new Thread() {
			public void run() {
				while (true) {
					if (tag == true) {
						while (secondsLeft > 0) {
							Log.e("quting", secondsLeft + "  s");
							secondsLeft--;
							// When the screen is finishing, the loop stops early; the counter is
							// still reset, but the final UI update is skipped.
							if (isFinishing()) {
								break;
							}

							ActNewFindPwd.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									btnGetCode.setText(String.valueOf(secondsLeft));
									btnGetCode.setClickable(false);
								}
							});
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// An interrupt ends the thread with an unchecked exception,
								// skipping the reset below.
								throw new RuntimeException(e);
							}
						}

						tag = false;
					}
					secondsLeft = 60;

					tag = true;
					// The label goes back to its original text and the button becomes clickable
					// again only while the activity is alive.
					if (!isFinishing()) {
						ActNewFindPwd.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								btnGetCode.setText("获取验证码");
								btnGetCode.setClickable(true);
							}
						});
					}
					break;
				}
			}
		};
		t.start();

	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields; the bar's left area is matched by
		// id.
		if (v == btnSure) {
			doSure();
		} else if (v == btnGetCode) {
			requestIdentifyCode();
		} else if (v == btnPhoneFind) {
			findPwdByPhone();
		} else if (v.getId() == R.id.layout_left) {
			finish();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the button that becomes checked is handled; a call with isChecked false does
		// nothing.
		if (isChecked) {
			// 设置当前点击按钮文字白色
			if (buttonView == rbEmail) {
				rbEmail.setTextColor(Color.WHITE);
				rbPhone.setTextColor(Color.BLACK);
				phoneFind.setVisibility(View.GONE);
				emailFind.setVisibility(View.VISIBLE);
			} else if (buttonView == rbPhone) {
				rbPhone.setTextColor(Color.WHITE);
				rbEmail.setTextColor(Color.BLACK);
				emailFind.setVisibility(View.GONE);
				phoneFind.setVisibility(View.VISIBLE);
			}
		}
	}

}
