package com.android.jacoustic;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.stub.HostDevice;
import com.android.jacoustic.stub.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: a fresh server stand-in on the port of {@code hostdomain} for each test,
 * and waiting for the app's requests to come back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerCase {

    protected StubServer mServer;
    protected static HostDevice sDevice;

    @Before
    public void startServer() throws Exception {
        // The helper keeps the first context it was given; each test has a new application.
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int port = Uri.parse(SCSDBaseApplication.getAppContext().getString(R.string.hostdomain)).getPort();
        mServer = StubServer.start(port);
        sDevice = new HostDevice(RuntimeEnvironment.getApplication(), mServer);
    }

    @After
    public void stopServer() throws Exception {
        sDevice.shutdown();
        mServer.stop();
    }

    /** The stand-in's data: a test changes it before the app asks, or holds it to keep the answers back. */
    protected Object store() throws Exception {
        Field store = StubServer.class.getDeclaredField("mStore");
        store.setAccessible(true);
        return store.get(mServer);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            sDevice.pump();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending requests finish for a while, with no condition to wait for. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            sDevice.pump();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under a view, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the list's footer, which asks for the next page. */
    protected static void loadMore(ListView lv) {
        ListAdapter all = lv.getAdapter();
        all.getView(all.getCount() - 1, null, lv).findViewById(R.id.listview_footer_content).performClick();
    }

    /**
     * Waits for the list's first page, has a load-more of the service fail and loads more again,
     * which must bring the page that failed: the list then holds all the rows.
     */
    protected void loadMoreAfterAFailure(ListView lv, String service, int page, int all) throws Exception {
        int views = lv.getHeaderViewsCount() + lv.getFooterViewsCount();
        waitFor("first page", () -> lv.getAdapter().getCount() == page + views);
        askAfterAFailedLoadMore(lv, service);
        waitFor("the page that failed", () -> lv.getAdapter().getCount() == all + views);
    }

    /**
     * Binds the adapter's first row, gives its image a picture as if loaded, then binds the second
     * row to the same view: that row's own (empty) image must not keep the picture.
     */
    protected static void assertRecycledRowDropsPicture(BaseAdapter adapter, int imageId) {
        View row = adapter.getView(0, null, null);
        ImageView image = row.findViewById(imageId);
        image.setImageBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        Drawable first = image.getDrawable();
        adapter.getView(1, row, null);
        assertNotSame("the first row's picture", first, image.getDrawable());
    }

    /** A finger held on the view past the long-press time, then lifted. */
    protected static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From now on keeps the method and query ("GET a=1&b=2", "POST null") of each request to the
     * service; with failFirst the first of them fails (the stand-in answers 500, as a lost
     * connection would fail it) and the others are answered as usual.
     */
    protected List<String> watch(String service, boolean failFirst) throws Exception {
        Field http = StubServer.class.getDeclaredField("mHttp");
        http.setAccessible(true);
        Method handle = StubServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        List<String> seen = new CopyOnWriteArrayList<String>();
        ((HttpServer) http.get(mServer)).createContext("/services/" + service + ".aspx", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery());
            if (failFirst && seen.size() == 1) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            try {
                handle.invoke(mServer, ex);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        });
        return seen;
    }

    /**
     * Loads more of the list while the service's next request fails, then loads more again, and
     * answers the method and query of that second request.
     */
    protected String askAfterAFailedLoadMore(ListView lv, String service) throws Exception {
        List<String> asked = watch(service, true);
        ShadowToast.reset();
        loadMore(lv);
        waitFor("the failure", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        loadMore(lv);
        waitFor("the next ask", () -> asked.size() == 2);
        return asked.get(1);
    }

    /** Shows the fragment alone on a plain screen, and answers its view. */
    protected static View host(Fragment f) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Calls a service of the stand-in directly (POST form), as set-up for a test. */
    protected JSONObject call(String service, String... nameValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + "/services/" + service + ".aspx").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a user at the stand-in and signs the app in as it, as ActLogin does after Login. */
    protected UserEntity.UserBean signIn(String name, String password) throws Exception {
        call("UserRegister", "UserName", name, "Password", password);
        JSONObject answer = call("Login", "UserName", name, "Password", password);
        UserEntity entity = JSON.parseObject(answer.toJSONString(), UserEntity.class);
        UserEntity.UserBean user = entity.getData().get(0);
        ShareCookie.saveUserInfo(user);
        ShareCookie.setLoginAuth(true);
        return user;
    }
}
