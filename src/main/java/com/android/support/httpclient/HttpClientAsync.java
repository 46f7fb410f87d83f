/*
 * Provides one shared client through which GET and POST requests are started with optional
 * parameters, content type and result class. Each overload fills the missing pieces with null and
 * ends in sendRequest, inherited from HttpClient, with the listener and class passed through
 * unchanged. The class later decides, in HttpRequestTask, whether a body is delivered as a string
 * or parsed from JSON. The printLog flag set here is read by each request task to log its method
 * and URL.
 */
package com.android.support.httpclient;

import org.apache.http.HttpEntity;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 客户端
 */
public class HttpClientAsync extends HttpClient {

    private static HttpClientAsync mInstance;

    /**
     * 创建客户端实例
     */
    private HttpClientAsync() {
    }

    public boolean isPrintLog() {

        return printLog;
    }

    public void setPrintLog(boolean printLog) {

        this.printLog = printLog;
    }

    /**
     * Applies to the client from getHttpClient(), the same accessor each HttpRequestTask uses, so
     * it affects every later request.
     */
    public void setCredentialsProvider(CredentialsProvider credsProvider) {

        getHttpClient().setCredentialsProvider(credsProvider);
    }

    /**
     * 获取实例
     */
    public static HttpClientAsync getInstance() {

        if (mInstance == null) {
            synchronized ("1.5.0") {
                if (mInstance == null) {
                    mInstance = new HttpClientAsync();
                }
            }
        }
        return mInstance;
    }

    public void get(String url, HttpCallBack listener) {

        get(url, null, listener);
    }

    public <T> void get(String url, HttpCallBack listener, Class<T> clazz) {

        get(url, null, listener, clazz);
    }

    public void get(String url, HttpParams params, HttpCallBack listener) {

        get(url, params, null, listener, null);
    }

    public <T> void get(String url, HttpParams params, HttpCallBack listener, Class<T> clazz) {

        get(url, params, null, listener, clazz);
    }

    /**
     * Sends no result class, so the response arrives as a plain string.
     */
    public <T> void get(String url, HttpParams params, String contentType, HttpCallBack listener) {

        // Only the GET paths trim the URL; parameters are merged into the query by
        // getUrlWithParams.
        HttpUriRequest uriRequest = new HttpGet(getUrlWithParams(url.trim(), params));
        sendRequest(uriRequest, contentType, listener, null);
    }

    public <T> void get(String url, HttpParams params, String contentType, HttpCallBack listener, Class<T> clazz) {

        HttpUriRequest uriRequest = new HttpGet(getUrlWithParams(url.trim(), params));
        sendRequest(uriRequest, contentType, listener, clazz);
    }

    public void post(String url, HttpCallBack listener) {

        post(url, null, listener);
    }

    public void post(String url, HttpParams params, HttpCallBack listener) {

        post(url, params, listener, null);
    }

    /**
     * Null params give a POST with no body; otherwise the params supply the entity.
     */
    public <T> void post(String url, HttpParams params, HttpCallBack listener, Class<T> clazz) {

        HttpEntity entity = null;
        if (params != null) {
            entity = params.getEntity();
        }
        post(url, entity, null, listener, clazz);
    }

    public <T> void post(String url, HttpParams params, String contentType, HttpCallBack listener) {

        HttpEntity entity = null;
        if (params != null) {
            entity = params.getEntity();
        }
        post(url, entity, contentType, listener, null);
    }

    public <T> void post(String url, HttpParams params, String contentType, HttpCallBack listener, Class<T> clazz) {

        HttpEntity entity = null;
        if (params != null) {
            entity = params.getEntity();
        }
        post(url, entity, contentType, listener, clazz);
    }

    public <T> void post(String url, HttpEntity entity, String contentType, HttpCallBack listener, Class<T> clazz) {

        HttpPost post = new HttpPost(url);
        if (entity != null) {
            post.setEntity(entity);
        }
        sendRequest(post, contentType, listener, clazz);
    }
}
