/*
 * Drives the book page and the screens it opens in Robolectric against the test server that
 * ServerCase provides, and checks both what the screens show and what the server holds afterwards,
 * through call, onList and mServer.balance. Robolectric only records the intents a screen starts,
 * so a test reads the started intent with startedOf and builds the next screen from it, pausing
 * and stopping the first controller and restarting it afterwards to mimic the round trip. Most
 * checks go through waitFor, since the screens fill in their data after the server answers.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActBookPay;
import com.android.jacoustic.act.ActCoinRecharge;
import com.android.jacoustic.act.ActComment;
import com.android.jacoustic.act.ActExchangeBookList;
import com.android.jacoustic.act.ActExchangeCode;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.fragment.FmBDChapterList;
import com.android.jacoustic.url.HttpUrl;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book page and what a user does there: collect, praise, share, comment, buy, exchange codes. */
@Config(qualifiers = "w480dp-h1200dp")
public class BookTest extends ServerCase {

    private static Intent intent(Class<?> cls) {
        // Uses the application's static context, so an intent can be built before any screen
        // exists.
        return new Intent(SCSDBaseApplication.getAppContext(), cls);
    }

    /** Opens the book page as the book lists do (the book's ID under Constant.TAG). */
    private static ActivityController<ActBookDetail> open(String id) {
        // setup() runs create, start and resume; the wait on "名称" returns only once the book's
        // details have been shown.
        ActivityController<ActBookDetail> c = Robolectric.buildActivity(ActBookDetail.class,
                intent(ActBookDetail.class).putExtra(Constant.TAG, id)).setup();
        waitFor("book page", () -> texts(c.get()).contains("名称"));
        return c;
    }

    /** Leaves the screen for another one and comes back to it. */
    private static void comeBack(ActivityController<?> c) {
        // This order matches another screen covering this one and then closing; settle() lets the
        // work started on resume finish.
        c.pause().stop().restart().start().resume();
        settle();
    }

    /** The visible list row (of the tab or list shown) that shows the text, waited for. */
    private static View row(Activity a, String text) {
        // A one-element array, since the lambda can only capture effectively final locals and has
        // to hand the row back out.
        View[] found = new View[1];
        waitFor("row " + text, () -> {
            // The list is looked up again on each check, and a list not yet present counts as not
            // found.
            ListView list = a.findViewById(R.id.id_pull_listview);
            // Only current children are searched, so a row scrolled out of view is never found,
            // while header views are children and can match.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static int rows(Activity a) {
        ListView list = a.findViewById(R.id.id_pull_listview);
        // Only data rows are counted: for example 5 items with one header and one footer gives 3.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static String toast() {
        // Only the latest toast is read, so waitToast passes at once when that text is already the
        // latest.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    private static int drawable(ImageView v) {
        // The resource id the shown drawable was created from, compared against R.drawable values.
        return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Checks that the activity asked for the class, and hands on the intent. */
    private static Intent startedOf(Activity a, Class<?> cls) {
        Intent i = started(a);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private JSONArray data(String service, String... nameValues) throws Exception {
        // The Data array of the service's reply.
        return call(service, nameValues).getJSONArray("Data");
    }

    private boolean onList(String service, String userId, String bookId) throws Exception {
        // A linear scan of the user's list on the server for an entry whose ID equals the book's.
        for (Object o : data(service, "userid", userId)) {
            if (((JSONObject) o).getString("ID").equals(bookId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bookPageShowsItsPartsAndAChapterOpensThePlayer() throws Exception {
        signIn("reader", "secret1");
        ActBookDetail a = open("3").get();
        String shown = texts(a);
        assertTrue(shown, shown.contains("名称 : 水浒传") && shown.contains("作者 : 施耐庵") && shown.contains("￥ 15"));
        assertTrue(shown.contains("￥ 30") && shown.contains("共2章节"));
        // Book 3 carries the discount mark, shown with both prices.
        assertEquals(R.drawable.icon_book_discount, drawable(a.findViewById(R.id.iv_book_status)));

        // chapters: the trial chapter plays, the other is locked until bought
        View trial = row(a, "第1集"), locked = row(a, "第2集");
        assertEquals(Color.BLACK, ((TextView) trial.findViewById(R.id.tv_chapterName)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) locked.findViewById(R.id.tv_chapterName)).getCurrentTextColor());
        // A locked chapter only toasts and starts nothing.
        locked.performClick();
        settle();
        assertEquals("您还未购买此书籍", toast());
        assertNull(started(a));
        trial.performClick();
        Intent play = startedOf(a, ActPlay.class);
        // The player gets the chapter's index (0 for the first) and a flag set because the book is
        // played as a trial.
        assertEquals(0, play.getIntExtra(Constant.TAG, -1));
        assertTrue(play.getBooleanExtra("_flag", false));
        assertEquals("3", ((BookBean) play.getSerializableExtra(Constant.OBJECT)).getID());

        tap(a, R.id.rb_description);
        assertTrue(texts(row(a, "梁山")).contains("名著 英雄"));

        // relative books: same category; listen again: what this book's listeners also played
        tap(a, R.id.rb_relativeBook);
        row(a, "西游记");
        row(a, "红楼梦").performClick();
        assertEquals("4", startedOf(a, ActBookDetail.class).getStringExtra(Constant.TAG));

        // Two play records, for books 3 and 5, so the listen-again tab of book 3 lists only book
        // 5, one row.
        call("ModifyPlayRecord", "userid", "1", "BookId", "3", "ChapterId", "301");
        call("ModifyPlayRecord", "userid", "1", "BookId", "5", "ChapterId", "501");
        tap(a, R.id.rb_listenAgain);
        row(a, "史记选读");
        assertEquals(1, rows(a));
    }

    @Test
    public void priceMarksAndLocksFollowTheBook() throws Exception {
        signIn("reader", "secret1");
        // Book 4 shows the free mark.
        assertEquals(R.drawable.icon_book_free, drawable(open("4").get().findViewById(R.id.iv_book_status)));

        // a borrowed book plays every chapter, as the full book
        ActBookDetail a = open("6").get();
        assertEquals(R.drawable.icon_book_borrow, drawable(a.findViewById(R.id.iv_book_status)));
        View second = row(a, "第2集");
        assertEquals(Color.BLACK, ((TextView) second.findViewById(R.id.tv_chapterName)).getCurrentTextColor());
        second.performClick();
        Intent play = startedOf(a, ActPlay.class);
        // The second chapter plays as index 1, with the trial flag off.
        assertEquals(1, play.getIntExtra(Constant.TAG, -1));
        assertFalse(play.getBooleanExtra("_flag", true));

        // reversed order: the top row is the last chapter and plays as such
        ActBookDetail free = open("2").get();
        row(free, "第1集");
        tap(free, R.id.tv_sort);
        // Child 1 is read, as the first data row after the header at child 0.
        View top = ((ListView) free.findViewById(R.id.id_pull_listview)).getChildAt(1);
        waitFor("reversed rows", () -> texts(top).contains("第2集"));
        top.performClick();
        // The top row after reversing still plays as index 1, so the index follows the chapter,
        // not the row.
        assertEquals(1, startedOf(free, ActPlay.class).getIntExtra(Constant.TAG, -1));
    }

    @Test
    public void aLateLookupForARecycledChapterRowIsDropped() throws Exception {
        ActBookDetail a = open("2").get();
        row(a, "第1集");
        // The chapter list fragment is found among the page's fragments; the last match wins.
        FmBDChapterList chapters = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            chapters = f instanceof FmBDChapterList ? (FmBDChapterList) f : chapters;
        }
        ListView list = a.findViewById(R.id.id_pull_listview);
        // A fresh row for the second chapter: position 1 after the headers, built with no view to
        // reuse.
        View recycled = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        TextView name = recycled.findViewById(R.id.tv_chapterName);
        waitFor("the second chapter", () -> name.getText().toString().contains("第2集"));
        // The lookup of the row's earlier binding, at position 0, ends only now.
        Constructor<?> lookup = Class.forName(FmBDChapterList.class.getName() + "$RefreshThread")
                .getDeclaredConstructor(FmBDChapterList.class, View.class, int.class);
        lookup.setAccessible(true);
        ((Thread) lookup.newInstance(chapters, recycled, 0)).run();
        settle();
        // The row still shows chapter 2, so the stale result for position 0 was not applied.
        assertTrue(name.getText().toString().contains("第2集"));
    }

    @Test
    public void aFailedNextPageOfRelativeBooksIsAskedForAgain() throws Exception {
        ActBookDetail a = open("3").get();
        tap(a, R.id.rb_relativeBook);
        row(a, "西游记");
        String next = askAfterAFailedLoadMore(a.findViewById(R.id.id_pull_listview), "GetRelativeBooks");
        // The request sent after the failed load must ask for page 2 again, not skip ahead to page
        // 3.
        assertTrue(next, next.contains("PageIndex=2"));
    }

    @Test
    public void aFailedNextPageOfListenAgainIsAskedForAgain() throws Exception {
        signIn("reader", "secret1");
        call("ModifyPlayRecord", "userid", "1", "BookId", "3", "ChapterId", "301");
        call("ModifyPlayRecord", "userid", "1", "BookId", "5", "ChapterId", "501");
        ActBookDetail a = open("3").get();
        tap(a, R.id.rb_listenAgain);
        row(a, "史记选读");
        String next = askAfterAFailedLoadMore(a.findViewById(R.id.id_pull_listview), "GetRelativeBooks");
        assertTrue(next, next.contains("PageIndex=2"));
    }

    @Test
    public void collectAndUncollect() throws Exception {
        // Before any sign-in in this test, collecting sends the user to the login screen.
        ActBookDetail a = open("1").get();
        tap(a, R.id.tv_collect);
        startedOf(a, ActLogin.class);

        UserEntity.UserBean me = signIn("reader", "secret1");
        tap(a, R.id.tv_collect);
        waitToast("收藏成功");
        assertTrue(a.findViewById(R.id.tv_collect).isSelected());
        assertEquals("9", text(a, R.id.tv_collect_num));
        assertTrue(onList("GetMyCollections", me.getID(), "1"));

        tap(a, R.id.ib_collect);
        waitToast("取消收藏");
        assertFalse(a.findViewById(R.id.tv_collect).isSelected());
        assertEquals("8", text(a, R.id.tv_collect_num));
        assertFalse(onList("GetMyCollections", me.getID(), "1"));
    }

    @Test
    public void praiseOnceAndShare() throws Exception {
        signIn("reader", "secret1");
        ActBookDetail a = open("1").get();
        tap(a, R.id.iv_praise_num);
        waitToast("点赞成功");
        // The praise count moves from 12 to 13; a second praise is refused and leaves it at 13.
        assertEquals("13", text(a, R.id.tv_praise_num));
        tap(a, R.id.iv_praise_num);
        waitToast("您已经赞过了");
        assertEquals("13", text(a, R.id.tv_praise_num));

        tap(a, R.id.tv_share);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.tv_sina).performClick();
        // Sharing through the sina entry counts the share (3 to 4), toasts and closes the dialog;
        // a second share makes 5.
        waitFor("share counted", () -> text(a, R.id.tv_share_num).equals("4"));
        assertEquals("分享成功", toast());
        assertFalse(share.isShowing());
        tap(a, R.id.tv_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sina).performClick();
        waitFor("second share counted", () -> text(a, R.id.tv_share_num).equals("5"));
        // The server's stored book holds the same counts the page shows.
        JSONObject book = data("GetBookDetail", "BookId", "1").getJSONObject(0);
        assertEquals("13", book.getString("PraiseNum"));
        assertEquals("5", book.getString("ShareNum"));
        // the address shared opens the book's page
        try (InputStream in = new URL(HttpUrl.getShareBookUrl("1")).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("三国演义"));
        }
    }

    @Test
    public void commentReplyAndPraiseAComment() throws Exception {
        signIn("reader", "secret1");
        ActivityController<ActBookDetail> c = open("1");
        ActBookDetail a = c.get();
        tap(a, R.id.rb_bookComment);
        View first = row(a, "演播得很有气势。");

        // a new comment: an empty one is refused before any request
        a.findViewById(R.id.txt_comment).performClick();
        Intent write = startedOf(a, ActComment.class);
        assertEquals("book", write.getStringExtra("type"));
        assertEquals("1", write.getStringExtra("modelid"));
        c.pause().stop();
        ActComment comment = Robolectric.buildActivity(ActComment.class, write).setup().get();
        tap(comment, R.id.btn_add_comment);
        assertEquals("评论不能为空", toast());
        assertFalse(comment.isFinishing());
        ((EditText) comment.findViewById(R.id.txt_sub_comment)).setText("赤壁一段最好听");
        tap(comment, R.id.btn_add_comment);
        waitFor("comment sent", comment::isFinishing);
        c.restart().start().resume();
        settle();
        // Tapping the comment tab again makes the list show the newly sent comment.
        tap(a, R.id.rb_bookComment);
        row(a, "赤壁一段最好听");

        // a reply answers the comment it was written to
        first = row(a, "演播得很有气势。");
        first.findViewById(R.id.bt_replay).performClick();
        Intent reply = startedOf(a, ActComment.class);
        assertEquals("rebook", reply.getStringExtra("type"));
        comment = Robolectric.buildActivity(ActComment.class, reply).setup().get();
        ((EditText) comment.findViewById(R.id.txt_sub_comment)).setText("同感");
        tap(comment, R.id.btn_add_comment);
        waitFor("reply sent", comment::isFinishing);
        comeBack(c);
        tap(a, R.id.rb_bookComment);
        View answer = row(a, "同感");
        // A reply row shows the quoted comment it answers in its child block.
        assertEquals(View.VISIBLE, answer.findViewById(R.id.ll_child).getVisibility());
        assertEquals("演播得很有气势。", ((TextView) answer.findViewById(R.id.tv_child_content)).getText().toString());

        // a comment is praised once
        View praised = row(a, "赤壁一段最好听");
        praised.findViewById(R.id.bt_support).performClick();
        waitToast("点赞成功");
        // The row is found again inside the condition, as the list is redrawn after the praise.
        waitFor("count", () -> texts(row(a, "赤壁一段最好听")).contains("(1)"));
        row(a, "赤壁一段最好听").findViewById(R.id.bt_support).performClick();
        waitToast("您已经赞过了");
    }

    @Test
    public void buyWithCoinsThenChaptersPlay() throws Exception {
        UserEntity.UserBean me = signIn("reader", "secret1");
        // A coin code gives the balance of 50 that the pay screen shows; buying the 30-coin book
        // leaves 20.
        call("CodeExchange", "UserId", me.getID(), "Code", "QT2016COIN00000001");
        ActivityController<ActBookDetail> c = open("1");
        ActBookDetail a = c.get();
        row(a, "第2集");
        tap(a, R.id.tv_buy);
        Intent buy = startedOf(a, ActBookPay.class);
        assertEquals("1", buy.getStringExtra("book_ID"));

        c.pause().stop();
        ActBookPay pay = Robolectric.buildActivity(ActBookPay.class, buy).setup().get();
        waitFor("balance", () -> texts(pay).contains("剩余:50"));
        assertTrue(texts(pay).contains("价格：  30"));
        tap(pay, R.id.btn_buy);
        waitFor("bought", pay::isFinishing);
        assertEquals(20, mServer.balance("reader"));
        assertTrue(onList("GetShelfMyBuyeds", me.getID(), "1"));

        c.restart().start().resume();
        // Back on the book page, the buy control is hidden and the second chapter turns from gray
        // to black.
        waitFor("buy hidden", () -> a.findViewById(R.id.tv_buy).getVisibility() == View.GONE);
        View second = row(a, "第2集");
        waitFor("unlocked", () -> ((TextView) second.findViewById(R.id.tv_chapterName)).getCurrentTextColor() == Color.BLACK);
        second.performClick();
        Intent play = startedOf(a, ActPlay.class);
        assertEquals(1, play.getIntExtra(Constant.TAG, -1));
        assertFalse(play.getBooleanExtra("_flag", true));
    }

    @Test
    public void lowBalanceSendsToRechargeAndFreeBooksAreAdded() throws Exception {
        UserEntity.UserBean me = signIn("reader", "secret1");
        // This coin code leaves a balance of 20, below the price of 30, so the purchase is refused
        // with no change on the server.
        call("CodeExchange", "UserId", me.getID(), "Code", "QT2016COIN00000002");
        Intent buy = intent(ActBookPay.class).putExtra("book_ID", "1").putExtra("book_name", "三国演义")
                .putExtra("book_price", "30");
        ActBookPay pay = Robolectric.buildActivity(ActBookPay.class, buy).setup().get();
        waitFor("balance", () -> texts(pay).contains("剩余:20"));
        tap(pay, R.id.btn_buy);
        assertEquals("余额不够，请充值", toast());
        // settle() runs before the server is checked, so any request the tap started has finished.
        settle();
        assertEquals(20, mServer.balance("reader"));
        assertFalse(onList("GetShelfMyBuyeds", me.getID(), "1"));
        tap(pay, R.id.btn_recharge);
        startedOf(pay, ActCoinRecharge.class);

        // The free book 2 is added to the purchases directly from the buy control, with no pay
        // screen.
        ActBookDetail free = open("2").get();
        tap(free, R.id.tv_buy);
        waitToast("已添加至已购买中");
        assertEquals(View.GONE, free.findViewById(R.id.tv_buy).getVisibility());
        assertTrue(onList("GetShelfMyBuyeds", me.getID(), "2"));
    }

    @Test
    public void exchangeCodesWorkOnce() throws Exception {
        UserEntity.UserBean me = signIn("reader", "secret1");
        ActExchangeBookList list = Robolectric.buildActivity(ActExchangeBookList.class, intent(ActExchangeBookList.class))
                .setup().get();
        row(list, "三国演义");
        row(list, "史记选读");
        // Three rows; tapping the footer to load more leaves three, as the list is complete.
        assertEquals(3, rows(list));
        ((ViewGroup) list.findViewById(R.id.id_pull_listview)).findViewById(R.id.listview_footer_content).performClick();
        settle();
        assertEquals(3, rows(list));
        row(list, "水浒传").performClick();
        Intent chosen = startedOf(list, ActExchangeCode.class);
        // The chosen book's ID goes to the code screen under TAG.
        assertEquals("3", chosen.getStringExtra(Constant.TAG));

        ActExchangeCode code = Robolectric.buildActivity(ActExchangeCode.class, chosen).setup().get();
        EditText field = code.findViewById(R.id.et_code);
        field.setText("QT2016BOOK");
        tap(code, R.id.btn_exchange);
        // A 10-character code is refused for its length before any server answer; an unknown code
        // of 18 characters is refused by the server.
        assertEquals("请输入18位兑换码", toast());
        field.setText("QT2016BOOK99999999");
        tap(code, R.id.btn_exchange);
        waitToast("兑换码无效");
        field.setText("QT2016BOOK00000001");
        tap(code, R.id.btn_exchange);
        waitFor("exchanged", code::isFinishing);
        assertEquals("兑换成功，请到已购买查看", toast());
        assertTrue(onList("GetShelfMyBuyeds", me.getID(), "3"));

        // a coin code, from the screen opened without a book; a used code is refused
        ActExchangeCode coins = Robolectric.buildActivity(ActExchangeCode.class, intent(ActExchangeCode.class)).setup().get();
        ((EditText) coins.findViewById(R.id.et_code)).setText("QT2016COIN00000001");
        tap(coins, R.id.btn_exchange);
        waitFor("coins", coins::isFinishing);
        // The coin code raises the balance to 50, even with no book chosen.
        assertEquals(50, mServer.balance("reader"));
        // The same book code used again is refused, and the screen stays open.
        ActExchangeCode again = Robolectric.buildActivity(ActExchangeCode.class, chosen).setup().get();
        ((EditText) again.findViewById(R.id.et_code)).setText("QT2016BOOK00000001");
        tap(again, R.id.btn_exchange);
        waitToast("兑换码已被使用");
        assertFalse(again.isFinishing());
    }

    @Test
    public void theExchangeScreenLetsThePlayerServiceGo() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ActExchangeCode> code = Robolectric.buildActivity(ActExchangeCode.class,
                intent(ActExchangeCode.class)).setup();
        settle();
        // The number of bound service connections is taken after setup; destroy must release
        // exactly one.
        int bound = app.getBoundServiceConnections().size();
        code.pause().stop().destroy();
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
    }

    @Test
    public void aBookPageWithoutABookClosesAndUnbindsNothing() {
        ActivityController<ActBookDetail> page = Robolectric.buildActivity(ActBookDetail.class,
                intent(ActBookDetail.class)).create();
        // Without a book ID under TAG, the page finishes during create.
        assertTrue(page.get().isFinishing());
        page.destroy();
        // It never resumed, so never bound: on a device, that unbind would throw.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
