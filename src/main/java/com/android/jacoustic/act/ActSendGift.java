/*
 * Sends a single gift-claim request for the stored user when the button is tapped, then reports
 * the server's answer. sendGift builds the request. Its callback shows a waiting dialog when the
 * request starts, then on success shows the returned message and closes the screen. On failure it
 * shows an error but keeps the screen open so the user can tap again.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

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

public class ActSendGift extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.ib_sendGift)
	private ImageButton mIbSendGift;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_send_gift);

	}

	@Override
	protected void initViews() {
		super.initViews();

		// The bar's left button and the send button share this activity's onClick, which tells
		// them apart by view id.
		mBar.setLeftClick(this);
		mIbSendGift.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		case R.id.ib_sendGift:
			sendGift();
			break;
		default:
			break;
		}

	}

	private void sendGift() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", ShareCookie.getUserId());
		// The type is always sent as the fixed string "0".
		params.put("type", "0");
		client.get(HttpUrl.getUrl("services/ReceiveGift.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						// Success closes the screen whatever the returned message says; only a
						// failure keeps it open.
						dismissWaitingDialog();
						BaseEntity entity = (BaseEntity) obj;
						ToastUtil.showMessage(entity.getMessage());
						finish();
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("操作失败");
						}
					}
				}, BaseEntity.class);
	}
}
