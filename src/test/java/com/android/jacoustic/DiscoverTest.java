/*
 * Robolectric tests that drive the app's discover screens against the local HTTP server that
 * ServerCase provides (mServer, call, signIn, store). Each test clicks views, waits with waitFor
 * until asynchronous loads land, then checks texts, adapter counts, toasts and the intents that
 * were started. The helper open builds an activity from its own intent, and next builds the one an
 * activity just started, so extras travel along. Server state changed through call or through the
 * UI (praise, follow, comments) lasts for the rest of the test, so a freshly opened page shows
 * what the server kept. Local "new" marks are checked through UpdateRecord rows in DbHelper's
 * database.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActActivity;
import com.android.jacoustic.act.ActActivityDetail;
import com.android.jacoustic.act.ActAnchor;
import com.android.jacoustic.act.ActAnchorDetail;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActCircle;
import com.android.jacoustic.act.ActCircleDetail;
import com.android.jacoustic.act.ActComment;
import com.android.jacoustic.act.ActDiscoverSearch;
import com.android.jacoustic.act.ActDiscoverSearchList;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActNews;
import com.android.jacoustic.act.ActNewsDetail;
import com.android.jacoustic.act.ActServiceWebView;
import com.android.jacoustic.act.ActShow;
import com.android.jacoustic.adapter.NewsAdapter;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.NewsEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.UpdateRecord;
import com.android.jacoustic.fragment.FmComment;
import com.android.jacoustic.fragment.FmDiscover;
import com.android.jacoustic.fragment.FmInfomation;
import com.android.jacoustic.view.PullListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The discover tab, its search, news, activities, shows and anchors, against the server stand-in. */
public class DiscoverTest extends ServerCase {

    // ---- the discover tab

    @Test
    public void feedOpensEachEntryAndKeepsNewMarks() throws Exception {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so the test can pause and resume it later.
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        ActMain main = controller.get();
        // Switches ActMain to the discover tab and keeps the fragment's root view, which the
        // lookups below search.
        View tab = discoverTab(main);
        // The badge belongs to ActMain, not to the fragment, so it is looked up on the activity.
        View badge = main.findViewById(R.id.iv_discover_new);
        // Both conditions must hold: the feed has loaded and at least one entry is still unseen,
        // which shows the badge.
        waitFor("the feed", () -> texts(tab).contains("名著读书会") && badge.getVisibility() == View.VISIBLE);
        assertTrue(texts(tab).contains("听书朗读季开幕") && texts(tab).contains("夜读时光") && texts(tab).contains("苏晚"));

        // The tab's buttons and its "more" links open the list of their kind.
        int[] buttons = {R.id.ll_anchor, R.id.tv_anchor, R.id.ll_circle, R.id.tv_circle, R.id.ll_information,
                R.id.tv_information, R.id.ll_show, R.id.tv_show, R.id.ll_activity, R.id.tv_activity};
        // The button array lists two views per kind, so button i maps to lists[i / 2]. For
        // example, i = 0 and 1 both expect ActAnchor, and i = 8 and 9 both expect ActActivity.
        Class<?>[] lists = {ActAnchor.class, ActCircle.class, ActNews.class, ActShow.class, ActActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            tab.findViewById(buttons[i]).performClick();
            // started returns the intent the activity last started, so each click is checked
            // before the next click replaces it.
            assertEquals(lists[i / 2].getName(), started(main).getComponent().getClassName());
        }

        // Each entry is new until opened; opening it keeps its time in an UpdateRecord.
        int[] sections = {R.id.gv_anchor, R.id.lv_circle, R.id.lv_information, R.id.lv_show, R.id.lv_activity};
        // Collects "SimpleClassName tag" for every row opened, so the whole sequence across the
        // five sections is compared at once.
        List<String> opened = new ArrayList<String>();
        for (int id : sections) {
            // Rows are read as child views of each section, so only rows the section has laid out
            // are visited.
            ViewGroup list = tab.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The mark must be visible before the click and gone after it, all within the same
                // row view.
                assertEquals(View.VISIBLE, row.findViewById(R.id.iv_is_new).getVisibility());
                row.performClick();
                assertEquals(View.GONE, row.findViewById(R.id.iv_is_new).getVisibility());
                Intent next = started(main);
                // The regex drops everything up to the last dot. For example, ".act.ActNewsDetail"
                // becomes "ActNewsDetail", and the TAG extra carries the item's ID.
                opened.add(next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + next.getStringExtra(Constant.TAG));
            }
        }
        // The order follows the sections array: anchors, circles, news, shows, activities. News
        // and shows both open ActBookDetail or ActNewsDetail, depending on the row.
        assertEquals(List.of("ActAnchorDetail 1", "ActAnchorDetail 2", "ActCircleDetail 1", "ActCircleDetail 2",
                "ActNewsDetail 1", "ActBookDetail 3", "ActBookDetail 9", "ActActivityDetail 1", "ActActivityDetail 2"), opened);
        // Opening circle 1 above must have left exactly one record under the key "circle_1", with
        // a positive time.
        List<UpdateRecord> seen = DbHelper.getInstance(main).getUpdateRecordDao().queryForEq("key", "circle_1");
        assertEquals(1, seen.size());
        assertTrue(Long.parseLong(seen.get(0).getTime()) > 0);

        // All seen: coming back to the tab hides ActMain's badge.
        controller.pause().resume();
        // settle is called after the resume so any work the resume posts runs before the badge is
        // read.
        settle();
        assertEquals(View.GONE, badge.getVisibility());

        // A listener praises an activity: after a pull the badge, its mark and its count follow.
        call("Praise", "userid", "2", "type", "activity", "modelid", "1");
        // The pull gesture on the tab's scroll view asks it to refresh. The feed then reports
        // activity 1 as changed, and its praise count is now 7.
        pull(tab.findViewById(R.id.discover_view));
        ViewGroup activities = tab.findViewById(R.id.lv_activity);
        waitFor("the badge again", () -> badge.getVisibility() == View.VISIBLE
                && ((TextView) activities.getChildAt(0).findViewById(R.id.tv_circle_num)).getText().toString().equals("7"));
        // Only the praised activity becomes new again. Activity 2, opened earlier and unchanged,
        // stays marked as seen.
        assertEquals(View.VISIBLE, activities.getChildAt(0).findViewById(R.id.iv_is_new).getVisibility());
        assertEquals(View.GONE, activities.getChildAt(1).findViewById(R.id.iv_is_new).getVisibility());
    }

    // ---- discover search

    @Test
    public void searchByAllKindsAndOneKind() throws Exception {
        // No controller is kept here because this test never pauses the main activity.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        discoverTab(main);
        // The right-hand title button, while on the discover tab, opens the search over all kinds.
        main.findViewById(R.id.layout_right).performClick();
        ActDiscoverSearch search = next(main, ActDiscoverSearch.class);
        ((EditText) search.findViewById(R.id.txt_search_key)).setText("名著");
        search.findViewById(R.id.tv_confirm).performClick();
        // waitFor polls until the circle section is actually shown, which happens only once
        // results have arrived.
        waitFor("the results", () -> search.findViewById(R.id.ll_circle).isShown());
        // Only the kinds with matches are shown.
        assertTrue(search.findViewById(R.id.ll_activity).isShown());
        // Anchors, news and shows have no match for this key, so their sections must be GONE
        // rather than merely empty.
        for (int id : new int[] {R.id.ll_anchor, R.id.ll_information, R.id.ll_show}) {
            assertEquals(View.GONE, search.findViewById(id).getVisibility());
        }
        // title builds a fresh row view at the given position and reads its name field. Position 0
        // is the first match in this section's adapter.
        assertEquals("名著读书会", title(adapter(search, R.id.lv_circle), 0));
        assertEquals("名著共读月", title(adapter(search, R.id.lv_activity), 0));

        // The circle section's "more" link opens the full list of circles matching the same key.
        search.findViewById(R.id.tv_circle_more).performClick();
        ActDiscoverSearchList list = next(search, ActDiscoverSearchList.class);
        // The adapter holds header and footer rows around the results, so a count above 2 means
        // data has arrived.
        waitFor("the list", () -> adapter(list, R.id.discover_search_list).getCount() > 2);
        assertEquals(3, adapter(list, R.id.discover_search_list).getCount()); // header and footer
        // Position 1 is the first real row, because position 0 is the header.
        assertEquals("名著读书会", title(adapter(list, R.id.discover_search_list), 1));

        // No match: the last results go, the list for the key is empty.
        ((EditText) search.findViewById(R.id.txt_search_key)).setText("火星");
        // A key with no match clears the previous sections and shows a toast, which waitFor
        // detects.
        search.findViewById(R.id.tv_confirm).performClick();
        waitFor("no data", () -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, search.findViewById(R.id.ll_circle).getVisibility());
        // Toasts are reset so the next wait can only succeed on a toast raised by the list opened
        // below.
        ShadowToast.reset();
        search.findViewById(R.id.tv_activity_more).performClick();
        ActDiscoverSearchList none = next(search, ActDiscoverSearchList.class);
        waitFor("no data", () -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
        // A count of 2 means only the header and footer remain, so the list for the unmatched key
        // is empty.
        assertEquals(2, adapter(none, R.id.discover_search_list).getCount());

        ((EditText) search.findViewById(R.id.txt_search_key)).setText("  ");
        // A key of spaces is rejected at once, without a server call, so the toast is checked
        // without waiting.
        search.findViewById(R.id.tv_confirm).performClick();
        assertEquals("搜索的关键词不能为空", ShadowToast.getTextOfLatestToast());

        // From the news list the search is of news alone.
        ActNews news = open(ActNews.class);
        // The same title button on ActNews opens the search limited to news, so only the news
        // section can fill.
        news.findViewById(R.id.layout_right).performClick();
        ActDiscoverSearch newsSearch = next(news, ActDiscoverSearch.class);
        ((EditText) newsSearch.findViewById(R.id.txt_search_key)).setText("听书");
        newsSearch.findViewById(R.id.tv_confirm).performClick();
        waitFor("news results", () -> newsSearch.findViewById(R.id.ll_information).isShown());
        assertEquals(View.GONE, newsSearch.findViewById(R.id.ll_activity).getVisibility());
        // Two news rows match this key in the search section.
        assertEquals(2, adapter(newsSearch, R.id.lv_information).getCount());
    }

    // ---- news

    @Test
    public void newsPagesPraiseAndComments() throws Exception {
        // Signing in first lets praise and comment reach the server instead of redirecting to
        // ActLogin.
        signIn("tingyou", "secret1");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        discoverTab(main).findViewById(R.id.ll_information).performClick();
        ActNews news = next(main, ActNews.class);
        Adapter rows = adapter(news, R.id.pull_list_news);
        // Waits until the adapter holds all 5 rows of page 1 before reading items by position.
        waitFor("the news", () -> rows.getCount() == 5);
        assertEquals("听书客户端下载", ((NewsEntity.NewsBean) rows.getItem(1)).getTitle());
        news.onPullLoadMore(); // page 2 is empty
        // settle lets the empty second page finish, and the count must stay at 5 with nothing
        // added or removed.
        settle();
        assertEquals(5, rows.getCount());

        // A news item opens its page: its praise count, its comments.
        rows.getView(3, null, null).performClick();
        ActNewsDetail detail = next(news, ActNewsDetail.class);
        // The comment list is ready once it holds more than 3 entries, and item 2 is checked by
        // its content.
        waitFor("comments", () -> adapter(detail, R.id.lv_news_comment).getCount() > 3);
        assertEquals("已报名！", ((CommentBean) adapter(detail, R.id.lv_news_comment).getItem(2)).getContent());
        TextView praise = detail.findViewById(R.id.tv_praise_num);
        assertEquals("3", praise.getText().toString());
        // The first praise raises the count from 3 to 4. The second praise is refused with a toast
        // and leaves the count at 4.
        detail.findViewById(R.id.ib_praise).performClick();
        waitFor("praise", () -> "4".equals(praise.getText().toString()));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.ib_praise).performClick();
        waitFor("refusal", () -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", praise.getText().toString());

        // A comment is written in ActComment and listed on the page.
        detail.findViewById(R.id.bt_sub_comment).performClick();
        ActComment comment = next(detail, ActComment.class);
        // An empty comment is refused at once with a toast, and nothing is sent.
        comment.findViewById(R.id.btn_add_comment).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.txt_sub_comment)).setText("朗读季加油");
        comment.findViewById(R.id.btn_add_comment).performClick();
        // ActComment finishes itself once the server accepts the comment, so isFinishing marks
        // that the request is done.
        waitFor("comment sent", comment::isFinishing);
        assertEquals("评论成功，审核之后能看到", ShadowToast.getTextOfLatestToast());
        // A fresh page for news 1 reloads everything from the server. It must show the new comment
        // at position 2, the raised view count, and the kept praise count of 4.
        ActNewsDetail again = open(ActNewsDetail.class, Constant.TAG, "1");
        waitFor("the new comment", () -> adapter(again, R.id.lv_news_comment).getCount() > 4);
        assertEquals("朗读季加油", ((CommentBean) adapter(again, R.id.lv_news_comment).getItem(2)).getContent());
        TextView browse = again.findViewById(R.id.tv_view_num);
        waitFor("detail", () -> "51".equals(browse.getText().toString()));
        assertEquals("4", ((TextView) again.findViewById(R.id.tv_praise_num)).getText().toString());
        // A reply to a comment on the page is taken for this news item.
        adapter(again, R.id.lv_news_comment).getView(2, null, null).findViewById(R.id.bt_replay).performClick();
        ActComment reply = next(again, ActComment.class);
        ((EditText) reply.findViewById(R.id.txt_sub_comment)).setText("同去");
        reply.findViewById(R.id.btn_add_comment).performClick();
        waitFor("reply sent", reply::isFinishing);
        assertEquals("评论成功，审核之后能看到", ShadowToast.getTextOfLatestToast());

        // A news item that is a web page opens it; one that names a book opens the book.
        rows.getView(1, null, null).performClick();
        ActServiceWebView web = next(news, ActServiceWebView.class);
        // The expected address is built from the server's base URL, so the row's link must resolve
        // against that same server.
        assertEquals(mServer.baseUrl() + "/AppDownLoad/index.html",
                Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.news_web)).getLastLoadedUrl());
        rows.getView(2, null, null).performClick();
        Intent book = started(news);
        assertEquals(ActBookDetail.class.getName(), book.getComponent().getClassName());
        assertEquals("3", book.getStringExtra(Constant.TAG));
    }

    // ---- activities

    @Test
    public void activitiesTopListDetailAndPraise() throws Exception {
        // Signing in lets the praise below count instead of opening ActLogin.
        signIn("tingyou", "secret1");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        discoverTab(main).findViewById(R.id.ll_activity).performClick();
        ActActivity list = next(main, ActActivity.class);
        TextView top = list.findViewById(R.id.tv_title);
        // The top activity's title and the four list rows arrive together in this wait, and the
        // top view count is 80.
        waitFor("the activities", () -> "朗读大赛".equals(top.getText().toString())
                && adapter(list, R.id.pull_list_activities).getCount() == 4);
        assertEquals("80", ((TextView) list.findViewById(R.id.tv_view_num)).getText().toString());

        // The read link of the top activity opens its detail page. Loading that page raises the
        // view count from 80 to 81.
        list.findViewById(R.id.tv_read).performClick();
        ActActivityDetail detail = next(list, ActActivityDetail.class);
        TextView praise = detail.findViewById(R.id.tv_praise_num);
        waitFor("the detail", () -> "6".equals(praise.getText().toString()));
        assertTrue(texts(detail).contains("上传一段朗读，赢取听币。"));
        assertEquals("81", ((TextView) detail.findViewById(R.id.tv_view_num)).getText().toString());
        detail.findViewById(R.id.ib_praise).performClick();
        waitFor("praise", () -> "7".equals(praise.getText().toString()));
        // A second, fresh detail page for activity 1 must show praise 7, which proves the server
        // kept the praise.
        ActActivityDetail again = open(ActActivityDetail.class, Constant.TAG, "1");
        waitFor("the praise kept", () -> "7".equals(((TextView) again.findViewById(R.id.tv_praise_num)).getText().toString()));

        // The list's row opens the same page.
        adapter(list, R.id.pull_list_activities).getView(1, null, null).performClick();
        assertEquals("2", started(list).getStringExtra(Constant.TAG));
    }

    // ---- shows

    @Test
    public void showsOpenTheirBooks() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        discoverTab(main).findViewById(R.id.ll_show).performClick();
        ActShow shows = next(main, ActShow.class);
        // The shows page fills two adapters, the list with 4 rows and the grid with 1, and the
        // wait needs both.
        waitFor("the shows", () -> adapter(shows, R.id.list_recommand_show).getCount() == 4
                && adapter(shows, R.id.mgv_recommand_show).getCount() == 1);
        assertTrue(texts(shows).contains("诗词小讲堂"));

        // The row at position 2 is book 10. It starts as new, and opening it hides the mark and
        // stores one record under "show_10".
        View row = adapter(shows, R.id.list_recommand_show).getView(2, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_is_new).getVisibility());
        row.performClick();
        Intent book = started(shows);
        assertEquals(ActBookDetail.class.getName(), book.getComponent().getClassName());
        assertEquals("10", book.getStringExtra(Constant.TAG));
        assertEquals(View.GONE, row.findViewById(R.id.iv_is_new).getVisibility());
        assertEquals(1, DbHelper.getInstance(shows).getUpdateRecordDao().queryForEq("key", "show_10").size());

        // The grid's only entry opens book 9.
        adapter(shows, R.id.mgv_recommand_show).getView(0, null, null).performClick();
        assertEquals("9", started(shows).getStringExtra(Constant.TAG));
    }

    // ---- anchors

    @Test
    public void anchorFollowShowsAndComments() throws Exception {
        // A comment by user 2 on anchor 1 is added on the server before any page opens, so the
        // comments page must list it.
        call("AddComment", "userid", "2", "type", "anchor", "modelid", "1", "content", "声音真好听");
        signIn("tingyou", "secret1");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        discoverTab(main).findViewById(R.id.ll_anchor).performClick();
        ActAnchor anchors = next(main, ActAnchor.class);
        // The wait covers both the 2 grid entries and the text of the other anchor section.
        waitFor("the anchors", () -> adapter(anchors, R.id.mgv_recommand_anchor).getCount() == 2
                && texts(anchors).contains("老周"));
        adapter(anchors, R.id.mgv_recommand_anchor).getView(0, null, null).performClick();
        ActAnchorDetail detail = next(anchors, ActAnchorDetail.class);
        TextView follow = detail.findViewById(R.id.tv_follow);
        TextView fans = detail.findViewById(R.id.tv_fans_num);
        TextView name = detail.findViewById(R.id.tv_anchor_name);
        // The name field fills last, so waiting on it makes the follow label and counts safe to
        // read.
        waitFor("the anchor", () -> "林声".equals(name.getText().toString()));
        assertEquals("+ 关注Ta", follow.getText().toString());
        assertEquals("120", fans.getText().toString());
        assertEquals("15", ((TextView) detail.findViewById(R.id.tv_follow_num)).getText().toString());

        // Following raises fans from 120 to 121 and flips the label. A fresh page for anchor 1
        // must show both from the server.
        detail.findViewById(R.id.ll_follow).performClick();
        waitFor("followed", () -> "已关注".equals(follow.getText().toString()));
        assertEquals("121", fans.getText().toString());
        ActAnchorDetail again = open(ActAnchorDetail.class, Constant.TAG, "1");
        waitFor("kept", () -> "已关注".equals(((TextView) again.findViewById(R.id.tv_follow)).getText().toString()));
        assertEquals("121", ((TextView) again.findViewById(R.id.tv_fans_num)).getText().toString());
        // The second page unfollows, so on the server the user no longer follows anchor 1.
        again.findViewById(R.id.ll_follow).performClick();
        waitFor("unfollowed", () -> "+ 关注Ta".equals(((TextView) again.findViewById(R.id.tv_follow)).getText().toString()));
        // The first page still thinks it follows: the stand-in refuses a second unfollow.
        detail.findViewById(R.id.ll_follow).performClick();
        waitFor("refusal", () -> "您还没有关注该主播".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关注", follow.getText().toString());

        // Its shows and its comments.
        List<View> pages = new ArrayList<View>();
        // The detail hosts two fragments, the anchor's shows and then its comments. The list's
        // order is taken as that order.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            pages.add(f.getView());
        }
        waitFor("pages", () -> pages.size() == 2 && texts(pages.get(0)).contains("夜读时光")
                && texts(pages.get(1)).contains("声音真好听"));
        ((ViewGroup) pages.get(0).findViewById(R.id.pull_list)).getChildAt(1).performClick();
        assertEquals("9", started(detail).getStringExtra(Constant.TAG));
        // The comment button on the comments page starts ActComment with type "anchor" and modelid
        // "1", so the comment is filed under this anchor.
        pages.get(1).findViewById(R.id.bt_sub_comment).performClick();
        Intent comment = started(detail);
        assertEquals(ActComment.class.getName(), comment.getComponent().getClassName());
        assertEquals("anchor", comment.getStringExtra("type"));
        assertEquals("1", comment.getStringExtra("modelid"));
    }

    // ---- a failed load-more

    @Test
    public void aFailedLoadMoreLoadsItsPageNext() throws Exception {
        // Each list gets 15 copies of one item so that the first page fills up and a second page
        // can be asked for.
        addCopies("news", "1", 15); // matches 听书 too
        addCopies("books", "9", 15); // a show
        // Each screen is built directly with open, then handed to the shared helper with its list
        // view and request name.
        ActNews news = open(ActNews.class);
        loadMoreAfterAFailure(news.findViewById(R.id.pull_list_news), "GetNews", 15, 18);
        ActShow shows = open(ActShow.class);
        loadMoreAfterAFailure(shows.findViewById(R.id.list_recommand_show), "getShows", 15, 17);
        ActDiscoverSearchList found = open(ActDiscoverSearchList.class, "type", "information", "content", "听书");
        loadMoreAfterAFailure(found.findViewById(R.id.discover_search_list), "DiscoverSearch", 15, 17);
    }

    /** Adds copies of an item of one of the stand-in's lists, each with an ID of its own. */
    @SuppressWarnings("unchecked")
    private void addCopies(String list, String id, int n) throws Exception {
        // store() returns the server's data object. Its lists are private fields, so they are
        // reached by reflection and changed in place.
        Object store = store();
        Field field = store.getClass().getDeclaredField(list);
        field.setAccessible(true);
        // The cast assumes the field holds the list of JSON items the server serves from.
        List<JSONObject> items = (List<JSONObject>) field.get(store);
        // get() throws NoSuchElementException if no item has this ID, which fails the test at
        // once.
        JSONObject item = items.stream().filter(o -> id.equals(o.getString("ID"))).findFirst().get();
        for (int i = 1; i <= n; i++) {
            JSONObject copy = (JSONObject) item.clone();
            // IDs are the source ID, then "0", then the copy number. For ID "1" this gives "101"
            // through "1015".
            copy.put("ID", id + "0" + i);
            items.add(copy);
        }
    }

    /**
     * The comments page of an anchor refreshes on a pull and then lists a comment added on the
     * server after the page first loaded.
     */
    @Test
    public void anchorCommentsPulledDownShowANewComment() throws Exception {
        call("AddComment", "userid", "2", "type", "anchor", "modelid", "1", "content", "声音真好听");
        ActAnchorDetail detail = open(ActAnchorDetail.class, Constant.TAG, "1");
        View page = null;
        // The loop keeps the view of the last FmComment found. If there is none, page stays null
        // and the wait below fails.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            page = f instanceof FmComment ? f.getView() : page;
        }
        // Copied into a final local so the lambdas below can capture it.
        View comments = page;
        waitFor("the comments", () -> texts(comments).contains("声音真好听"));
        call("AddComment", "userid", "2", "type", "anchor", "modelid", "1", "content", "又听了一遍");
        ((PullListView) comments.findViewById(R.id.pull_list)).startOnRefresh();
        waitFor("the new comment", () -> texts(comments).contains("又听了一遍"));
    }

    /**
     * After a load-more fails, the fragment's next request must ask for page 2 again rather than
     * skip ahead.
     */
    @Test
    public void aFailedNextPageOfNewsIsAskedForAgain() throws Exception {
        // The news fragment is hosted on its own, and its list view is taken from the fragment's
        // view.
        ListView list = host(new FmInfomation()).findViewById(R.id.id_pull_listview);
        waitFor("the news", () -> texts(list).contains("听书客户端下载"));
        String next = askAfterAFailedLoadMore(list, "GetNews");
        // The request text is also the assertion message, so a failure shows what was actually
        // asked for.
        assertTrue(next, next.contains("PageIndex=2"));
    }

    // ---- rules

    @Test
    public void praiseFollowAndCommentNeedLogin() throws Exception {
        // No sign-in happens here, so praise, comment and follow must each start ActLogin instead
        // of calling the server.
        ActNewsDetail news = open(ActNewsDetail.class, Constant.TAG, "1");
        waitFor("the news", () -> "3".equals(((TextView) news.findViewById(R.id.tv_praise_num)).getText().toString()));
        news.findViewById(R.id.ib_praise).performClick();
        assertEquals(ActLogin.class.getName(), started(news).getComponent().getClassName());
        news.findViewById(R.id.bt_sub_comment).performClick();
        assertEquals(ActLogin.class.getName(), started(news).getComponent().getClassName());

        ActActivityDetail activity = open(ActActivityDetail.class, Constant.TAG, "2");
        waitFor("the activity", () -> "2".equals(((TextView) activity.findViewById(R.id.tv_praise_num)).getText().toString()));
        activity.findViewById(R.id.ib_praise).performClick();
        assertEquals(ActLogin.class.getName(), started(activity).getComponent().getClassName());

        ActAnchorDetail anchor = open(ActAnchorDetail.class, Constant.TAG, "2");
        waitFor("the anchor", () -> "98".equals(((TextView) anchor.findViewById(R.id.tv_fans_num)).getText().toString()));
        anchor.findViewById(R.id.ll_follow).performClick();
        assertEquals(ActLogin.class.getName(), started(anchor).getComponent().getClassName());
        // The server's anchor list still reports 98 fans for its second entry, so the follow click
        // never reached the server.
        assertEquals("98", call("getAnchors", "search", "all").getJSONArray("Data").getJSONObject(1).getString("fansNum"));
    }

    @Test
    public void detailPagesWithoutAnIdClose() {
        // Toasts are reset so that each check reads a toast raised in this test.
        ShadowToast.reset();
        // The activity page is built with no TAG extra. It shows a toast and finishes during
        // setup, so isFinishing is already true.
        assertTrue(open(ActActivityDetail.class).isFinishing());
        assertEquals("活动结束了", ShadowToast.getTextOfLatestToast());
        assertTrue(open(ActAnchorDetail.class).isFinishing());
        assertEquals("主播下线了", ShadowToast.getTextOfLatestToast());
        // News 99 does not exist, so the refusal comes from the server reply, and waitFor is
        // needed.
        open(ActNewsDetail.class, Constant.TAG, "99");
        waitFor("refusal", () -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    private static <T extends Activity> T open(Class<T> cls, String... extras) {
        // Extras are read as key/value pairs at k and k + 1, so the count of extras must be even.
        Intent i = new Intent(SCSDBaseApplication.getAppContext(), cls);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        // setup() runs the whole start-up sequence, so the returned activity has already begun its
        // loads.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Starts the activity the given one started, which must be of that class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // The assertions stop the test with a clear message when nothing was started or a
        // different class was started.
        Intent i = started(from);
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Reusing the started intent keeps its extras, such as the TAG ID, for the new activity.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Checks the discover tab of ActMain and answers its fragment's view. */
    private static View discoverTab(ActMain main) {
        // Clicking the radio button switches ActMain to the discover fragment, which is then found
        // by type.
        main.findViewById(R.id.rb_info).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FmDiscover) {
                return f.getView();
            }
        }
        // Reached only when no FmDiscover is attached after the click.
        throw new AssertionError("no discover tab");
    }

    private static Adapter adapter(Activity a, int id) {
        // The view behind the ID must be an AdapterView, or the cast fails.
        return ((AdapterView<?>) a.findViewById(id)).getAdapter();
    }

    private static String title(Adapter a, int position) {
        // A row view is built with no recycled view and no parent, only to read its text.
        return ((TextView) a.getView(position, null, null).findViewById(R.id.tv_circle_name)).getText().toString();
    }

    /** A finger pulls the view down from its top and lets go. */
    private static void pull(View v) {
        // Every event shares the down time t and carries a rising event time.
        long t = SystemClock.uptimeMillis();
        float x = 20;
        // The finger lands at y = 10 near the top. The moves then go from 30 to 600 in steps of
        // 30, which makes 20 move events.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at the last position, 100 ms after the last move, which ends the
        // gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
    }

    /**
     * Two news rows share recycled views. The first has a cover and the second has an empty one,
     * so reusing the first's view for the second must not keep the old picture.
     */
    @Test
    public void aRecycledNewsRowWithoutCoverDropsTheOldCover() {
        // The adapter is tested on its own with the application context, without any activity.
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication());
        NewsEntity entity = new NewsEntity();
        List<NewsEntity.NewsBean> news = new ArrayList<>();
        for (String cover : new String[] {"http://127.0.0.1/cover1.png", ""}) {
            // NewsBean is an inner class, so each bean needs the enclosing NewsEntity instance.
            NewsEntity.NewsBean bean = entity.new NewsBean();
            bean.setTitle("新闻");
            bean.setContent("内容");
            bean.setCoverImg(cover);
            news.add(bean);
        }
        // The two beans, one with a cover address and one with an empty string, are handed to the
        // adapter before the shared check runs on the iv_image view.
        adapter.putData(news);
        assertRecycledRowDropsPicture(adapter, R.id.iv_image);
    }
}
