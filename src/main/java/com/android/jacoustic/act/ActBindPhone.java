/*
 * Lets the logged-in user bind a mobile number to their account. The confirm button checks the
 * number's format locally, then sends the user id and phone as a GET to the bind service. On
 * success the cached user info takes the new phone, a second request claims a gift, and the
 * activity finishes with RESULT_OK so the caller can react. The waiting dialog covers only the
 * bind request.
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

/**
 * 绑定手机号
 */
public class ActBindPhone extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.nb_bar)
    NavigationBar mBar;

    @ViewInject(id = R.id.et_phone)
    EditText mEtPhone;

    @ViewInject(click = true, id = R.id.btn_sure)
    Button mBtnSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bind_phone);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v == mBtnSure) {
            doBind();
        }
    }

    /**
     * The only entry point is the confirm button. Everything after the format check runs
     * asynchronously through the callback below.
     */
    private void doBind() {
        final String phone = mEtPhone.getText().toString();
        // A bad format stops here before any network call. The field text is checked as typed,
        // without trimming.
        if (!CommUtil.isMobileNO(phone)) {
            ToastUtil.showMessage("请输入正确的手机号");
            return;
        }

        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("userid", ShareCookie.getUserId());
        params.put("phone", phone);
        client.get(HttpUrl.getUrl("services/BindPhone.aspx"), params,
                new HttpCallBack() {

                    @Override
                    public void onHttpSuccess(Object obj) {
                        // Any success response counts as bound, and the server's message is shown
                        // whatever it says. The user bean in ShareCookie is then saved with the
                        // new phone, so later reads there see it without reloading.
                        dismissWaitingDialog();
                        BaseEntity entity = (BaseEntity) obj;
                        ToastUtil.showMessage(entity.getMessage());
                        UserEntity.UserBean bean = ShareCookie.getUserInfo();
                        bean.setPhone(phone);
                        ShareCookie.saveUserInfo(bean);
                        // The gift request is started just before finish, so its result toast can
                        // appear after this screen has closed.
                        sendGift();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onHttpStarted() {
                        showWaitingDialog();
                    }

                    @Override
                    public void onHttpFailure(Exception e, String errorMessage) {
                        dismissWaitingDialog();
                        // A message from the server or client is preferred; the generic failure
                        // text is the fallback.
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastUtil.showMessage(errorMessage);
                        } else {
                            ToastUtil.showMessage("操作失败");
                        }
                    }
                }, BaseEntity.class);
    }
    
    /**
     * 发物品
     */
    private void sendGift(){
        // Claims the gift with type "2" for the current user. The start and failure callbacks are
        // empty, so the user only hears back when the claim succeeds.
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("userid", ShareCookie.getUserId());
        params.put("type", "2");
        client.get(HttpUrl.getUrl("services/ReceiveGift.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                BaseEntity entity = (BaseEntity) obj;
                ToastUtil.showMessage(entity.getMessage());
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String errorMessage) {
            }
        }, BaseEntity.class);
    }

}
