/*
 * Signs a user in by phone and code, or through WeChat, QQ or Sina Weibo via ShareSDK. Taps on two
 * texts swap between the phone panel and the third-party panel, each with its own background, and
 * an extra of type 2 opens on the third-party panel. A third-party login first drops any stored
 * authorization, then asks the platform for the user. This activity gets the result as its
 * listener. onComplete sends the platform id, name and avatar with a type number to the server.
 * Both paths save the first returned user, set the login flag, post PushStartEvent and open the
 * main screen. The code button runs a 300-second countdown on a worker thread, using the shared
 * fields secondsLeft and tag.
 */
package com.android.jacoustic.act;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.PushStartEvent;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * <p>
 * Description:新登陆界面
 * </p>
 */
public class ActNewLogin extends BaseActivity implements PlatformActionListener {

	@ViewInject(click = true, id = R.id.btn_get_code)
	private Button btnGetCode;

	@ViewInject(click = true, id = R.id.btn_phone_login)
	private Button btnPhoneLogin;

	@ViewInject(id = R.id.phone_num)
	private EditText txtPhoneNum;

	@ViewInject(id = R.id.identify_code)
	private EditText txtIdentifyCode;

	@ViewInject(click = true, id = R.id.btn_loginQQ)
	private ImageButton btnLoginQQ;

	@ViewInject(click = true, id = R.id.btn_loginWeiBo)
	private ImageButton btnLoginWeiBo;

	@ViewInject(click = true, id = R.id.btn_loginWeiXin)
	private ImageButton btnLoginWeiXin;

	@ViewInject(click = true, id = R.id.third_tv_back)
	private TextView tvBack;

	@ViewInject(id = R.id.rl_phone_login)
	private RelativeLayout rlPhoneLogin;

	@ViewInject(id = R.id.rl_thirdParty_login)
	private RelativeLayout rlThirdParty;

	@ViewInject(id = R.id.rl_new_login)
	private RelativeLayout rlNewLogin;

	@ViewInject(click = true, id = R.id.tv_third_party_login)
	private TextView tvThridPartyLogin;

	@ViewInject(click = true, id = R.id.tv_phone_login)
	private TextView tvPhoneLogin;

	/**
	 * Seconds left in the code countdown, put back to 300 after each run and shared between the
	 * worker thread and UI runnables.
	 */
	private int secondsLeft = 300;

	/**
	 * True while a countdown may start; the worker clears it after counting and restores it before
	 * exiting.
	 */
	private boolean tag = true;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_new_login);
		// 如果是第三方登陆界面进入改变一开始布局
		Bundle bundle = getIntent().getExtras();
		// Without extras, the layout stays on its inflated panel.
		if (bundle != null) {
			// getInt returns 0 for a missing key, so only an explicit 2 switches to the
			// third-party panel.
			if (bundle.getInt("type") == 2) {
				Drawable bgDrawable = getResources().getDrawable(R.drawable.bg_third_party_login);
				rlNewLogin.setBackgroundDrawable(bgDrawable);
				rlPhoneLogin.setVisibility(View.GONE);
				rlThirdParty.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	public void onClick(View v) {
		if (v == tvBack) {
			finish();
		} else if (v == tvPhoneLogin) {
			// Each panel switch also swaps the root background, so it matches the visible panel.
			rlNewLogin.setBackgroundResource(R.drawable.bg_phone_login);
			rlThirdParty.setVisibility(View.GONE);
			rlPhoneLogin.setVisibility(View.VISIBLE);
		} else if (v == tvThridPartyLogin) {
			rlNewLogin.setBackgroundResource(R.drawable.bg_third_party_login);
			rlPhoneLogin.setVisibility(View.GONE);
			rlThirdParty.setVisibility(View.VISIBLE);
		} else if (v == btnGetCode) {
			requestIdentifyCode();
		} else if (v == btnPhoneLogin) {
			loginByPhone();
		} else if (v == btnLoginQQ) { // qq登陆
			// Type codes are 1 for WeChat, 2 for QQ and 3 for Weibo; the same numbers go to the
			// server as opentype.
			loginByThird(2);
		} else if (v == btnLoginWeiBo) {// 微博登陆
			loginByThird(3);
		} else if (v == btnLoginWeiXin) {
			loginByThird(1);
		}
	}

	/**
	 * 改变右侧按钮的文字
	 * */
	private void changeBtnGetCode() {
		// The outer loop runs once. Each tick decrements before posting, so 300 shows as 299 down
		// to 0 over about five minutes. The button becomes unclickable at the first tick and
		// clickable again with its original label at the end.
		Thread t = new Thread() {
			public void run() {
				while (true) {
					if (tag == true) {
						while (secondsLeft > 0) {
							Log.e("quting", secondsLeft + "  s");
							secondsLeft--;
							if (ActNewLogin.this == null) {
								break;
							}

							ActNewLogin.this.runOnUiThread(new Runnable() {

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
					secondsLeft = 300;

					tag = true;
					if (ActNewLogin.this != null) {
						ActNewLogin.this.runOnUiThread(new Runnable() {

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

	/**
	 * 请求验证码
	 * */
	public void requestIdentifyCode() {
		String phoneNum = txtPhoneNum.getText().toString().trim();

		if (StringUtil.isEmpty(phoneNum) || !StringUtil.isPhoneNumerValid(phoneNum)) {
			ToastUtil.showMessage("号码不准确，且不能为空");
			return;
		}

		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams request = new HttpParams();
		request.put("phone", phoneNum);
		// This purpose marks the code as a login code; loginByPhone sends the same purpose with
		// it.
		request.put("purpose", "login");// 登陆时验证码
		hca.get(HttpUrl.getUrl("services/IdentifyCode.aspx"), request, new HttpCallBack() {

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				ToastUtil.showMessage("请求已发送成功");

				changeBtnGetCode();
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				dismissWaitingDialog();
				if (!StringUtil.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("发送请求失败");

			}
		} , BaseEntity.class);
	}

	/**
	 * 通过手机号登陆
	 * */
	public void loginByPhone() {
		String phoneNum = txtPhoneNum.getText().toString().trim();
		String identifyCode = txtIdentifyCode.getText().toString().trim();

		// Format is checked before emptiness, so an empty code is reported only once the phone
		// number passes.
		if (!StringUtil.isPhoneNumerValid(phoneNum)) {
			ToastUtil.showMessage("输入的手机号有误");
			return;
		}
		if (StringUtil.isEmpty(identifyCode) || StringUtil.isEmpty(phoneNum)) {
			ToastUtil.showMessage("手机号，验证码不能为空哦");
			return;
		}

		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams request = new HttpParams();
		request.put("phone", phoneNum);
		request.put("identifyCode", identifyCode);
		request.put("purpose", "login");

		hca.get(HttpUrl.getUrl("services/PhoneLogin.aspx"), request, new HttpCallBack() {

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				// The success toast appears before the data is checked, so it shows even if no
				// user comes back.
				ToastUtil.showMessage("登录成功");
				UserEntity entity = (UserEntity) obj;
				if (entity != null && entity.getData() != null) {

					if (entity.getData().size() > 0) {
						UserEntity.UserBean userBean = entity.getData().get(0);
						// 保存用户登陆信息
						ShareCookie.saveUserInfo(userBean);
						ShareCookie.setLoginAuth(true);
						EventBus.getDefault().post(new PushStartEvent());
						// 跳转到首页
						turnToActivity(ActMain.class, false);
					}
				}
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				dismissWaitingDialog();
				if (!StringUtil.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("登录失败");
			}
		} , UserEntity.class);
	}

	/**
	 * 微信登录,qq登陆,微博登录
	 * */
	private void loginByThird(int type) {
		// This dialog stays up until onCancel, onError or onComplete, or the server callbacks in
		// loginThird, dismiss it.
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
			default:
				break;
		}
		Platform plat = ShareSDK.getPlatform(this, platName);
		// A stored, still-valid authorization is removed so that each login goes through the
		// platform again.
		if (plat.isValid()) {
			plat.removeAccount(true);
		}
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// The user lookup reports back through onComplete, onError or onCancel, since this
		// activity was set as the listener above.
		plat.showUser(null);
	}

	/**
	 * 第3登陆
	 * 
	 * */
	private void loginThird(String openid, String openname, String openavatarurl, final int type) {
		HttpClientAsync hca = HttpClientAsync.getInstance();
		HttpParams request = new HttpParams();
		request.put("openid", openid);
		// The server's type field uses the same 1 to 3 codes as loginByThird.
		request.put("opentype", type);// 1:微信，2：QQ，3：新浪
		request.put("openname", openname);
		request.put("openavatarurl", openavatarurl);

		hca.get(HttpUrl.getUrl("services/ThirdPartyLogin.aspx"), request, new HttpCallBack() {

			@Override
			public void onHttpStarted() {
				showWaitingDialog();
			}

			@Override
			public void onHttpSuccess(Object obj) {
				dismissWaitingDialog();
				UserEntity entity = (UserEntity) obj;
				if (entity != null && entity.getData() != null) {
					if (entity.getData().size() > 0) {
						UserEntity.UserBean userBean = entity.getData().get(0);

						// 保存用户登陆信息
						ShareCookie.saveUserInfo(userBean);

						ShareCookie.setLoginAuth(true);

						EventBus.getDefault().post(new PushStartEvent());
						// 跳转到首页
						turnToActivity(ActMain.class, true);
					}
				}
			}

			@Override
			public void onHttpFailure(Exception exception, String s) {
				dismissWaitingDialog();
				// The account of the failed platform is removed, so the next try authorizes again.
				// A type of 0 from an unmatched platform name removes nothing.
				if (type == 1) {// 微信登陆错误，移除微信账号，重新授权
					Platform weChat = ShareSDK.getPlatform(ActNewLogin.this, Wechat.NAME);
					weChat.removeAccount();
				} else if (type == 2) {// qq
					Platform qq = ShareSDK.getPlatform(ActNewLogin.this, QQ.NAME);
					qq.removeAccount();
				} else if (type == 3) {// 微薄
					Platform sina = ShareSDK.getPlatform(ActNewLogin.this, SinaWeibo.NAME);
					sina.removeAccount();
				}

				if (!StringUtil.isEmpty(s)) {
					ToastUtil.showMessage(s);
					return;
				}
				ToastUtil.showMessage("登录失败");

			}
		} , UserEntity.class);
	}

	@Override
	public void onCancel(final Platform platform, int arg1) {
		// UI work in these listener callbacks is posted with runOnUiThread, since dialogs and
		// toasts must run on the main thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				platform.removeAccount(true);
				dismissWaitingDialog();
				ToastUtil.showMessage("登录取消");
			}

		});
	}

	@Override
	public void onComplete(final Platform plat, int action, HashMap<String, Object> res) {
		// 将openId,nickName,头像上传服务器
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The user data is read from the platform's stored record; the res map is not
				// used.
				String openId = plat.getDb().getUserId();
				String openname = plat.getDb().getUserName();
				String openavatarurl = plat.getDb().getUserIcon();// 用户头像
				// Only the id is required. A null name or avatar is sent as it is.
				if (openId != null) {
					// The type stays 0 when the platform name matches none of the three.
					int type = 0;
					if (plat.getName().equals(QQ.NAME)) {
						type = 2;
					} else if (plat.getName().equals(SinaWeibo.NAME)) {
						type = 3;
					} else if (plat.getName().equals(Wechat.NAME)) {
						type = 1;
					}
					loginThird(openId, openname, openavatarurl, type);
				} else {
					plat.removeAccount(true);
					dismissWaitingDialog();
					ToastUtil.showMessage("登录失败");
				}

			}

		});
	}

	@Override
	public void onError(final Platform platform, int action, Throwable t) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// On an error the partial authorization is dropped, so the next attempt starts
				// fresh.
				platform.removeAccount(true);
				dismissWaitingDialog();
				ToastUtil.showMessage("登录失败");
			}

		});
	}

}
