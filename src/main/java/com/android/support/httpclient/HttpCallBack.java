package com.android.support.httpclient;

/**
 * Receives the progress of one request from HttpResponseProxy: started, then success or failure.
 */
public interface HttpCallBack {

    void onHttpStarted();

    /**
     * The body as a String, or as the entity class the request named, or as byte[] for
     * HttpCallBackBinary.
     */
    void onHttpSuccess(Object obj);

    /**
     * Either an exception with an empty message, or a blank exception with the server's message.
     */
    void onHttpFailure(Exception e, String msg);
}
