/*
 * Runs HttpClientAsync against an HttpServer on a free loopback port, started before each test and
 * stopped after. The server answers four paths: JSON with State 1, JSON with State 0 and a
 * message, a 500 status, and an echo of the method, raw query and body. Each request reports to a
 * Result, which records what arrived and on which thread. await() pumps Robolectric's main looper
 * until the request succeeds or fails, then checks that start was reported and the final callback
 * ran on the main thread.
 */
package com.android.support.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.jacoustic.bean.NoticeEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpClientAsync against a server on 127.0.0.1: how answers reach the callback on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientAsyncTest {

    private HttpServer mServer;
    private String mBase;

    /** What one request delivered to its callback. */
    private static class Result implements HttpCallBack {
        /**
         * Written by the callbacks; done is set by success or failure, never by start.
         */
        boolean started;
        Object success;
        Exception error;
        String message;
        boolean done;
        Thread thread;

        @Override
        public void onHttpStarted() {
            started = true;
        }

        @Override
        public void onHttpSuccess(Object obj) {
            success = obj;
            done = true;
            thread = Thread.currentThread();
        }

        @Override
        public void onHttpFailure(Exception e, String msg) {
            error = e;
            message = msg;
            done = true;
            thread = Thread.currentThread();
        }

        Result await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < deadline) {
                // Robolectric's main looper does not run on its own, so idle() runs the posted
                // callbacks; without it done never changes and the 10 s run out.
                shadowOf(Looper.getMainLooper()).idle();
                // Gives the request thread time to finish before the next pass over the looper.
                Thread.sleep(10);
            }
            assertTrue("no callback within 10 s", done);
            assertTrue(started);
            assertEquals(Looper.getMainLooper().getThread(), thread);
            return this;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build mBase.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/notices", ex -> answer(ex, 200,
                "{\"State\":1,\"Message\":\"\",\"Data\":[{\"Title\":\"公告\",\"CreateDate\":\"2016/01/02 03:04:05\"}]}"));
        mServer.createContext("/refuse", ex -> answer(ex, 200, "{\"State\":0,\"Message\":\"余额不足\"}"));
        // The body would parse as State 1, so a failure here can only come from the 500 status.
        mServer.createContext("/broken", ex -> answer(ex, 500, "{\"State\":1}"));
        mServer.createContext("/echo", ex -> {
            byte[] body = readAll(ex.getRequestBody());
            // The echo reply is method|raw query|body; with no query, getRawQuery returns null,
            // which the concatenation writes as "null".
            answer(ex, 200, ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                    + new String(body, StandardCharsets.UTF_8));
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Giving the exact length sends a fixed-length body, and closing the stream ends the
        // exchange.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void stateOneArrivesAsTheEntityClassNamed() throws Exception {
        Result r = new Result();
        HttpClientAsync.getInstance().get(mBase + "/notices", new HttpParams(), r, NoticeEntity.class);

        r.await();
        // The cast holds because success carries an instance of the class passed to get.
        NoticeEntity entity = (NoticeEntity) r.success;
        assertEquals(1, entity.getState());
        assertEquals(1, entity.getData().size());
        assertEquals("公告", entity.getData().get(0).getTitle());
        assertEquals("2016/01/02 03:04:05", entity.getData().get(0).getCreateDate());
    }

    @Test
    public void stateZeroFailsWithTheServersMessage() throws Exception {
        Result r = new Result();
        HttpClientAsync.getInstance().post(mBase + "/refuse", new HttpParams(), r, NoticeEntity.class);

        r.await();
        assertEquals(null, r.success);
        // The failure message is the Message field of the server's JSON.
        assertEquals("余额不足", r.message);
    }

    @Test
    public void statusOtherThan200Fails() throws Exception {
        Result r = new Result();
        HttpClientAsync.getInstance().get(mBase + "/broken", r, NoticeEntity.class);

        r.await();
        assertEquals(null, r.success);
        assertNotNull(r.error);
        // The error's message starts with the HTTP status code.
        assertTrue(r.error.getMessage().startsWith("500"));
    }

    @Test
    public void failedStatusesAndParallelRequestsDontUseUpTheSharedClient() throws Exception {
        // Twelve failing requests run in parallel, then twelve good ones. The second batch
        // completing shows that the failures left the shared client able to serve more requests.
        Result[] broken = new Result[12];
        for (int i = 0; i < broken.length; i++) {
            broken[i] = new Result();
            HttpClientAsync.getInstance().get(mBase + "/broken", broken[i], NoticeEntity.class);
        }
        // Each idle() runs the callbacks of every finished request, so later Results may already
        // be done when awaited.
        for (Result r : broken) {
            assertTrue(r.await().error.getMessage().startsWith("500"));
        }

        Result[] ok = new Result[12];
        for (int i = 0; i < ok.length; i++) {
            ok[i] = new Result();
            HttpClientAsync.getInstance().get(mBase + "/notices", ok[i], NoticeEntity.class);
        }
        for (Result r : ok) {
            assertTrue(r.await().success instanceof NoticeEntity);
        }
    }

    @Test
    public void getParamsTravelInTheQueryAndPostParamsInTheFormBody() throws Exception {
        HttpParams params = new HttpParams();
        // This value has a space and non-ASCII characters, which exercises the encoding checked
        // below.
        params.put("UserName", "张 三");
        params.put("PageIndex", 2);

        Result get = new Result();
        // No entity class is passed, so success holds the raw response body as a String.
        HttpClientAsync.getInstance().get(mBase + "/echo", params, get);
        get.await();
        // Parameters are form-encoded: UTF-8 bytes as %XX escapes, a space as '+', in insertion
        // order. The GET body is empty.
        assertEquals("GET|UserName=%E5%BC%A0+%E4%B8%89&PageIndex=2|", get.success);

        Result post = new Result();
        HttpClientAsync.getInstance().post(mBase + "/echo", params, post);
        post.await();
        // A POST carries no query, so the raw query is "null", and the same encoded pairs form the
        // body.
        assertEquals("POST|null|UserName=%E5%BC%A0+%E4%B8%89&PageIndex=2", post.success);
    }
}
