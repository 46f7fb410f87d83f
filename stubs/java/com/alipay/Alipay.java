package com.alipay;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the Alipay payment (not the real library): billing that answers unpaid. pay() tells
 * the user the payment did not go through; nothing is paid and nothing is credited.
 */
public class Alipay {

    public void pay(final Activity activity, String subject, String body, double price, String orderId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "支付未完成，未扣款", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
