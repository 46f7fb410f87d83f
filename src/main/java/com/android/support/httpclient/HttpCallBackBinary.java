package com.android.support.httpclient;

/**
 * A callback whose onHttpSuccess receives the raw body as byte[] instead of text.
 */
public interface HttpCallBackBinary extends HttpCallBack {
}
