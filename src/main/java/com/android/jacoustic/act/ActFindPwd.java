/*
 * Sends a password reset request. The user name and the second field's text are posted to the
 * ResetPassword service, with the second field's text sent as "npwd". Success shows a confirmation
 * and closes the screen; failure shows the server's message or a generic one.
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
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActFindPwd extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
    @ViewInject(id = R.id.et_userName)
    private EditText mEtUserName;
    @ViewInject(id = R.id.et_email)
    private EditText mEtEmail;
    @ViewInject(id = R.id.btn_sure, click = true)
    private Button mBtnSure;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find_pwd);
	}

    @Override
    protected void initViews() {
        super.initViews();
        // Only the left bar area is wired here; the confirm button is registered through its
        // ViewInject click flag.
        mBar.setLeftClick(this);
    }

    private void doSure() {
    	String username = mEtUserName.getText().toString().trim();
    	// The prompt below asks for a new password, and this text is sent as "npwd".
    	String email = mEtEmail.getText().toString().trim();
    	// The fields are checked in order, and the first empty one stops with a toast before any
    	// request is made.
    	if(TextUtils.isEmpty(username)) {
    		ToastUtil.showMessage("请输入用户名");
    		return;
    	}
    	if(TextUtils.isEmpty(email)) {
    		ToastUtil.showMessage("请输入新密码");
    		return;
    	}
    	HttpClientAsync httpClientAsync = HttpClientAsync.getInstance();
    	HttpParams httpParams = new HttpParams();
    	httpParams.put("UserName", username);
    	httpParams.put("npwd", email);
    	// onHttpStarted is empty, so no waiting dialog appears during this request.
    	httpClientAsync.post(HttpUrl.getUrl("services/ResetPassword.aspx"), httpParams, new HttpCallBack() {
			@Override
			public void onHttpSuccess(Object obj) {
				ToastUtil.showMessage("操作成功，邮件已成功发送");
				finish();
			}
			
			@Override
			public void onHttpStarted() {
			}
			
			@Override
			public void onHttpFailure(Exception e, String message) {
				if(!TextUtils.isEmpty(message)) {
					ToastUtil.showMessage(message);
				} else {
					ToastUtil.showMessage("操作失败");
				}
			}
		}, BaseEntity.class);
    }
    
	@Override
	public void onClick(View v) {
		// The left bar area is matched by view id and the confirm button by reference.
		if(v.getId() == R.id.layout_left) {
			finish();
		} else if(v == mBtnSure) {
			doSure();
		}
	}
}
