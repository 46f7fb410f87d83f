/*
 * Drives the browse and search screens in Robolectric, following each tap by building the activity
 * it started from the captured intent, so a whole path from the home grid down to a book page runs
 * in one test. Lists are read through their adapters rather than their drawn children: rowsOf
 * unwraps any header wrapper so counts and positions cover data rows only, and row inflates a
 * fresh view for a position. tap searches the shown view tree depth-first for exact text and
 * clicks the nearest clickable ancestor. Search tests call later between steps so the search
 * page's history list is checked after a pause and resume.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActBookList;
import com.android.jacoustic.act.ActCategoryGrid;
import com.android.jacoustic.act.ActCategoryRoot;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.act.ActRecommendList;
import com.android.jacoustic.act.ActSearch;
import com.android.jacoustic.act.ActSearchList;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.act.ActSpecialList;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.SearchKeyBean;
import com.android.jacoustic.fragment.FmListenRank;
import com.android.jacoustic.fragment.FmRank;
import com.android.jacoustic.fragment.FmRankBook;
import com.android.jacoustic.view.PullListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Browse and search: categories, specials, recommend lists, the rank tab, search and its history. */
public class BrowseTest extends ServerCase {

    @Test
    public void categoryOpensItsBooksPageByPageAndABookOpensItsPage() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        View grid = main.findViewById(R.id.gv_categorys);
        // The category grid fills asynchronously, so the test polls for a known name before
        // tapping another one.
        waitFor("categories", () -> texts(grid).contains("少儿"));
        tap(grid, "文学");
        Activity sub = open(main, ActCategoryGrid.class);
        waitFor("sub-categories", () -> texts(sub).contains("评书"));
        // texts joins the page's strings with newlines, so this one contains call also checks that
        // the three sub-categories appear together in this order.
        assertTrue(texts(sub).contains("古典小说\n古文\n评书"));

        tap(sub, "评书");
        ActBookList list = (ActBookList) open(sub, ActBookList.class);
        ListView lv = list.findViewById(R.id.id_pull_listview);
        // A page holds 15 rows; after loadMore the count becomes 16, so this category has 16 books
        // and page two adds just one.
        waitFor("first page", () -> rows(lv) == 15);
        assertEquals("杨家将", name(lv, 0));
        loadMore(lv);
        waitFor("second page", () -> rows(lv) == 16);
        assertEquals("彭公案", name(lv, 15));
        ((PullListView) lv).startOnRefresh();
        waitFor("refreshed", () -> rows(lv) == 15);

        // Clicking row 1 starts the detail page, and the book id travels in the Constant.TAG
        // extra.
        row(lv, 1).performClick();
        Intent detail = started(list);
        assertEquals(ActBookDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("22", detail.getStringExtra(Constant.TAG));
    }

    @Test
    public void allCategoriesPageOpensAGridForAParentAndBooksForALeaf() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        View cells = main.findViewById(R.id.gv_categorys);
        waitFor("categories", () -> texts(cells).contains("更多"));
        // The home grid shows seven categories and then a "more" cell; each cell's text ends with
        // its own newline.
        assertEquals("文学\n历史\n少儿\n科幻\n悬疑\n军事\n财经\n更多\n", texts(cells));
        tap(cells, "更多");
        Activity root = open(main, ActCategoryRoot.class);
        waitFor("categories", () -> texts(root).contains("外语"));
        // The all-categories page lists all nine top-level categories and has no "more" cell.
        assertEquals("文学\n历史\n少儿\n科幻\n悬疑\n军事\n财经\n相声\n外语\n", texts(root.findViewById(R.id.gv_content)));
        // A parent category opens a sub-category grid, while a leaf such as the one tapped next
        // opens its book list directly.
        tap(root, "历史");
        Activity grid = open(root, ActCategoryGrid.class);
        waitFor("sub-categories", () -> texts(grid).contains("史书"));
        tap(grid, "史书");
        Activity books = open(grid, ActBookList.class);
        ListView lv = books.findViewById(R.id.id_pull_listview);
        waitFor("books", () -> rows(lv) == 2);
        assertEquals("史记选读", name(lv, 0));
        assertEquals("资治通鉴故事", name(lv, 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fewCategoriesAllShowInOneRow() throws Exception {
        // Reaches the store's private categories list by reflection and removes every top-level
        // entry (ParentID "0") whose ID is above 3, so only three top-level categories are left.
        Object store = store();
        Field categories = store.getClass().getDeclaredField("categories");
        categories.setAccessible(true);
        ((List<JSONObject>) categories.get(store)).removeIf(c -> "0".equals(c.getString("ParentID")) && c.getIntValue("ID") > 3);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        GridView grid = main.findViewById(R.id.gv_categorys);
        waitFor("categories", () -> texts(grid).contains("少儿"));
        // Idles the main looper for 50 ms so a layout pass runs before the cells' bounds are read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Three children means no extra "more" cell is added when the categories are few.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // A right edge within the grid's width shows that every one of the three cells fits on
            // a single row.
            assertTrue("cell " + i + " inside the grid", grid.getChildAt(i).getRight() <= grid.getWidth());
        }
    }

    @Test
    public void specialOpensItsBooksPageByPage() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // Lets the home page's loads finish before the specials link is clicked.
        settle();
        main.findViewById(R.id.tv_recommendSpecial).performClick();
        Activity specials = open(main, ActSpecialList.class);
        ListView lv = specials.findViewById(R.id.id_pull_listview);
        waitFor("specials", () -> rows(lv) == 4);
        // Opening the fourth special (position 3) starts its book list, with the title in the
        // "_title" extra.
        row(lv, 3).performClick();
        Intent in = started(specials);
        assertEquals("评书大全", in.getStringExtra("_title"));
        ActSpecialBookList books = Robolectric.buildActivity(ActSpecialBookList.class, in).setup().get();
        ListView blv = books.findViewById(R.id.id_pull_listview);
        waitFor("first page", () -> rows(blv) == 15);
        loadMore(blv);
        waitFor("second page", () -> rows(blv) == 16);
        // The special's title, taken from that extra, shows on the book list page.
        assertTrue(texts(books).contains("评书大全"));

        row(blv, 15).performClick();
        // Row 15 is the single row added by page two, and it opens book 36.
        assertEquals("36", started(books).getStringExtra(Constant.TAG));
    }

    @Test
    public void aFailedLoadMoreOfACategoryIsAskedForAgain() throws Exception {
        // Finds the sub-category named 评书 under parent 1 by asking GetCategory directly and
        // parsing the answer into CategoryEntity; the loop keeps the last match and leaves null if
        // there is none.
        CategoryEntity.CategotyBean storytelling = null;
        for (CategoryEntity.CategotyBean c : JSON.parseObject(call("GetCategory", "ParentID", "1").toJSONString(),
                CategoryEntity.class).getData()) {
            storytelling = "评书".equals(c.getClassName()) ? c : storytelling;
        }
        // The bean goes in through Constant.OBJECT, the same extra the category grid passes when
        // it opens a book list.
        ActBookList list = Robolectric.buildActivity(ActBookList.class,
                new Intent().putExtra(Constant.OBJECT, storytelling)).setup().get();
        ListView lv = list.findViewById(R.id.id_pull_listview);
        // The expected counts, 15 before the extra page and 16 after it, are the same as in the
        // normal paging test above.
        loadMoreAfterAFailure(lv, "GetBooksByCategory", 15, 16);
        assertEquals("彭公案", name(lv, 15));
    }

    @Test
    public void aFailedLoadMoreOfASpecialIsAskedForAgain() throws Exception {
        // A special's book list needs only its id in Constant.ID.
        ActSpecialBookList books = Robolectric.buildActivity(ActSpecialBookList.class,
                new Intent().putExtra(Constant.ID, "4")).setup().get();
        ListView lv = books.findViewById(R.id.id_pull_listview);
        loadMoreAfterAFailure(lv, "GetBooksBySpecial", 15, 16);
    }

    @Test
    public void specialPagesLetThePlayerServiceGo() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ActSpecialList> specials = Robolectric.buildActivity(ActSpecialList.class).setup();
        ActivityController<ActSpecialBookList> books = Robolectric.buildActivity(ActSpecialBookList.class,
                new Intent().putExtra(Constant.ID, "4")).setup();
        settle();
        // The count is taken with both pages set up; each destroy must lower it by exactly one, so
        // each page unbinds only its own connection.
        int bound = app.getBoundServiceConnections().size();
        books.pause().stop().destroy();
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
        specials.pause().stop().destroy();
        assertEquals(bound - 2, app.getBoundServiceConnections().size());
    }

    @Test
    public void recommendListOpensTheBooksOfAGroup() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        settle();
        main.findViewById(R.id.ll_moreRecommend).performClick();
        Activity groups = open(main, ActRecommendList.class);
        ListView glv = groups.findViewById(R.id.id_pull_listview);
        waitFor("groups", () -> rows(glv) == 3);
        // The group's name is a TextView inside row 1, and the click goes to that text view rather
        // than to the row.
        TextView group = row(glv, 1).findViewById(R.id.tv_recommendName);
        assertEquals("新书上架", group.getText().toString());
        group.performClick();
        Activity books = open(groups, ActRecommendBookList.class);
        ListView lv = books.findViewById(R.id.id_pull_listview);
        waitFor("books", () -> rows(lv) == 3);
        assertEquals("资治通鉴故事", name(lv, 0));
        assertEquals("古文观止选", name(lv, 1));
        assertEquals("红楼梦", name(lv, 2));
        row(lv, 2).performClick();
        // The third book of the group opens book 4.
        assertEquals("4", started(books).getStringExtra(Constant.TAG));
    }

    @Test
    public void rankTabShowsBookRanksByKindAndListenRankWithMyPlace() throws Exception {
        UserEntity.UserBean me = signIn("tingke", "123456");
        // Records a thirty-minute listening session of book 1 for the signed-in user, which puts
        // that user on the listen rank with one play.
        call("SaveListenBookTime", "userid", me.getID(), "bookid", "1", "sdt", "2016-05-01 20:00:00",
                "edt", "2016-05-01 20:30:00");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_rank).performClick();
        // The rank tab's fragment holds its pages in its child fragment manager: one FmRankBook
        // per kind plus an FmListenRank.
        FmRank rank = fragment(main.getSupportFragmentManager().getFragments(), FmRank.class);
        List<Fragment> pages = rank.getChildFragmentManager().getFragments();
        // Type "0" is the hot rank; its second page adds nine rows, for 24 in all.
        ListView hot = rankList(pages, "0");
        waitFor("hot rank", () -> rows(hot) == 15);
        assertEquals("西游记", name(hot, 0));
        assertEquals("三国演义", name(hot, 1));
        loadMore(hot);
        waitFor("hot rank page 2", () -> rows(hot) == 24);
        ListView sellWell = rankList(pages, "1");
        ListView fresh = rankList(pages, "2");
        ListView sale = rankList(pages, "3");
        // The other three lists load independently, so one condition waits for all of them; the
        // sale rank has only two rows.
        waitFor("other ranks", () -> rows(sale) == 2 && rows(fresh) == 15 && rows(sellWell) == 15);
        assertEquals("三国演义", name(sellWell, 0));
        assertEquals("水浒传", name(sellWell, 1));
        assertEquals("古文观止选", name(fresh, 0));
        assertEquals("水浒传", name(sale, 0));
        assertEquals("红楼梦", name(sale, 1));
        ViewPager pager = rank.getView().findViewById(R.id.vp_content);
        // The radio buttons select pager pages: sale is index 3 and listen is index 4.
        main.findViewById(R.id.rb_sale).performClick();
        assertEquals(3, pager.getCurrentItem());
        row(sale, 1).performClick();
        assertEquals("4", started(main).getStringExtra(Constant.TAG));

        main.findViewById(R.id.rb_listen).performClick();
        assertEquals(4, pager.getCurrentItem());
        View listen = fragment(pages, FmListenRank.class).getView();
        ListView people = listen.findViewById(R.id.lv_pull);
        waitFor("listen rank", () -> rows(people) == 4);
        int[] cells = {R.id.tv_rank, R.id.tv_username, R.id.tv_listen_num};
        // fields joins the rank, the user name and the play count with single spaces.
        assertEquals("1 书虫小林 收听120次", fields(row(people, 0), cells));
        // The signed-in user is fourth with one play, which comes from the session recorded at the
        // start.
        assertEquals("4 tingke 收听1次", fields(row(people, 3), cells));
        TextView mine = listen.findViewById(R.id.tv_rank);
        // The user's own place is shown in a separate label once the rank has loaded.
        waitFor("my place", () -> mine.getText().toString().equals("我的排名：  4"));
    }

    @Test
    public void listenRankHidesMyPlaceWhenSignedOut() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_rank).performClick();
        FmRank rank = fragment(main.getSupportFragmentManager().getFragments(), FmRank.class);
        View listen = fragment(rank.getChildFragmentManager().getFragments(), FmListenRank.class).getView();
        // While signed out, the list has three listeners and the bar with the user's own rank is
        // hidden.
        waitFor("listen rank", () -> rows(listen.findViewById(R.id.lv_pull)) == 3);
        assertEquals(View.GONE, listen.findViewById(R.id.ll_my_rank).getVisibility());
    }

    @Test
    public void aFailedNextPageOfListenersIsAskedForAgain() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_rank).performClick();
        FmRank rank = fragment(main.getSupportFragmentManager().getFragments(), FmRank.class);
        View listen = fragment(rank.getChildFragmentManager().getFragments(), FmListenRank.class).getView();
        ListView lv = listen.findViewById(R.id.lv_pull);
        waitFor("listen rank", () -> rows(lv) == 3);
        // After the failed load of page two, the next request must ask for page 2 again rather
        // than move on to page 3.
        String next = askAfterAFailedLoadMore(lv, "GetListenRank");
        assertTrue(next, next.contains("pageNum=2"));
    }

    @Test
    public void searchKeepsEachKeyOnceNewestFirstAndListsMatchingBooks() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.tv_search).performClick();
        ActivityController<ActSearch> ctl = Robolectric.buildActivity(ActSearch.class, started(main)).setup();
        ActSearch search = ctl.get();
        waitFor("hot keys", () -> texts(search).contains("诗词"));
        // The hot keys show up as cells, in this order.
        assertTrue(texts(search).contains("三国\n西游\n童话\n历史\n红楼\n名著\n诗词\n"));

        EditText key = search.findViewById(R.id.et_searchKey);
        // The surrounding spaces are dropped, because the history later holds just 评书.
        key.setText(" 评书 ");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ActSearchList result = (ActSearchList) open(search, ActSearchList.class);
        ListView lv = result.findViewById(R.id.id_pull_listview);
        waitFor("first page", () -> rows(lv) == 15);
        loadMore(lv);
        waitFor("second page", () -> rows(lv) == 16);
        assertEquals("彭公案", name(lv, 15));

        ListView history = search.findViewById(R.id.lv_searchHistory);
        // later runs before each history check so the list shows the stored keys.
        later(ctl);
        assertEquals("[评书]", keys(history));
        // Tapping a hot key starts a search for it and puts that key at the front of the history.
        tap(search, "三国");
        assertEquals("三国", started(search).getStringExtra(Constant.TAG));
        later(ctl);
        assertEquals("[三国, 评书]", keys(history));
        // Tapping a history row searches that key again and moves it to the front; the count of 2
        // shows that a repeated key is kept only once.
        row(history, 1).performClick();
        assertEquals("评书", started(search).getStringExtra(Constant.TAG));
        later(ctl);
        assertEquals("[评书, 三国]", keys(history));
        assertEquals(2, DbHelper.getInstance(search).getSearchDao().countOf());

        // Clearing empties the shown list and the stored table together.
        search.findViewById(R.id.tv_clearHistory).performClick();
        assertEquals("[]", keys(history));
        assertEquals(0, DbHelper.getInstance(search).getSearchDao().countOf());
    }

    @Test
    public void emptyKeyUnknownCategoryAndNoMatch() throws Exception {
        ActSearch search = Robolectric.buildActivity(ActSearch.class).setup().get();
        ((EditText) search.findViewById(R.id.et_searchKey)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请先输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertNull(started(search));
        assertEquals(0, DbHelper.getInstance(search).getSearchDao().countOf());

        // The toast is reset so that the null check below applies only to the search that finds
        // nothing.
        ShadowToast.reset();
        Intent in = new Intent(search, ActSearchList.class).putExtra(Constant.TAG, "没有这本书");
        ActSearchList none = Robolectric.buildActivity(ActSearchList.class, in).setup().get();
        // The answer has arrived once the list's "last updated" text shows; with no match the list
        // is empty and no toast appears.
        waitFor("answer", () -> texts(none).contains("最后更新"));
        assertEquals(0, rows(none.findViewById(R.id.id_pull_listview)));
        assertNull(ShadowToast.getTextOfLatestToast());

        // CategotyBean is an inner class, so it needs a CategoryEntity instance; no category has
        // ID 99, so the book list shows the refusal toast and stays empty.
        CategoryEntity.CategotyBean gone = new CategoryEntity().new CategotyBean();
        gone.setID("99");
        gone.setClassName("旧分类");
        in = new Intent(search, ActBookList.class).putExtra(Constant.OBJECT, gone);
        ActBookList books = Robolectric.buildActivity(ActBookList.class, in).setup().get();
        waitFor("refusal", () -> "分类不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(books.findViewById(R.id.id_pull_listview)));
    }

    // ---- helpers

    private static <T> T fragment(List<Fragment> list, Class<T> cls) {
        // Returns the first fragment of the given class and fails the test if there is none.
        for (Fragment f : list) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The list of the book rank page of this kind. */
    private static ListView rankList(List<Fragment> pages, String type) {
        for (Fragment f : pages) {
            // Rank pages are told apart by the type string of each FmRankBook; the list is the
            // lv_pull view inside that page's view.
            if (f instanceof FmRankBook && type.equals(((FmRankBook) f).getType())) {
                return f.getView().findViewById(R.id.lv_pull);
            }
        }
        throw new AssertionError("no rank " + type);
    }

    /** Builds the activity the given one started last, after checking its class. */
    private static Activity open(Activity from, Class<? extends Activity> cls) {
        // Checks the started class before building the activity, so a wrong navigation fails with
        // a clear message rather than a broken setup.
        Intent in = started(from);
        assertNotNull("nothing started", in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    private static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Clicks the shown text, or the nearest view around it that takes clicks. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        // Walks up the parents until one has a click listener, so tapping a cell's label clicks
        // the cell.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // Hidden branches are skipped, so a hidden view with the same text is never matched;
        // contentEquals needs the whole text to be equal.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListAdapter rowsOf(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // A ListView with headers or footers wraps its adapter; unwrapping makes position 0 the
        // first data row.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int rows(ListView lv) {
        return rowsOf(lv).getCount();
    }

    /** The row the list draws at this position. */
    private static View row(ListView lv, int position) {
        // Passing a null convert view makes a new row, so rows that are off screen can be read
        // too.
        return rowsOf(lv).getView(position, null, lv);
    }

    /** Lets a second pass, then comes back to the search page as from the result list. */
    private static void later(ActivityController<ActSearch> ctl) {
        // Advances the main looper by one second, then pauses and resumes the search page as
        // happens on returning to it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ctl.pause().resume();
    }

    private static String keys(ListView history) {
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < rows(history); i++) {
            // History items are SearchKeyBean objects, and the keys are listed in the adapter's
            // order, newest first.
            keys.add(((SearchKeyBean) rowsOf(history).getItem(i)).getKey());
        }
        return keys.toString();
    }

    private static String name(ListView lv, int position) {
        return fields(row(lv, position), R.id.tv_title);
    }

    private static String fields(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // A space is put only between values, never before the first one.
            out.append(out.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return out.toString();
    }
}
