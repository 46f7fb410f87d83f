/*
 * Drives the shelf, bought-books, recharge and record screens under Robolectric against a server
 * that each test first seeds through signIn and call. Most tests set up server state, such as a
 * buyer with two books, collections or sign-ins. They then build an activity, click through its
 * views, wait for the asynchronous loads to show text, and check both the screen and the server's
 * stored data. Helpers find shelf lists by walking the fragment tree and matching the ShelfType
 * kept under Constant.TAG in each fragment's arguments. Dialogs and toasts are read through
 * Robolectric shadows, so each check sees the latest one shown.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActBuyed;
import com.android.jacoustic.act.ActChargeRecord;
import com.android.jacoustic.act.ActCoinRecharge;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActPersonCenter;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.act.ActResumeRecord;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.fragment.FmBookShelf;
import com.android.jacoustic.fragment.FmBookShelfList;
import com.android.jacoustic.fragment.FmDownload;

import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shelf and coins: bought and collected lists, the bought page, recharge, charge and consume records. */
public class ShelfTest extends ServerCase {

    /** Signs in and gets 50 coins by an exchange code, then buys 三国演义 (30) and 水浒传 (15). */
    private String buyer() throws Exception {
        // The exchange code credits coins before the two purchases, so both are affordable. After
        // them the balance is 50 − 30 − 15 = 5, which the consume-record test checks.
        String id = signIn("reader", "secret").getID();
        call("CodeExchange", "userid", id, "Code", "QT2016COIN00000001");
        call("PurchaseTheBook", "userid", id, "bookid", "1");
        call("PurchaseTheBook", "userid", id, "bookid", "3");
        return id;
    }

    /**
     * Checks that a launch happened and that it targets the expected class. It then builds that
     * activity from the same intent so its extras reach it. setup() runs the activity through
     * create, start and resume.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> cls) {
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The fragments the manager holds, and their children. */
    private static List<Fragment> fragments(FragmentManager fm) {
        // Collects fragments depth first, each parent before its children's fragments, so lists
        // nested inside the shelf page are found too.
        List<Fragment> all = new ArrayList<Fragment>();
        for (Fragment f : fm.getFragments()) {
            all.add(f);
            all.addAll(fragments(f.getChildFragmentManager()));
        }
        return all;
    }

    private static FmBookShelfList shelf(ActMain main, FmBookShelfList.ShelfType type) {
        for (Fragment f : fragments(main.getSupportFragmentManager())) {
            // Matching uses ==, so the argument must be the very ShelfType object passed in.
            if (f instanceof FmBookShelfList && f.getArguments().getSerializable(Constant.TAG) == type) {
                return (FmBookShelfList) f;
            }
        }
        // Failing here rather than returning null names the missing list's type in the test
        // report.
        throw new AssertionError("no shelf list " + type);
    }

    private static ListView list(FmBookShelfList f) {
        return (ListView) f.getView().findViewById(R.id.lv_content);
    }

    /** Long-presses the row showing the name and confirms the delete dialog. */
    private static void delete(ListView list, String name) {
        // Only rows currently laid out as children are searched, so the book must be on screen.
        // Rows without a tv_title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tv_title);
            if (title != null && name.equals(title.getText().toString())) {
                row.performLongClick();
                // The long press must raise the confirm dialog, which is recognised by its message
                // before its positive button is pressed.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("确认删除？", Shadows.shadowOf(dialog).getMessage().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void shelfListsShowBoughtAndCollectedBooksAndDeleteThem() throws Exception {
        // The buyer owns books 1 and 3, and book 5, shown as 史记选读, is then collected. This gives a
        // bought list with two titles and a collected list with one.
        String id = buyer();
        call("CollectBook", "userid", id, "BookId", "5");
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ActMain main = c.get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        FmBookShelfList buyed = shelf(main, FmBookShelfList.ShelfType.BUYED);
        FmBookShelfList collected = shelf(main, FmBookShelfList.ShelfType.COLLECTED);
        waitFor("bought books", () -> texts(buyed.getView()).contains("三国演义") && texts(buyed.getView()).contains("水浒传"));
        // A collected book must not leak into the bought list.
        assertFalse(texts(buyed.getView()).contains("史记选读"));

        delete(list(buyed), "三国演义");
        // The toast shows the server accepted the delete before the list is checked.
        waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(texts(buyed.getView()).contains("三国演义"));
        main.findViewById(R.id.rb_collected).performClick();
        waitFor("collected books", () -> texts(collected.getView()).contains("史记选读"));
        delete(list(collected), "史记选读");
        waitFor("collection deleted", () -> !texts(collected.getView()).contains("史记选读"));

        // Back on the screen the lists load again from the stand-in: what was deleted stays away.
        main.findViewById(R.id.rb_buyed).performClick();
        // Pausing and resuming makes the bought list load again. Its header reads the loading text
        // first and the pull-to-refresh text once the answer arrives.
        c.pause().resume();
        TextView header = (TextView) buyed.getView().findViewById(R.id.listview_header_text);
        assertEquals("正在加载...", header.getText().toString());
        waitFor("reloaded", () -> "下拉刷新".equals(header.getText().toString()) && texts(buyed.getView()).contains("水浒传"));
        assertFalse(texts(buyed.getView()).contains("三国演义"));
        // These server-side checks show the deletions were stored, not only hidden: one bought
        // book remains and book 5 is no longer collected.
        assertFalse(call("GetMyCollections", "userid", id).toJSONString().contains("史记选读"));
        assertEquals(1, call("GetShelfMyBuyeds", "userid", id).getJSONArray("Data").size());
    }

    @Test
    public void aRefusedDeleteKeepsTheBookAndSaysWhy() throws Exception {
        String id = signIn("reader", "secret").getID();
        call("CollectBook", "userid", id, "BookId", "7");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        main.findViewById(R.id.rb_collected).performClick();
        FmBookShelfList collected = shelf(main, FmBookShelfList.ShelfType.COLLECTED);
        waitFor("collected books", () -> texts(collected.getView()).contains("安徒生童话"));
        // The collection is removed on the server after the screen loaded it. The delete confirmed
        // next is therefore refused, and the server's reason appears as a toast.
        call("DeleteCollection", "userid", id, "BookIds", "7");
        delete(list(collected), "安徒生童话");
        waitFor("refusal", () -> "没有收藏该书".equals(ShadowToast.getTextOfLatestToast()));
        // Letting pending work finish shows the refusal leaves the row in place, rather than
        // removing it a little later.
        settle();
        assertTrue(texts(collected.getView()).contains("安徒生童话"));
    }

    @Test
    public void aLongPressOnABookOnlyAsksToDeleteIt() throws Exception {
        buyer();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        FmBookShelfList buyed = shelf(main, FmBookShelfList.ShelfType.BUYED);
        waitFor("bought books", () -> texts(buyed.getView()).contains("三国演义"));
        ListView list = list(buyed);
        // Adding getHeaderViewsCount skips the list's header rows, so this presses the first book.
        longPress(list.getChildAt(list.getHeaderViewsCount()));
        assertEquals("确认删除？", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No activity may start: a long press only asks to delete and does not open the book.
        assertNull(started(main));

        // The same in grid mode, which the bar's right button switches to.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.layout_right).performClick();
        GridView grid = (GridView) buyed.getView().findViewById(R.id.gv_content);
        // The grid fills asynchronously after the switch, so its first child exists only once it
        // is laid out.
        waitFor("the grid", () -> grid.getChildCount() > 0);
        longPress(grid.getChildAt(0));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(main));
    }

    @Test
    public void theShelfKeepsOneOfEachListWhenItsViewIsMadeAgain() throws Exception {
        buyer();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        settle();
        Fragment shelf = null;
        for (Fragment f : fragments(main.getSupportFragmentManager())) {
            // Keeps the last FmBookShelf in walk order. The detach and attach below need one to be
            // present.
            shelf = f instanceof FmBookShelf ? f : shelf;
        }
        // Detaching and then attaching again destroys and recreates the shelf's view while the
        // fragment itself lives on, which rebuilds its child lists.
        shelf.getFragmentManager().beginTransaction().detach(shelf).commitNow();
        shelf.getFragmentManager().beginTransaction().attach(shelf).commitNow();
        settle();
        int lists = 0;
        for (Fragment f : fragments(main.getSupportFragmentManager())) {
            lists += f instanceof FmBookShelfList || f instanceof FmDownload ? 1 : 0;
        }
        // Exactly three must remain: the bought list, the collected list and the download list.
        // Recreating the view must not add a second set.
        assertEquals(3, lists);
        FmBookShelfList buyed = shelf(main, FmBookShelfList.ShelfType.BUYED);
        waitFor("bought books", () -> texts(buyed.getView()).contains("三国演义"));
    }

    @Test
    public void boughtPageListsBooksPagedAndOpensOrPlaysOne() throws Exception {
        buyer();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.tv_buyed).performClick();
        ActBuyed buyed = open(started(main), ActBuyed.class);
        ListView list = (ListView) buyed.findViewById(R.id.id_pull_listview);
        waitFor("bought books", () -> texts(buyed).contains("三国演义") && texts(buyed).contains("水浒传"));
        // This count is taken from the list itself and so includes header and footer views. It
        // only serves to compare the list before and after the second page.
        int rows = list.getCount();

        // A second page asks for books 16 on: there are none, and the first page stays as it was.
        buyed.findViewById(R.id.listview_footer_content).performClick();
        // The footer returning to its idle text marks the second page's answer as handled.
        waitFor("second page", () -> "查看更多".equals(((TextView) buyed.findViewById(R.id.listview_footer_text)).getText().toString()));
        assertEquals(rows, list.getCount());

        // Latest bought first: 水浒传's row opens its page, the bar's right button the player.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        Intent detail = started(buyed);
        assertEquals(ActBookDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra(Constant.TAG));
        buyed.findViewById(R.id.layout_right).performClick();
        assertEquals(ActPlay.class.getName(), started(buyed).getComponent().getClassName());
    }

    @Test
    public void rechargeGetsAnOrderForThePackageAndStaysUnpaid() throws Exception {
        String id = signIn("payer", "secret").getID();
        // The daily sign-in gives this new user 5 coins. The balance stays at those 5 because the
        // recharge order is never paid.
        call("Sign", "userid", id);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.tv_quting_coin).performClick();
        ActCoinRecharge pay = open(started(main), ActCoinRecharge.class);
        // Chooses the 25-coin package. The server records an order for it, left unpaid because no
        // payment completes here.
        pay.findViewById(R.id.twentyfive_coin).performClick();
        pay.findViewById(R.id.btn_buy).performClick();
        waitFor("payment answer", () -> "支付未完成，未扣款".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("25 unpaid"), mServer.orders("payer"));
        assertEquals(5, mServer.balance("payer"));
        // The only income record is the sign-in, so the unpaid order adds none.
        assertEquals(1, call("GetRechargeRecords", "userid", id).getJSONArray("Data").size());
    }

    @Test
    public void chargeRecordsNameEachKindOfIncome() throws Exception {
        String id = signIn("earner", "secret").getID();
        // Each call earns one kind of income. Gift type 0 gives 10 coins, gift type 2 after
        // binding a phone gives 20, the sign-in gives 5 and the exchange code gives 20, so four
        // rows result.
        call("ReceiveGift", "userid", id, "type", "0");
        call("BindPhone", "userid", id, "phone", "13800001111");
        call("ReceiveGift", "userid", id, "type", "2");
        call("Sign", "userid", id);
        call("CodeExchange", "userid", id, "Code", "QT2016COIN00000002");
        ActPersonCenter center = Robolectric.buildActivity(ActPersonCenter.class).setup().get();
        center.findViewById(R.id.tv_charge_record).performClick();
        ActChargeRecord records = open(started(center), ActChargeRecord.class);
        waitFor("records", () -> texts(records).contains("注册赠送"));
        // Dates become DAY so the expected text does not depend on when the test runs. As the
        // expected string shows, texts joins view texts with newlines.
        String shown = texts(records).replaceAll("\\d{4}-\\d\\d-\\d\\d", "DAY");
        // Latest first, each with its day, coins and status.
        assertTrue(shown, shown.contains("活动赠送\nDAY\n20\n有效\n打卡\nDAY\n5\n有效\n"
                + "绑定手机\nDAY\n20\n有效\n注册赠送\nDAY\n10\n有效\n"));
    }

    @Test
    public void aFailedNextPageOfChargeRecordsIsAskedForAgain() throws Exception {
        String id = signIn("earner", "secret").getID();
        call("Sign", "userid", id);
        ActChargeRecord records = Robolectric.buildActivity(ActChargeRecord.class).setup().get();
        // The first page must be on screen before a failing next page is forced.
        waitFor("records", () -> texts(records).contains("打卡"));
        ListView list = (ListView) records.findViewById(R.id.lv_charge_record);
        // The helper returns the request sent after a load-more failure. That request must still
        // ask for page 2.
        String next = askAfterAFailedLoadMore(list, "GetRechargeRecords");
        assertTrue(next, next.contains("pageNum=2"));
    }

    @Test
    public void aFailedNextPageOfCollectedBooksIsAskedForAgain() throws Exception {
        String id = signIn("reader", "secret").getID();
        // Fifteen collections fill exactly one page, so the list has a next page to ask for.
        for (String book : "1 2 3 4 5 6 7 8 9 10 21 22 23 24 25".split(" ")) {
            call("CollectBook", "userid", id, "BookId", book);
        }
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        main.findViewById(R.id.rb_collected).performClick();
        ListView list = list(shelf(main, FmBookShelfList.ShelfType.COLLECTED));
        // Headers and footers are subtracted, so 15 counts only book rows.
        waitFor("a full page", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 15);
        String next = askAfterAFailedLoadMore(list, "GetMyCollections");
        // This screen's page parameter is PageIndex, not the pageNum used by charge records.
        assertTrue(next, next.contains("PageIndex=2"));
    }

    @Test
    public void consumeRecordsListTheBooksBought() throws Exception {
        buyer();
        ActPersonCenter center = Robolectric.buildActivity(ActPersonCenter.class).setup().get();
        center.findViewById(R.id.tv_consume_record).performClick();
        ActResumeRecord records = open(started(center), ActResumeRecord.class);
        waitFor("records", () -> texts(records).contains("三国演义"));
        // Times become DAY. Rows run latest first, each showing title, coins, time and currency.
        String shown = texts(records).replaceAll("\\d{4}/\\d\\d/\\d\\d [\\d:]+", "DAY");
        assertTrue(shown, shown.contains("水浒传\n15\nDAY\n听币\n三国演义\n30\nDAY\n听币\n"));
        // 50 coins from the code, less 30 and 15, leaves 5.
        assertEquals(5, mServer.balance("reader"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void consumeRecordsLoadAFailedPageNext() throws Exception {
        buyer();
        // Reflection reaches the server's per-user consume list and appends 15 copies of its
        // second record. This turns 2 records into 17, more than one page of 15; get(1) relies on
        // buyer having made two purchases.
        Object store = store();
        Method byName = store.getClass().getDeclaredMethod("byName", String.class);
        byName.setAccessible(true);
        Object user = byName.invoke(store, "reader");
        Field field = user.getClass().getDeclaredField("consumes");
        field.setAccessible(true);
        List<JSONObject> consumes = (List<JSONObject>) field.get(user);
        for (int i = 0; i < 15; i++) {
            consumes.add((JSONObject) consumes.get(1).clone());
        }
        ActResumeRecord records = Robolectric.buildActivity(ActResumeRecord.class).setup().get();
        // The 15 and 17 passed to the helper match one full page and the total after appending.
        loadMoreAfterAFailure(records.findViewById(R.id.lv_pull), "GetConsumeRecords", 15, 17);
    }

    @Test
    public void loggedOutTheShelfAndCoinScreensAskForLogin() throws Exception {
        // No sign-in happens here, so every screen starts logged out.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        settle();
        for (FmBookShelfList.ShelfType type : new FmBookShelfList.ShelfType[] {FmBookShelfList.ShelfType.BUYED,
                FmBookShelfList.ShelfType.COLLECTED}) {
            // Both shelf lists show the login tip in place of books.
            TextView tip = (TextView) shelf(main, type).getView().findViewById(R.id.tv_tip);
            assertEquals("请先登录", tip.getText().toString());
            assertEquals(View.VISIBLE, tip.getVisibility());
        }
        main.findViewById(R.id.tv_buyed).performClick();
        assertEquals(ActLogin.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.tv_quting_coin).performClick();
        assertEquals(ActLogin.class.getName(), started(main).getComponent().getClassName());

        // Screens built directly also send the user to login. The recharge screen does so on its
        // buy button, and the two record screens do so as soon as they start.
        ActCoinRecharge pay = Robolectric.buildActivity(ActCoinRecharge.class).setup().get();
        pay.findViewById(R.id.btn_buy).performClick();
        assertEquals(ActLogin.class.getName(), started(pay).getComponent().getClassName());
        ActResumeRecord records = Robolectric.buildActivity(ActResumeRecord.class).setup().get();
        assertEquals(ActLogin.class.getName(), started(records).getComponent().getClassName());
        ActChargeRecord charges = Robolectric.buildActivity(ActChargeRecord.class).setup().get();
        assertEquals(ActLogin.class.getName(), started(charges).getComponent().getClassName());
    }
}
