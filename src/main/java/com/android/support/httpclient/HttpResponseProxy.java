/*
 * Relays request progress from a worker to an HttpCallBack: sendMessage wraps a code and payload
 * in a Message and either posts it through a Handler tied to the constructing thread's looper or
 * handles it at once on the sender's thread. handleMessage maps the started, success and failure
 * codes to the listener's three callbacks. An HttpCallBackBinary listener sets isFile, which tells
 * HttpRequestTask to deliver raw bytes.
 */
package com.android.support.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class HttpResponseProxy {

    protected static final int MSG_STARTED = 0;
    protected static final int MSG_SUCCESS = 1;
    protected static final int MSG_FAILURE = 2;

    private Handler handler;
    private HttpCallBack listener;
    private boolean isFile;

    public boolean isFile() {
        return isFile;
    }

    public HttpResponseProxy(HttpCallBack listener) {

        this.listener = listener;
        if (listener instanceof HttpCallBackBinary) {
            isFile = true;
        }

        // When the creating thread has a looper, callbacks are posted back to it;
        // otherwise they run directly on the calling thread
        if (Looper.myLooper() != null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    HttpResponseProxy.this.handleMessage(msg);
                }
            };
        }
    }

    protected void handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_STARTED:
                listener.onHttpStarted();
                break;
            case MSG_SUCCESS:
                Object response = msg.obj;
                listener.onHttpSuccess(response);
                break;
            // A failure carries either an exception, passed on with an empty message, or another
            // object such as the server's Message text, passed as its string alongside a new
            // Exception.
            case MSG_FAILURE:
                response = msg.obj;
                if (response instanceof Exception) {
                    listener.onHttpFailure((Exception) response, "");
                } else {
                    listener.onHttpFailure(new Exception(), response.toString());
                }
                break;
            default:
                break;
        }
    }

    protected void sendMessage(int message, Object response) {
        Message msg;
        if (handler != null) {
            // obtainMessage takes a pooled Message already targeted at this handler.
            msg = handler.obtainMessage(message, response);
        } else {
            msg = new Message();
            msg.what = message;
            msg.obj = response;
        }

        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            handleMessage(msg);
        }
    }

}
