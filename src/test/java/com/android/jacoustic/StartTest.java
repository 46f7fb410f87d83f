/*
 * Checks ActMain's opening screen under Robolectric: the book city filled from the server, the
 * side menu and tab pages, the daily sign-in bar and the version check, plus two views built in
 * code. Tests wait for asynchronous loads by polling visible text. They compare it with data from
 * a catalogue resource kept beside StubServer, or with mServer's balance and version state.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActSetting;
import com.android.jacoustic.fragment.FmBookCity;
import com.android.jacoustic.stub.StubServer;
import com.android.jacoustic.view.ClientViewPager;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.url.HttpUrl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start on ActMain: book city from the server, side menu, tabs, the day's sign-in, update check. */
public class StartTest extends ServerCase {

    /**
     * Searches only the activity's top-level fragments, where the book city is expected.
     */
    private static View bookCity(ActMain main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FmBookCity) {
                return f.getView();
            }
        }
        throw new AssertionError("no book city");
    }

    @Test
    public void bookCityListsTheRecommendGroupsAndBooks() throws Exception {
        JSONObject cat;
        // Reads the catalogue resource so the expectations follow its data rather than repeating
        // it. It then maps each book ID to its name.
        try (InputStream in = StubServer.class.getResourceAsStream("catalogue.json")) {
            cat = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, String> names = new HashMap<String, String>();
        for (Object b : cat.getJSONArray("books")) {
            names.put(((JSONObject) b).getString("ID"), ((JSONObject) b).getString("BookName"));
        }
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // The last group's name is the condition to wait for, taken as a sign that the groups
        // before it are shown too.
        String last = cat.getJSONArray("recommends").getJSONObject(cat.getJSONArray("recommends").size() - 1).getString("Name");
        waitFor("the recommends", () -> texts(bookCity(main)).contains(last));
        String shown = texts(bookCity(main));
        for (Object o : cat.getJSONArray("recommends")) {
            JSONObject r = (JSONObject) o;
            assertTrue(r.getString("Name"), shown.contains(r.getString("Name")));
            for (Object id : r.getJSONArray("Books")) {
                // The trailing newline makes a name match only where it ends a text line, not as
                // the start of a longer title.
                assertTrue(names.get(id), shown.contains(names.get(id) + "\n"));
            }
        }
        // The category labels must appear adjacent and in this order.
        assertTrue(shown, shown.contains("文学\n历史\n少儿"));
    }

    @Test
    public void sideMenuOpensFromTheBarAndTheTabsSwitchPages() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        View menu = main.findViewById(R.id.tv_setting);
        // The menu entry stays hidden until the left bar button opens the menu.
        assertFalse(menu.isShown());
        main.findViewById(R.id.layout_left).performClick();
        assertTrue(main.getResideMenu().isOpened());
        String entries = texts(menu.getRootView());
        for (String e : new String[] {"未登录", "购买记录", "播放记录", "兑换码专区", "设置", "关于我们", "登录"}) {
            assertTrue(e, entries.contains(e + "\n"));
        }
        menu.performClick();
        assertEquals(ActSetting.class.getName(), started(main).getComponent().getClassName());

        ViewPager pager = main.findViewById(R.id.vp_content);
        int[] tabs = {R.id.rb_bookShelf, R.id.rb_info, R.id.rb_rank, R.id.rb_bookCity};
        // pages[i] is the page that tab i selects: shelf 1, info 2, rank 3, book city 0. Ending on
        // the book city after rank means every click moves the pager.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(pages[i], pager.getCurrentItem());
        }
        main.findViewById(R.id.rb_info).performClick();
        // Selecting the info tab also changes the bar's title.
        assertTrue(texts(main.findViewById(R.id.nb_bar)).contains("发现"));
    }

    @Test
    public void theDaysSignInIsTakenOnce() throws Exception {
        String name = signIn("qiandao", "123456").getUserName();
        int before = mServer.balance(name);
        ActivityController<ActMain> first = Robolectric.buildActivity(ActMain.class).setup();
        // Both screens are built before either signs in, so each shows the offer on its own.
        ActivityController<ActMain> second = Robolectric.buildActivity(ActMain.class).setup();
        View bar1 = bookCity(first.get()).findViewById(R.id.ll_gold);
        View bar2 = bookCity(second.get()).findViewById(R.id.ll_gold);
        waitFor("the sign-in bars", () -> bar1.getVisibility() == View.VISIBLE && bar2.getVisibility() == View.VISIBLE);
        assertEquals("签到领取5去听币", ((TextView) bar1.findViewById(R.id.tv_goldTip)).getText().toString());

        bar1.findViewById(R.id.tv_receive).performClick();
        waitFor("the sign-in", () -> bar1.getVisibility() == View.GONE);
        assertEquals("签到成功，获得5听币", ShadowToast.getTextOfLatestToast());
        // One sign-in credits exactly 5 coins on the server.
        assertEquals(before + 5, mServer.balance(name));

        // The other screen still offers it; the server refuses a second sign-in that day.
        bar2.findViewById(R.id.tv_receive).performClick();
        waitFor("the refusal", () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 5, mServer.balance(name));
        // Pausing and resuming asks the server again; it now reports the sign-in done, and the bar
        // hides.
        second.pause().resume();
        waitFor("the bar to hide", () -> bar2.getVisibility() == View.GONE);
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        waitFor("the book city", () -> texts(bookCity(main)).contains("编辑精选"));
        settle();
        // At the current version no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Raising the server's version to 2 with a note makes the next start show the update
        // dialog with that note.
        mServer.setNewerVersion(2, "修复了播放问题");
        ActMain next = Robolectric.buildActivity(ActMain.class).setup().get();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("检测到新版本\n修复了播放问题"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming opens the apk download address with a view intent.
        Intent view = started(next);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HttpUrl.getApkUrl(), view.getDataString());
    }

    @Test
    public void theBannerTickerEndsWhenStoppedRightAfterItsStart() throws Exception {
        ClientViewPager banner = new ClientViewPager(RuntimeEnvironment.getApplication());
        // Stopping right after starting must still end the ticker thread, which is read through
        // reflection from mAutoThread. The join waits at most 2000 ms for it.
        banner.startThread();
        banner.stopThread();
        Field field = ClientViewPager.class.getDeclaredField("mAutoThread");
        field.setAccessible(true);
        Thread ticker = (Thread) field.get(banner);
        ticker.join(2000);
        assertFalse("the ticker ends", ticker.isAlive());
    }

    @Test
    public void aBarMadeInCodeTakesItsTitle() {
        // A bar created from code, without layout attributes, must still contain its title view
        // and accept a title.
        NavigationBar bar = new NavigationBar(RuntimeEnvironment.getApplication());
        bar.setTitle("设置");
        assertEquals("设置", ((TextView) bar.findViewById(R.id.tv_title_bar)).getText().toString());
    }
}
