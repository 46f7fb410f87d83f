package com.android.support.httpclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Base of HttpClientAsync: one Apache client shared by every request, a context for each, and a
 * thread pool that runs each request as an HttpRequestTask away from the calling thread.
 */
public class HttpClient {

    private static final int TIMEOUT = 20 * 1000;
    private static final int MAX_CONNECTIONS = 10;

    /**
     * When true, each request's method and URL are logged before it is sent.
     */
    protected boolean printLog;

    private final DefaultHttpClient mHttpClient;
    private final ExecutorService mThreadPool;

    protected HttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // Requests run on several threads at once, so the client needs a pool of connections.
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        manager.setMaxTotal(MAX_CONNECTIONS);
        mHttpClient = new DefaultHttpClient(manager, params);
        // Daemon threads, so an idle pool never keeps the process alive.
        mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "HttpClient");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public DefaultHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * A new context for one request: requests run at once on several threads, and the client keeps
     * each request's connection and state in its context, so a context used by two requests at once
     * lets one of them shut down or keep the other's connection.
     */
    public HttpContext getHttpContext() {
        return new BasicHttpContext();
    }

    /**
     * Callbacks come back on the looper of the thread that calls this, when it has one.
     */
    protected <T> void sendRequest(HttpUriRequest request, String contentType, HttpCallBack listener, Class<T> clazz) {
        if (contentType != null) {
            request.setHeader("Content-Type", contentType);
        }
        HttpResponseProxy proxy = listener == null ? null : new HttpResponseProxy(listener);
        mThreadPool.execute(new HttpRequestTask<T>(request, proxy, clazz));
    }

    /**
     * The url with the params' query string appended, or the url alone when there are none.
     */
    public static String getUrlWithParams(String url, HttpParams params) {
        if (params != null) {
            String query = params.getParamString();
            if (query.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        }
        return url;
    }
}
