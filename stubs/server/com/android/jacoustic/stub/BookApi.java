/*
 * Registers the book, shelf, search, rank, record, download, share and update actions as lambdas
 * in the action map, keyed by the name the app calls. Every handler reads or changes the one
 * shared Store: it reads the books, recommends, specials, categories and users, bumps counters on
 * book objects, and edits each user's collected, bought, hiddenBought, plays, downloads and
 * listening totals. A handler returns a plain list, a page cut by Store.page, a string or a Reply,
 * or throws Refusal with the message the app shows. Anonymous calls go through s.user(p), which
 * the handlers null-check; actions that need a signed-in user use s.me(p). The private helpers
 * have separate jobs: children finds a category's direct subcategories, listeners builds the
 * ranking shared by the two listen-rank actions, and time turns the app's start and end times into
 * milliseconds. Ranks list only entries of Type "book" and sort highest first, by SaleNum,
 * CreateDate or Popularity.
 */
package com.android.jacoustic.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.stub.StubServer.Api;
import com.android.jacoustic.stub.StubServer.Params;
import com.android.jacoustic.stub.StubServer.Refusal;
import com.android.jacoustic.stub.StubServer.Reply;
import com.android.jacoustic.stub.Store.User;

/**
 * Part of the server stand-in (not part of the app): the book city (banners, recommends, specials,
 * categories), book pages, search, ranks, the shelf (bought, collected), play records, listening
 * time, downloads, shares and the update check.
 */
final class BookApi {

    private BookApi() {
    }

    static void register(Map<String, Api> t, final Store s) {
        t.put("getbanners", p -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.banners) {
                list.add(s.copy(b));
            }
            return list;
        });

        Api recommends = p -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject r : s.recommends) {
                JSONObject o = new JSONObject(true);
                o.put("RecommendId", r.getString("RecommendId"));
                o.put("Name", r.getString("Name"));
                o.put("Type", r.getString("Type"));
                if (r.containsKey("EndDays")) {
                    long end = s.started / 1000 + r.getIntValue("EndDays") * 86400L;
                    o.put("EndTime", String.valueOf(end));
                }
                o.put("Books", s.simpleBooks(s.booksByIds(r.getJSONArray("Books").toJavaList(String.class))));
                list.add(o);
            }
            return list;
        };
        t.put("getrecommendlist", recommends);
        t.put("gethomerecommends", recommends);

        t.put("getbooksbyrecommendid", p -> {
            JSONObject r = s.need(s.recommends, "RecommendId", p.get("RecommendId"), "推荐不存在");
            return Store.page(s.simpleBooks(s.booksByIds(r.getJSONArray("Books").toJavaList(String.class))), p);
        });

        // Guess-you-like: books of the categories the user bought, collected or played, not yet theirs.
        t.put("getrecommends", p -> {
            User u = s.user(p);
            Set<String> own = new HashSet<String>(), cats = new HashSet<String>();
            if (u != null) {
                own.addAll(u.bought);
                own.addAll(u.collected);
                own.addAll(u.plays.keySet());
                for (JSONObject b : s.booksByIds(own)) {
                    cats.add(b.getString("BookType"));
                }
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.books) {
                boolean fits = cats.isEmpty() ? "1".equals(b.getString("IsRecommend")) : cats.contains(b.getString("BookType"));
                if (fits && b.getString("Type").equals("book") && !own.contains(b.getString("ID"))) {
                    list.add(b);
                }
            }
            return Store.page(s.simpleBooks(list), p);
        });

        t.put("getspecials", p -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject sp : s.specials) {
                JSONObject o = s.copy(sp);
                o.remove("Books");
                list.add(o);
            }
            return Store.page(list, p);
        });

        t.put("getbooksbyspecial", p -> {
            JSONObject sp = s.need(s.specials, "SpecialId", p.get("SpecialId"), "专题不存在");
            return Store.page(s.simpleBooks(s.booksByIds(sp.getJSONArray("Books").toJavaList(String.class))), p);
        });

        t.put("getcategory", p -> {
            String parent = p.get("ParentID") != null ? p.get("ParentID") : "0";
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : s.categories) {
                if (c.getString("ParentID").equals(parent)) {
                    JSONObject o = s.copy(c);
                    o.put("Type", "0");
                    o.put("ChildNum", children(s, c.getString("ID")).size());
                    list.add(o);
                }
            }
            return list;
        });

        t.put("getbooksbycategory", p -> {
            JSONObject c = s.need(s.categories, "ID", p.get("CategoryId"), "分类不存在");
            Set<String> ids = new HashSet<String>(children(s, c.getString("ID")));
            ids.add(c.getString("ID"));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.books) {
                if (ids.contains(b.getString("BookType"))) {
                    list.add(b);
                }
            }
            return Store.page(s.simpleBooks(list), p);
        });

        t.put("getbookdetail", p -> {
            JSONObject b = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            List<JSONObject> list = new ArrayList<JSONObject>();
            list.add(s.fullBook(b, s.user(p)));
            return list;
        });

        // Type 0: books of the same category; type 1: what the listeners of this book also played.
        t.put("getrelativebooks", p -> {
            JSONObject book = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            String id = book.getString("ID");
            List<JSONObject> list = new ArrayList<JSONObject>();
            if ("1".equals(p.get("Type"))) {
                Set<String> ids = new java.util.LinkedHashSet<String>();
                for (User u : s.users.values()) {
                    if (u.plays.containsKey(id)) {
                        ids.addAll(u.plays.keySet());
                    }
                }
                ids.remove(id);
                list = s.booksByIds(ids);
            } else {
                for (JSONObject b : s.books) {
                    if (!b.getString("ID").equals(id) && b.getString("Type").equals(book.getString("Type"))
                            && b.getString("BookType").equals(book.getString("BookType"))) {
                        list.add(b);
                    }
                }
            }
            return Store.page(s.simpleBooks(list), p);
        });

        t.put("getsearchbooks", p -> {
            String key = p.need("SearchKey", "请输入关键字");
            s.hotKeys.merge(key, 1, Integer::sum);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.books) {
                for (String k : new String[] {"BookName", "BookAuthor", "Reader", "Introduction", "Tag"}) {
                    if (b.getString(k) != null && b.getString(k).contains(key)) {
                        list.add(b);
                        break;
                    }
                }
            }
            return Store.page(s.simpleBooks(list), p);
        });

        t.put("gethotsearchkeys", p -> {
            List<String> keys = new ArrayList<String>(s.hotKeys.keySet());
            keys.sort(Comparator.comparing((String k) -> s.hotKeys.get(k)).reversed());
            return keys.subList(0, Math.min(7, keys.size()));
        });

        // Type 0 hot, 1 selling well, 2 new, 3 on sale.
        t.put("getranks", p -> {
            String type = p.get("Type") != null ? p.get("Type") : "0";
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.books) {
                boolean sale = Double.parseDouble(b.getString("Price")) < Double.parseDouble(b.getString("OriginalPrice"));
                if (b.getString("Type").equals("book") && (!type.equals("3") || sale)) {
                    list.add(b);
                }
            }
            Comparator<JSONObject> order = type.equals("1") ? Comparator.comparingInt(b -> b.getIntValue("SaleNum"))
                    : type.equals("2") ? Comparator.comparing(b -> b.getString("CreateDate"))
                    : Comparator.comparingInt(b -> b.getIntValue("Popularity"));
            list.sort(order.reversed());
            return Store.page(s.simpleBooks(list), p);
        });

        t.put("getlistenrank", p -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (User u : listeners(s)) {
                JSONObject o = new JSONObject(true);
                o.put("UserId", u.id);
                o.put("NickName", u.nick);
                o.put("HeadImg", u.head);
                o.put("ListenNum", String.valueOf(u.listens));
                o.put("ListenTime", String.valueOf(u.listenSeconds / 60));
                list.add(o);
            }
            return Store.page(list, p);
        });

        t.put("getmylistenrank", p -> {
            User u = s.me(p);
            int rank = listeners(s).indexOf(u);
            return rank < 0 ? "暂未上榜" : String.valueOf(rank + 1);
        });

        t.put("getchangareabook", p ->
                Store.page(s.simpleBooks(s.booksByIds(s.cat.getJSONArray("exchangeBooks").toJavaList(String.class))), p));

        t.put("collectbook", p -> {
            User u = s.me(p);
            JSONObject b = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            if (!u.collected.add(b.getString("ID"))) {
                throw new Refusal("您已经收藏过该书");
            }
            Store.count(b, "CollectNum", 1);
            return new Reply("收藏成功", null);
        });

        t.put("deletecollection", p -> {
            User u = s.me(p);
            int n = 0;
            for (String id : Store.ids(p.get("BookIds") != null ? p.get("BookIds") : p.get("BookId"))) {
                if (u.collected.remove(id)) {
                    Store.count(s.book(id), "CollectNum", -1);
                    n++;
                }
            }
            if (n == 0) {
                throw new Refusal("没有收藏该书");
            }
            return new Reply("已取消收藏", null);
        });

        t.put("getmycollections", p -> {
            List<String> ids = new ArrayList<String>(s.me(p).collected);
            Collections.reverse(ids);
            return Store.page(s.simpleBooks(s.booksByIds(ids)), p);
        });

        t.put("getshelfmybuyeds", p -> {
            User u = s.me(p);
            List<String> ids = new ArrayList<String>(u.bought);
            ids.removeAll(u.hiddenBought);
            Collections.reverse(ids);
            return Store.page(s.simpleBooks(s.booksByIds(ids)), p);
        });

        // Takes bought books off the shelf; they stay bought.
        t.put("deletebuyed", p -> {
            User u = s.me(p);
            int n = 0;
            for (String id : Store.ids(p.get("BookIds") != null ? p.get("BookIds") : p.get("BookId"))) {
                if (u.bought.contains(id) && u.hiddenBought.add(id)) {
                    n++;
                }
            }
            if (n == 0) {
                throw new Refusal("没有购买该书");
            }
            return new Reply("删除成功", null);
        });

        t.put("modifyplayrecord", p -> {
            User u = s.me(p);
            JSONObject b = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            String chapterId = p.need("ChapterId", "章节不存在");
            if (Store.find(Store.chapters(b), "ID", chapterId) == null) {
                throw new Refusal("章节不存在");
            }
            u.plays.remove(b.getString("ID"));
            u.plays.put(b.getString("ID"), new String[] {chapterId, Store.now("yyyy-MM-dd HH:mm:ss")});
            return new Reply("播放记录已保存", null);
        });

        t.put("getplayrecords", p -> {
            User u = s.me(p);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Map.Entry<String, String[]> e : u.plays.entrySet()) {
                JSONObject b = s.book(e.getKey());
                JSONObject o = s.simpleBook(b);
                o.put("ChapterID", e.getValue()[0]);
                o.put("ChapterName", Store.find(Store.chapters(b), "ID", e.getValue()[0]).getString("ChapterName"));
                o.put("LastPlayTime", e.getValue()[1]);
                list.add(0, o);
            }
            return Store.page(list, p);
        });

        t.put("deleteplayrecord", p -> {
            User u = s.me(p);
            int n = 0;
            for (String id : Store.ids(p.get("BookId"))) {
                n += u.plays.remove(id) != null ? 1 : 0;
            }
            if (n == 0) {
                throw new Refusal("没有该播放记录");
            }
            return new Reply("删除成功", null);
        });

        t.put("savelistenbooktime", p -> {
            User u = s.me(p);
            JSONObject b = s.need(s.books, "ID", p.get("bookid"), "书籍不存在");
            long seconds = (time(p.need("edt", "时间有误")) - time(p.need("sdt", "时间有误"))) / 1000;
            if (seconds < 0 || seconds > 86400) {
                throw new Refusal("时间有误");
            }
            u.listenSeconds += seconds;
            u.listens++;
            Store.count(b, "Popularity", (int) (seconds / 60));
            return new Reply("已保存", null);
        });

        t.put("addbookdownload", p -> {
            JSONObject b = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            Store.count(b, "DownLoadNum", 1);
            User u = s.user(p);
            if (u != null) {
                u.downloads.add(b.getString("ID"));
            }
            return new Reply("已记录", null);
        });

        t.put("share", p -> {
            String type = p.need("type", "分享类型有误");
            List<JSONObject> list = type.equals("book") || type.equals("show") ? s.books
                    : type.equals("information") ? s.news : type.equals("activity") ? s.activities : null;
            if (list == null) {
                throw new Refusal("分享类型有误");
            }
            Store.count(s.need(list, "ID", p.get("modelid"), "分享的内容不存在"), "ShareNum", 1);
            return new Reply("分享成功", null);
        });

        t.put("checkupdate", p -> {
            int newest = s.version.getIntValue("VersionCode");
            if (newest <= p.num("VersionCode", 0)) {
                return new Reply("已是最新版本", null);
            }
            JSONObject o = new JSONObject(true);
            o.put("VersionCode", String.valueOf(newest));
            o.put("VersionDESC", s.version.getString("VersionDESC"));
            return new Reply("有新版本", o);
        });
    }

    private static List<String> children(Store s, String id) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject c : s.categories) {
            if (c.getString("ParentID").equals(id)) {
                ids.add(c.getString("ID"));
            }
        }
        return ids;
    }

    /** Users who listened, most often first, then longest. */
    private static List<User> listeners(Store s) {
        List<User> list = new ArrayList<User>();
        for (User u : s.users.values()) {
            if (u.listens > 0) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingInt((User u) -> u.listens).thenComparingLong(u -> u.listenSeconds).reversed());
        return list;
    }

    /** A time the app sends: milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy/MM/dd HH:mm:ss". */
    private static long time(String s) {
        if (s.matches("\\d+")) {
            return Long.parseLong(s);
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(f).parse(s).getTime();
            } catch (ParseException e) {
                // the next form
            }
        }
        throw new Refusal("时间有误");
    }
}
