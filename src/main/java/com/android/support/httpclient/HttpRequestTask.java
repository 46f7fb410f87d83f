/*
 * Runs one HTTP request on the thread that executes it, using the client from the HttpClientAsync
 * singleton, and reports through an HttpResponseProxy: a start message, then a success or failure
 * carrying a body, a parsed object, a server message or an exception. run drives
 * makeRequestWithRetries, which repeats makeRequest while the client's retry handler allows;
 * makeRequest executes the request and hands a 200 body to notifyHandler, which picks the result
 * form from the proxy's isFile flag and the optional result class. An interrupted thread ends the
 * task with a log line and no result callback.
 */
package com.android.support.httpclient;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class HttpRequestTask<T> implements Runnable {

    private AbstractHttpClient client;
    private HttpContext context;
    private HttpUriRequest request;
    /**
     * Attempts that have failed so far; it starts at 0, so the first failure reaches the retry
     * handler as attempt 1.
     */
    private int executionCount;
    private HttpResponseProxy responseHandler;
    /**
     * Target type for JSON results; null means the body is delivered as a plain string.
     */
    Class<T> classz;

    public HttpRequestTask(HttpUriRequest uriRequest, HttpResponseProxy listener, Class<T> clazz) {
        classz = clazz;
        this.request = uriRequest;
        this.responseHandler = listener;

        // Every task shares the singleton's client; its context is its own.
        this.client = HttpClientAsync.getInstance().getHttpClient();
        this.context = HttpClientAsync.getInstance().getHttpContext();
    }

    /**
     * Any exception not handled below, including the ConnectException thrown once retries run out
     * and runtime errors from JSON parsing, becomes a failure message carrying that exception.
     */
    @Override
    public void run() {
        try {
            if (responseHandler != null) {
                responseHandler.sendMessage(HttpResponseProxy.MSG_STARTED, null);
            }

            if (HttpClientAsync.getInstance().isPrintLog()) {
                Log.i(HttpClient.class.getSimpleName(), "HttpMethod: " + request.getMethod() + ", url: " + request.getURI().toString());
            }
            makeRequestWithRetries();

        } catch (Exception e) {

            if (responseHandler != null) {
                responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, e);
            }
        }
    }

    /**
     * A binary listener gets the raw bytes. Otherwise the body is read as UTF-8, an empty string
     * when there is no entity, and is sent as is when no class was given.
     */
    private void notifyHandler(HttpEntity entity) throws IOException {

        if (responseHandler != null) {
            if (responseHandler.isFile()) {
                BufferedHttpEntity en = new BufferedHttpEntity(entity);
                byte[] responseBody = EntityUtils.toByteArray(en);
                responseHandler.sendMessage(HttpResponseProxy.MSG_SUCCESS, responseBody);
            } else {
                String result = "";
                if (entity != null) {
                    result = EntityUtils.toString(entity, "UTF-8");
                }
                if (classz == null) {
                    responseHandler.sendMessage(HttpResponseProxy.MSG_SUCCESS, result);
                } else {
                    JSONObject json = JSON.parseObject(result);
                    // For a body such as {"State":1,...} the whole body is parsed again into
                    // classz and sent as success; for any other State the Message text is sent as
                    // a failure, which the proxy passes to onHttpFailure as its message string.
                    int success  = (Integer) json.get("State");
                    if (success == 1) {
                        json.getString("Message");
                        T t = JSON.parseObject(result, classz);
                        responseHandler.sendMessage(HttpResponseProxy.MSG_SUCCESS, t);
                    } else {
                        String msg = json.getString("Message");
                        responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, msg);
                    }

                }
            }
        }
    }

    private void makeRequest() throws IOException {

        // Interruption is checked before the request and again after the response arrives, so a
        // task cancelled during execute still reports nothing.
        if (!Thread.currentThread().isInterrupted()) {
            HttpResponse response = client.execute(request, context);

            if (!Thread.currentThread().isInterrupted()) {
                StatusLine status = response.getStatusLine();
                if (status != null) {
                    int code = status.getStatusCode();
                    HttpEntity entity = response.getEntity();
                    if (code == 200) {
                        notifyHandler(entity);
                    } else {
                        // The unread body would keep its connection from the client's pool.
                        EntityUtils.consume(entity);
                        if (responseHandler != null) {
                            // The message joins the code and the entity's string form, for example
                            // "404" followed by that text.
                            responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, new RuntimeException(code + String.valueOf(entity)));
                        }
                    }
                } else if (responseHandler != null) {
                    responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, new RuntimeException("status is null"));
                }
            } else {
                Log.d(HttpClient.class.getSimpleName(), "Canceled http: " + request.getURI().toString());
            }
        } else {
            Log.d(HttpClient.class.getSimpleName(), "Canceled http: " + request.getURI().toString());
        }
    }

    private void makeRequestWithRetries() throws ConnectException {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
        while (retry) {
            try {
                makeRequest();

                return;
            } catch (UnknownHostException e) {
                if (responseHandler != null) {
                    responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, e);
                }
                return;
            } catch (SocketException e) {
                if (responseHandler != null) {
                    responseHandler.sendMessage(HttpResponseProxy.MSG_FAILURE, e);
                }
                return;
            } catch (IOException e) {
                cause = e;
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            } catch (NullPointerException e) {
                // A NullPointerException, wherever it arises inside makeRequest, is wrapped and
                // retried like an I/O error.
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            }
        }
        // Reached only when the retry handler declines; the last cause is attached and run()
        // reports it as a failure.
        ConnectException ex = new ConnectException();
        ex.initCause(cause);
        throw ex;
    }

}
