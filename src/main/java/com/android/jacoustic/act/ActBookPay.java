/*
 * Lets the user buy one book whose id, name and price arrive as strings in the intent extras. Two
 * radio buttons set isCoin to choose between the coin balance and Alipay. The coin path checks the
 * balance and posts a purchase. The Alipay path first requests an order number, then starts Alipay
 * with that number and the price. The balance is fetched into userInfo on every resume and shown
 * on the coin option; the coin path reads userInfo directly, so it relies on that fetch having
 * succeeded.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.Alipay;
import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.OrderEntity;
import com.android.jacoustic.bean.UserInfoEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActBookPay extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.tv_bookName)
    private TextView tvBookName;

    @ViewInject(id = R.id.tv_bookPrice)
    private TextView tvBookPrice;

    @ViewInject(id = R.id.rb_coin)
    private RadioButton rbCoin;

    @ViewInject(id = R.id.rb_alipay)
    private RadioButton rbAlipay;

    @ViewInject(click = true, id = R.id.btn_buy)
    private Button btnBuy;

    @ViewInject(click = true, id = R.id.btn_recharge)
    private Button btnRecharge;

    /**
     * These stay null when the intent has no extras, in which case the labels show "null".
     */
    private String bookId, bookName, bookPrice;

    /**
     * Coin is the initial payment method, matching rbCoin being checked at the end of initViews.
     */
    private boolean isCoin = true;

    /**
     * Null until loadUserInfo succeeds, and replaced on each later successful load.
     */
    private UserInfoEntity.UserInfoBean userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);

        rbCoin.setOnCheckedChangeListener(this);
        rbAlipay.setOnCheckedChangeListener(this);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            bookId = bundle.getString("book_ID");
            bookName = bundle.getString("book_name");
            bookPrice = bundle.getString("book_price");
        }
        tvBookName.setText("书名：  " + bookName);
        tvBookPrice.setText("价格：  " + bookPrice);
        // The check runs after the listeners are registered, so onCheckedChanged fires and isCoin
        // stays in step with the selected button.
        rbCoin.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is reloaded on each resume, so it is current again after the user returns
        // from the recharge screen.
        loadUserInfo();
    }

    /**
     * 购买
     */
    private void doBuy() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        if (isCoin) {
            // Balance and price are compared as doubles. With balance "12.5" and price "15", need
            // 15 exceeds 12.5, so only the toast shows and no request is sent; equal values are
            // allowed to buy. Strings that are not numbers throw NumberFormatException.
            double price = Double.parseDouble(userInfo.getBalance());
            double need = Double.parseDouble(bookPrice);

            if (need > price) {
                ToastUtil.showMessage("余额不够，请充值");
            } else {
                params.put("userid", ShareCookie.getUserId());
                params.put("bookid", bookId);
                params.put("virtualprice", bookPrice);
                // The book price is sent as virtualprice. Any success response counts as purchased
                // and closes the screen.
                client.post(HttpUrl.getUrl("services/PurchaseTheBook.aspx"),
                        params, new HttpCallBack() {

                            @Override
                            public void onHttpStarted() {
                                showWaitingDialog();
                            }

                            @Override
                            public void onHttpSuccess(Object obj) {
                                dismissWaitingDialog();
                                ToastUtil.showMessage("购买成功");
                                finish();
                            }

                            @Override
                            public void onHttpFailure(Exception e,
                                    String errorMessage) {
                                dismissWaitingDialog();
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    ToastUtil.showMessage(errorMessage);
                                } else {
                                    ToastUtil.showMessage("购买失败");
                                }
                            }
                        }, BaseEntity.class);
            }

        } else {
            // The order request uses capitalized parameter names and a GET, unlike the coin
            // purchase.
            params.put("UserID", ShareCookie.getUserId());
            params.put("BookId", bookId);
            params.put("Price", bookPrice);
            client.get(HttpUrl.getUrl("services/GetOrderId.aspx"), params,
                    new HttpCallBack() {

                        @Override
                        public void onHttpSuccess(Object obj) {

                            dismissWaitingDialog();

                            OrderEntity entity = (OrderEntity) obj;
                            // Payment starts only when a non-empty order number comes back.
                            // Otherwise the dialog is dismissed and nothing else happens.
                            if (entity != null && !TextUtils.isEmpty(entity.getData())) {
                                
                                String out_trade_no = entity.getData();
                                double price = Double.parseDouble(bookPrice);
                                // The server's order number becomes the trade number for Alipay,
                                // and the price is parsed again from the same extra string.
                                Alipay alipay = new Alipay();
                                alipay.pay(ActBookPay.this, "去听书籍购买", bookName, price,
                                        out_trade_no);
                            }
                        }

                        @Override
                        public void onHttpStarted() {
                            showWaitingDialog();
                        }

                        @Override
                        public void onHttpFailure(Exception e,
                                String errorMessage) {
                            dismissWaitingDialog();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                ToastUtil.showMessage(errorMessage);
                            } else {
                                ToastUtil.showMessage("操作失败");
                            }
                        }
                    }, OrderEntity.class);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v == btnRecharge) {
            // Both branches open the recharge screen the same way, so the login state does not
            // change where the user goes.
            if (!ShareCookie.isLoginAuth()) {
                turnToActivity(ActCoinRecharge.class, false);
            } else {
                turnToActivity(ActCoinRecharge.class, false);
            }
        } else if (v == btnBuy) {
            doBuy();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the checked event changes the flag. The unchecking event from the other button is
        // ignored, so one switch sets isCoin exactly once.
        if (isChecked) {
            if (buttonView == rbCoin) {
                isCoin = true;
            } else if (buttonView == rbAlipay) {
                isCoin = false;
            }
        }
    }

    /**
     * 获取我的余额
     */
    private void loadUserInfo() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("userid", ShareCookie.getUserId());

        // No waiting dialog is shown for this load. A failure only toasts and leaves userInfo as
        // it was.
        client.post(HttpUrl.getUrl("services/GetUserInfo.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {

                UserInfoEntity entity = (UserInfoEntity) obj;
                if (entity != null && entity.getData() != null) {
                    userInfo = entity.getData();
                    // The balance string is shown next to the coin option as returned by the
                    // server.
                    rbCoin.setText("去听币   (剩余:"+userInfo.getBalance() + ")");
                }
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String errorMessage) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtil.showMessage(errorMessage);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, UserInfoEntity.class);

    }
}
