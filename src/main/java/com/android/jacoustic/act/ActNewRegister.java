/*
 * Registration screen with two forms, email and phone, switched by a pair of radio buttons whose
 * check listener swaps which form is visible and which label is white. Button clicks go through
 * onClick to a validator that posts the form's fields to a registration service. When the reply
 * carries a user, it logs an analytics event, stores the user and the login flag, sets result 520,
 * opens the main screen and finishes. The phone form also needs a verification code: a successful
 * code request starts a background thread that counts the get-code button down once per second,
 * sharing secondsLeft and tag with it, and then restores the button.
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ActNewRegister extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @ViewInject(id = R.id.nb_bar) private NavigationBar mBar;
    @ViewInject(id = R.id.rb_phone_register) private RadioButton rbPhoneRegister;
    @ViewInject(id = R.id.rb_email_register) private RadioButton rbEmailRegister;

    //手机注册部分
    @ViewInject(id = R.id.rl_phone_register) private RelativeLayout rlPhoneRegister;
    @ViewInject(id = R.id.register_phone) private EditText txtPhone;
    @ViewInject(id = R.id.register_phone_pwd) private EditText txtPhonePwd;
    @ViewInject(click = true, id = R.id.btn_get_code) private Button btnGetCode;
    @ViewInject(id = R.id.identify_code) private EditText txtIdentifyCode;
    @ViewInject(id = R.id.register_phone_repwd) private EditText txtPhoneRePwd;
    @ViewInject(click = true, id = R.id.btn_phone_register) private Button btnPhoneRegister;

    //邮箱注册部分
    @ViewInject(id = R.id.rl_mail_register) private RelativeLayout rlMailRegister;
    @ViewInject(id = R.id.register_user_name) private EditText txtUserName;
    @ViewInject(id = R.id.register_nick_name) private EditText txtNickName;
    @ViewInject(id = R.id.register_email) private EditText txtEmail;
    @ViewInject(id = R.id.register_email_pwd) private EditText txtEmailPwd;
    @ViewInject(id = R.id.register_mail_repwd) private EditText txtEmailRePwd;
    @ViewInject(click = true, id = R.id.btn_email_register) private Button btnEmailRegister;

    /**
     * Seconds left on the get-code countdown; the countdown thread writes it, the UI runnables it
     * posts read it, and it is put back to 60 when a countdown ends.
     */
    private int secondsLeft = 60;
    /**
     * True while a countdown may run; the countdown thread sets it false after its loop and back
     * to true straight after, together with the secondsLeft reset.
     */
    private boolean tag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_register);
        // Both radio buttons report to onCheckedChanged, which acts only on the button becoming
        // checked, so each switch is handled once.
        rbEmailRegister.setOnCheckedChangeListener(this);
        rbPhoneRegister.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        // Starts on the email form; these colours and visibilities match what onCheckedChanged
        // sets for the email button, and setChecked keeps the radio state in line with the visible
        // form.
        rlPhoneRegister.setVisibility(View.GONE);
        rlMailRegister.setVisibility(View.VISIBLE);
        rbEmailRegister.setTextColor(Color.WHITE);
        rbPhoneRegister.setTextColor(Color.BLACK);
        rbEmailRegister.setChecked(true);
        MobclickAgent.getAgent();
    }

    /**
     * Reads and trims all five email-form fields, stops at the first failed check with a toast,
     * and otherwise posts them to the email registration service, parsing the reply as UserEntity.
     */
    private void doEmailRegister() {
        String username = txtUserName.getText().toString().trim();
        String nickname = txtNickName.getText().toString().trim();
        String email = txtEmail.getText().toString().trim();
        String pwd = txtEmailPwd.getText().toString().trim();
        String rePwd = txtEmailRePwd.getText().toString().trim();

        if (StringUtil.isEmpty(username)) {
            ToastUtil.showMessage("请先输入用户名");
            return;
        }

        if (StringUtil.isEmpty(email) || !StringUtil.checkEmail(email)) {
            ToastUtil.showMessage("邮箱格式不符合规则");
            return;
        }

        // The length bounds are inclusive: 8 to 16 characters pass, so a 7- or 17-character
        // password is rejected.
        if (StringUtil.isEmpty(pwd) || pwd.length() < 8 || pwd.length() > 16) {
            ToastUtil.showMessage("密码不符合规范");
            return;
        }

        // A blank confirmation cannot match here, because an empty password has already failed the
        // check above.
        if (!pwd.equals(rePwd)) {
            ToastUtil.showMessage("前后密码不一致");
            return;
        }

        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("UserName", username);
        params.put("Password", pwd);
        // The nickname is sent as entered, unchecked, so it may be empty.
        params.put("NickName", nickname);
        params.put("Email", email);
        client.post(HttpUrl.getUrl("services/UserRegister.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                // The success toast shows for any successful reply; saving, analytics and
                // navigation happen only when the reply holds at least one user, and only the
                // first user is used.
                ToastUtil.showMessage("注册成功");
                UserEntity userEntity = (UserEntity) obj;
                if (userEntity != null && userEntity.getData() != null && userEntity.getData().size() > 0) {
                    UserEntity.UserBean user = userEntity.getData().get(0);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("userName", user.getUserName());
                    map.put("userId", user.getID());
                    MobclickAgent.onEvent(ActNewRegister.this, "Register", map);
                    //保存用户信息
                    ShareCookie.saveUserInfo(user);
                    ShareCookie.setLoginAuth(true);
                    // Result code 520 goes to whichever activity started this one for a result,
                    // before this screen finishes.
                    setResult(520);
                    turnToActivity(ActMain.class, false);
                    finish();
                }
            }

            @Override
            public void onHttpStarted() {
                // Both the success and the failure callback close the waiting dialog opened here.
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String info) {
                dismissWaitingDialog();
                // A message from the reply takes precedence; the generic failure text is used only
                // when info is null or empty.
                if (!TextUtils.isEmpty(info)) {
                    ToastUtil.showMessage(info);
                } else {
                    ToastUtil.showMessage("注册失败");
                }
            }
        }, UserEntity.class);
    }

    /**
     * Same flow as doEmailRegister but against the phone registration service, checking the phone
     * format, then the password match, then a non-empty code, in that order.
     */
    private void doPhoneRegister() {
        String phoneNum = txtPhone.getText().toString().trim();
        String identifyCode = txtIdentifyCode.getText().toString().trim();
        String pwd = txtPhonePwd.getText().toString().trim();
        String repwd = txtPhoneRePwd.getText().toString().trim();

        if (StringUtil.isEmpty(phoneNum) || !StringUtil.isPhoneNumerValid(phoneNum)) {
            ToastUtil.showMessage("手机号格式不满足要求");
            return;
        }

        if (!pwd.equals(repwd)) {
            ToastUtil.showMessage("前后密码不一致");
            return;
        }

        if (StringUtil.isEmpty(identifyCode)) {
            ToastUtil.showMessage("验证码不能为空");
            return;
        }

        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("phone", phoneNum);
        params.put("password", pwd);
        params.put("identifyCode", identifyCode);
        // Success handling matches the email path, including result code 520 and the move to
        // ActMain.
        client.post(HttpUrl.getUrl("services/PhoneRegister.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                ToastUtil.showMessage("注册成功");
                UserEntity userEntity = (UserEntity) obj;
                if (userEntity != null && userEntity.getData() != null && userEntity.getData().size() > 0) {
                    UserEntity.UserBean user = userEntity.getData().get(0);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("userName", user.getUserName());
                    map.put("userId", user.getID());
                    MobclickAgent.onEvent(ActNewRegister.this, "Register", map);
                    //保存用户信息
                    ShareCookie.saveUserInfo(user);
                    ShareCookie.setLoginAuth(true);
                    setResult(520);
                    turnToActivity(ActMain.class, false);
                    finish();
                }
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String info) {
                dismissWaitingDialog();
                if (!TextUtils.isEmpty(info)) {
                    ToastUtil.showMessage(info);
                } else {
                    ToastUtil.showMessage("注册失败");
                }
            }
        }, UserEntity.class);
    }

    /**
     * Runs the countdown on a new thread so the one-second sleeps do not block the UI thread;
     * every widget change is posted back with runOnUiThread.
     */
    private void changeBtnGetCode() {
        Thread thread = new Thread(){

            @Override
            public void run() {
                if (tag) {
                    // Each pass decrements first and then shows the value, so a full run takes 60
                    // passes of about a second, and the button normally reads 59 first and 0 last.
                    while (secondsLeft > 0) {
                        Log.e("lihua", secondsLeft + "  s");
                        secondsLeft--;
                        // If the activity is finishing, the loop stops early and leaves
                        // secondsLeft above zero; the reset below still runs.
                        if (isFinishing()) {
                            break;
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    btnGetCode.setText(String.valueOf(secondsLeft));
                                    btnGetCode.setClickable(false);
                                }
                            });
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // tag is set false here and back to true a few lines down, so after any run
                    // the state is ready for the next countdown.
                    tag = false;
                }
                secondsLeft = 60;
                tag = true;
                // The button is restored only while the activity is alive, which re-enables clicks
                // for another code request.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            btnGetCode.setText("获取验证码");
                            btnGetCode.setClickable(true);
                        }
                    });
                }
            }

        };
        thread.start();
    }

    /**
     * Checks the phone number, then asks the code service for a code with purpose "register"; only
     * a successful reply starts the countdown, which keeps the button unclickable until it ends.
     */
    private void requestIdentifyCode() {
        String phoneNum = txtPhone.getText().toString().trim();
        if (StringUtil.isEmpty(phoneNum) || !StringUtil.isPhoneNumerValid(phoneNum)) {
            ToastUtil.showMessage("号码不准确，且不能为空");
            return;
        } else {
            HttpClientAsync client = HttpClientAsync.getInstance();
            HttpParams params = new HttpParams();
            params.put("phone", phoneNum);
            params.put("purpose", "register");
            // No second request (nor countdown) while this one is out; a failure allows it again.
            btnGetCode.setClickable(false);
            client.get(HttpUrl.getUrl("services/IdentifyCode.aspx"), params, new HttpCallBack() {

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
                public void onHttpFailure(Exception e, String info) {
                    dismissWaitingDialog();
                    btnGetCode.setClickable(true);
                    if (!StringUtil.isEmpty(info)) {
                        ToastUtil.showMessage(info);
                    } else {
                        ToastUtil.showMessage("发送请求失败");
                    }
                }
            }, BaseEntity.class);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference and the back control by id, because its view gets this
        // listener through mBar.setLeftClick rather than being held in a field.
        if (v == btnEmailRegister) {
            doEmailRegister();
        } else if (v == btnGetCode) {
            requestIdentifyCode();
        } else if (v == btnPhoneRegister) {
            doPhoneRegister();
        } else if (v.getId() == R.id.layout_left) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking events are ignored; only the newly checked button decides which form is
        // shown.
        if (isChecked) {
            if (buttonView == rbEmailRegister) {
                rbEmailRegister.setTextColor(Color.WHITE);
                rbPhoneRegister.setTextColor(Color.BLACK);
                rlPhoneRegister.setVisibility(View.GONE);
                rlMailRegister.setVisibility(View.VISIBLE);
            } else if (buttonView == rbPhoneRegister) {
                rbPhoneRegister.setTextColor(Color.WHITE);
                rbEmailRegister.setTextColor(Color.BLACK);
                rlMailRegister.setVisibility(View.GONE);
                rlPhoneRegister.setVisibility(View.VISIBLE);
            }
        }
    }

}
