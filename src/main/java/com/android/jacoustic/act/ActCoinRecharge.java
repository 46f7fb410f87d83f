/*
 * Lets the user pick one of seven coin amounts and buy it. The checked radio button sets coinNum,
 * and the buy button asks the server for an order id for that amount. A user who is not logged in
 * is sent to the login screen instead, and no order is placed. When the server returns a non-empty
 * order id, the Alipay class is called with the amount as the total price and that id; any other
 * result starts no payment. The back button on the navigation bar closes the screen.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.alipay.Alipay;
import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.OrderEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 购买FM币
 * @ClassName: ActCoinRecharge
 */
public class ActCoinRecharge extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;
	@ViewInject(click = true, id = R.id.btn_buy)
	private Button btnBuy;
	@ViewInject(id = R.id.six_coin)
	private RadioButton sixCoin;
	@ViewInject(id = R.id.twelve_coin)
	private RadioButton twelveCoin;
	@ViewInject(id = R.id.eighteen_coin)
	private RadioButton eighteenCoin;
	@ViewInject(id = R.id.twentyfive_coin)
	private RadioButton twentyfiveCoin;
	@ViewInject(id = R.id.thirty_coin)
	private RadioButton thirtyCoin;
	@ViewInject(id = R.id.forty_coin)
	private RadioButton fortyCoin;
	@ViewInject(id = R.id.ninetyeight_coin)
	private RadioButton ninetyeightCoin;

	/**
	 * Amount of the checked option; the same number is sent as Price and later passed as the
	 * payment total, e.g. the 25 option gives 25 and then 25.0.
	 */
	private int coinNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_coin_recharge);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mBar.setLeftClick(this);
		sixCoin.setOnCheckedChangeListener(this);
		twelveCoin.setOnCheckedChangeListener(this);
		eighteenCoin.setOnCheckedChangeListener(this);
		twentyfiveCoin.setOnCheckedChangeListener(this);
		thirtyCoin.setOnCheckedChangeListener(this);
		fortyCoin.setOnCheckedChangeListener(this);
		ninetyeightCoin.setOnCheckedChangeListener(this);

		// Checking the first option calls onCheckedChanged, so coinNum is 6 before any tap; this
		// runs after the listeners are attached so that the call is received.
		sixCoin.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Only the newly checked button counts and the unchecking call for the old one is ignored,
		// so coinNum follows the last checked option; a button not in the list leaves it
		// unchanged.
		if (isChecked) {
			if (v == sixCoin) {
				coinNum = 6;
			} else if (v == twelveCoin) {
				coinNum = 12;
			} else if (v == eighteenCoin) {
				coinNum = 18;
			} else if (v == twentyfiveCoin) {
				coinNum = 25;
			} else if (v == thirtyCoin) {
				coinNum = 30;
			} else if (v == fortyCoin) {
				coinNum = 40;
			} else if (v == ninetyeightCoin) {
				coinNum = 98;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == btnBuy) {
			// Login is checked at tap time, because it can change while this screen is open.
			if (ShareCookie.isLoginAuth())
				buyCoin();
			else
				turnToActivity(ActLogin.class, false);
			return;
		}
		if (view.getId() == R.id.layout_left) {// 左边按钮（返回）
			finish();
			return;
		}
	}

	private void buyCoin() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("userid", ShareCookie.getUserId());
		params.put("Price", coinNum);
		// With type 1 for a coin purchase no book is bought, so BookId is sent as 0.
		params.put("BookId", 0);// 书籍id
		params.put("type", 1);// 购买fm币是1
		client.get(HttpUrl.getUrl("services/GetOrderId.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						OrderEntity entity = (OrderEntity) obj;
						// A null entity or an empty order id ends quietly: the dialog closes, but
						// no payment starts and no message is shown.
						if (entity != null) {
							if (!TextUtils.isEmpty(entity.getData())) {
								String orderId = entity.getData();
								// The int amount widens to double for the payment call, e.g. 98
								// becomes 98.0.
								double totalPrice = coinNum;
								Alipay alipay = new Alipay();
								alipay.pay(ActCoinRecharge.this, "去听币购买", "去听币",
										totalPrice, orderId);
							}
						}
					}

					@Override
					public void onHttpStarted() {
						showWaitingDialog();
					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						// The server's message is shown first; a fixed text is used when that
						// message is null or empty.
						if (!TextUtils.isEmpty(msg))
							ToastUtil.showMessage(msg);
						else
							ToastUtil.showMessage("操作失败");
					}

				}, OrderEntity.class);
	}
}
