/*
 * Loads catalogue.json once in field order, fills each book from bookDefaults, then seeds users
 * (ids numbered from 1 in file order), circle members and comments; every later call reads or
 * changes these in-memory collections. Callers find the requesting user through user or me from
 * the request Params, change counts and sets in place, and build response objects with simpleBook,
 * fullBook, show, circle, anchor, copy or discoverItem, which turn paths starting with '/' into
 * addresses under base. Comments, records and uploads take their ids from one counter that starts
 * at 1001, and any missing or refused item ends the call with a Refusal.
 */
package com.android.jacoustic.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.android.jacoustic.stub.StubServer.Params;
import com.android.jacoustic.stub.StubServer.Refusal;

/**
 * Part of the server stand-in (not part of the app): the catalogue read from catalogue.json and the
 * state users change, held in memory; lookups, paging and the beans the app parses. Catalogue items
 * are JSON objects whose keys are those of the app's beans; counts in them change as users act.
 */
final class Store {

    /** A registered user and what belongs to them. */
    static final class User {
        String id, name, pwd, nick, sex = "1", phone = "", email = "", head = "", openKey, created;
        int balance, giftsTaken, listens;
        long listenSeconds;
        final Set<String> gifts = new HashSet<String>(), signDays = new HashSet<String>();
        final Set<String> bought = new LinkedHashSet<String>(), collected = new LinkedHashSet<String>();
        final Set<String> hiddenBought = new HashSet<String>(), downloads = new LinkedHashSet<String>();
        final Set<String> anchors = new LinkedHashSet<String>();
        /** Book id to {chapter id, time}, latest last. */
        final LinkedHashMap<String, String[]> plays = new LinkedHashMap<String, String[]>();
        final List<JSONObject> charges = new ArrayList<JSONObject>(), consumes = new ArrayList<JSONObject>();
    }

    static final String TIME = "yyyy/MM/dd HH:mm:ss";

    final String base;
    final long started = System.currentTimeMillis();
    final JSONObject cat, version;
    final List<JSONObject> categories, books, specials, recommends, banners, anchors, circles, news, activities, notices;
    final List<JSONObject> comments = new ArrayList<JSONObject>();
    final Map<String, JSONObject> codes = new LinkedHashMap<String, JSONObject>();
    final Map<String, Integer> hotKeys = new LinkedHashMap<String, Integer>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Set<String>> members = new HashMap<String, Set<String>>();
    final Set<String> praised = new HashSet<String>();
    final Map<String, Long> updated = new HashMap<String, Long>();
    final Map<String, String> phoneCodes = new HashMap<String, String>(), lastCodes = new HashMap<String, String>();
    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> suggestions = new ArrayList<JSONObject>();
    /** Uploaded pictures and voices by path. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int mSeq = 1000;

    Store(String base) throws IOException {
        this.base = base;
        try (InputStream in = Store.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IOException("catalogue.json is not on the class path");
            }
            cat = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        version = cat.getJSONObject("version");
        categories = list("categories");
        books = list("books");
        // Short entries take the fields they leave out from bookDefaults.
        for (JSONObject b : books) {
            for (Map.Entry<String, Object> e : cat.getJSONObject("bookDefaults").entrySet()) {
                b.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        specials = list("specials");
        recommends = list("recommends");
        banners = list("banners");
        anchors = list("anchors");
        circles = list("circles");
        news = list("news");
        activities = list("activities");
        notices = list("notices");
        for (Object o : cat.getJSONArray("codes")) {
            codes.put(((JSONObject) o).getString("Code"), (JSONObject) o);
        }
        for (Map.Entry<String, Object> e : cat.getJSONObject("hotKeys").entrySet()) {
            hotKeys.put(e.getKey(), (Integer) e.getValue());
        }
        for (JSONObject u : list("users")) {
            User user = newUser(u.getString("UserName"), null);
            user.nick = u.getString("NickName");
            user.sex = u.getString("Sex");
            user.listenSeconds = u.getLongValue("ListenSeconds");
            user.listens = u.getIntValue("ListenNum");
        }
        for (JSONObject c : circles) {
            members.put(c.getString("ID"), new LinkedHashSet<String>(c.getJSONArray("Members").toJavaList(String.class)));
        }
        for (JSONObject c : list("comments")) {
            addComment(users.get(c.getString("UserID")), c.getString("Type"), c.getString("ModelID"), null,
                    c.getString("Content"), "word", "0");
        }
    }

    private List<JSONObject> list(String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Object o : cat.getJSONArray(key)) {
            list.add((JSONObject) o);
        }
        return list;
    }

    String nextId() {
        return String.valueOf(++mSeq);
    }

    static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /** Paths the stand-in serves become full addresses. */
    String abs(String s) {
        return s != null && s.startsWith("/") ? base + s : s;
    }

    // ---- lookups

    static JSONObject find(List<JSONObject> list, String key, String id) {
        if (id != null) {
            for (JSONObject o : list) {
                if (id.equals(o.getString(key))) {
                    return o;
                }
            }
        }
        return null;
    }

    JSONObject book(String id) {
        return find(books, "ID", id);
    }

    JSONObject chapter(String id) {
        for (JSONObject b : books) {
            JSONObject c = find(chapters(b), "ID", id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    static List<JSONObject> chapters(JSONObject b) {
        return b.getJSONArray("Chapters").toJavaList(JSONObject.class);
    }

    JSONObject need(List<JSONObject> list, String key, String id, String refusal) {
        JSONObject o = find(list, key, id);
        if (o == null) {
            throw new Refusal(refusal);
        }
        return o;
    }

    User newUser(String name, String pwd) {
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.name = name;
        u.nick = name;
        u.pwd = pwd;
        u.created = now(TIME);
        users.put(u.id, u);
        return u;
    }

    User byName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user the request names by id ("userid", any case), or by user name; null if none. */
    User user(Params p) {
        String id = p.get("userid");
        if (id == null) {
            return null;
        }
        User u = users.get(id);
        return u != null ? u : byName(id);
    }

    /** The user the request names, or a refusal asking to log in. */
    User me(Params p) {
        User u = user(p);
        if (u == null) {
            throw new Refusal("请先登录");
        }
        return u;
    }

    /** One page of the list by the PageSize and PageIndex (or PageNum) the app sends; all without a size. */
    static <T> List<T> page(List<T> all, Params p) {
        int size = p.num("PageSize", 0);
        if (size <= 0) {
            return all;
        }
        int index = Math.max(1, p.num("PageIndex", p.num("PageNum", 1)));
        int from = Math.min(all.size(), (index - 1) * size);
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static List<String> ids(String joined) {
        List<String> ids = new ArrayList<String>();
        if (joined != null) {
            for (String s : joined.split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
        }
        return ids;
    }

    /** The time an item last changed, in milliseconds, for the app's "new" marks. */
    String updated(String type, String id) {
        Long t = updated.get(type + "_" + id);
        return String.valueOf(t == null ? started : t);
    }

    void touch(String type, String id) {
        updated.put(type + "_" + id, System.currentTimeMillis());
    }

    static void count(JSONObject o, String key, int by) {
        o.put(key, o.getIntValue(key) + by);
    }

    /** Saves an uploaded picture sent as Base64 (with '+' sent as "%2B" and '/' as '-'); its address. */
    String saveImage(String data, String name) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data.replace("%2B", "+").replace('-', '/').replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new Refusal("图片数据有误");
        }
        if (bytes.length == 0) {
            throw new Refusal("图片数据有误");
        }
        String path = "/Upload/" + name + "_" + nextId() + ".jpg";
        files.put(path, bytes);
        return abs(path);
    }

    // ---- coins

    void credit(User u, int num, String type, String status) {
        u.balance += num;
        JSONObject r = new JSONObject(true);
        r.put("ID", nextId());
        r.put("Type", type);
        r.put("Status", status);
        r.put("Num", String.valueOf(num));
        r.put("CreateDate", now(TIME));
        u.charges.add(0, r);
    }

    /** Adds the book to the user's bought books and a consume record; coins paid lower the balance. */
    void buy(User u, JSONObject book, int price, String payWay, boolean coins) {
        if (coins) {
            u.balance -= price;
        }
        u.bought.add(book.getString("ID"));
        u.hiddenBought.remove(book.getString("ID"));
        count(book, "SaleNum", 1);
        JSONObject r = new JSONObject(true);
        r.put("ID", nextId());
        r.put("BookName", book.getString("BookName"));
        r.put("Price", String.valueOf(price));
        r.put("PayWay", payWay);
        r.put("CreateDate", now(TIME));
        u.consumes.add(0, r);
    }

    // ---- comments

    JSONObject addComment(User u, String type, String modelId, String to, String content, String contentType, String size) {
        JSONObject c = new JSONObject(true);
        c.put("CommentID", nextId());
        c.put("Type", type);
        c.put("ModelID", modelId);
        c.put("CommentTo", to == null ? "0" : to);
        c.put("UserID", u.id);
        c.put("Content", content);
        c.put("ContentType", contentType);
        c.put("ContentSize", size);
        c.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
        c.put("PraiseNum", 0);
        comments.add(c);
        return c;
    }

    static String baseType(String type) {
        return type.startsWith("re") ? type.substring(2) : type;
    }

    // ---- beans

    JSONObject simpleBook(JSONObject b) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[] {"ID", "BookName", "Reader", "BookAuthor", "Introduction", "Press", "Price",
                "OriginalPrice", "UpdateDate"}) {
            o.put(k, b.get(k));
        }
        o.put("Cover", abs(b.getString("Cover")));
        o.put("IsSale", b.getString("ColumnBookStatus").equals("normal") ? "0" : "1");
        return o;
    }

    List<JSONObject> simpleBooks(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject b : list) {
            out.add(simpleBook(b));
        }
        return out;
    }

    List<JSONObject> booksByIds(Iterable<String> ids) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject b = book(id);
            if (b != null) {
                list.add(b);
            }
        }
        return list;
    }

    String audioUrl(JSONObject chapter) {
        return base + "/Audio/" + chapter.getString("ID") + ".wav";
    }

    JSONObject fullBook(JSONObject b, User u) {
        JSONObject o = simpleBook(b);
        for (String k : new String[] {"PraiseNum", "ShareNum", "CollectNum", "DownLoadNum", "Popularity", "RecommendInfo",
                "PressDate", "BookType", "IsRecommend", "IsNewBook", "IsEnd", "CreateDate", "Tag", "ColumnBookStatus", "Type"}) {
            o.put(k, b.get(k));
        }
        o.put("Press", b.get("Press"));
        JSONObject cat = find(categories, "ID", b.getString("BookType"));
        o.put("BookTypeName", cat == null ? "节目" : cat.getString("ClassName"));
        JSONArray audition = b.getJSONArray("AuditionIDS");
        o.put("AuditionIDS", audition);
        o.put("AuditionNum", audition.size());
        o.put("IsBuyed", u != null && u.bought.contains(b.getString("ID")) ? "1" : "0");
        o.put("collectioninfo", u != null && u.collected.contains(b.getString("ID")) ? "1" : "0");
        List<JSONObject> chapters = new ArrayList<JSONObject>();
        for (JSONObject c : chapters(b)) {
            JSONObject co = new JSONObject(true);
            co.putAll(c);
            co.put("VideoName", audioUrl(c));
            chapters.add(co);
        }
        o.put("Chapters", chapters);
        return o;
    }

    JSONObject show(JSONObject b) {
        JSONObject o = simpleBook(b);
        for (String k : new String[] {"AnchorID", "PraiseNum", "DownLoadNum", "Popularity", "IsRecommend", "IsNewBook", "IsEnd",
                "CreateDate", "PressDate", "RecommendInfo", "BookType"}) {
            o.put(k, b.get(k));
        }
        o.put("isSale", o.remove("IsSale"));
        o.put("SerachNum", b.get("Popularity"));
        o.put("DiscoverCover", o.get("Cover"));
        o.put("ShowListCover", o.get("Cover"));
        o.put("UpdateRemindTime", updated("show", b.getString("ID")));
        return o;
    }

    List<JSONObject> shows() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject b : books) {
            if (b.getString("Type").equals("show")) {
                list.add(b);
            }
        }
        return list;
    }

    JSONObject userBean(User u) {
        JSONObject o = new JSONObject(true);
        o.put("ID", u.id);
        o.put("UserName", u.name);
        o.put("NickName", u.nick);
        o.put("Sex", u.sex);
        o.put("Phone", u.phone);
        o.put("Email", u.email);
        o.put("HeadImg", u.head);
        o.put("RegisterTime", u.created);
        o.put("CreateDevice", "android");
        o.put("LastLogindevice", "android");
        o.put("LostLoginDate", now(TIME));
        return o;
    }

    /** A UserEntity's Data: the one user. */
    List<JSONObject> userList(User u) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        list.add(userBean(u));
        return list;
    }

    JSONObject circle(JSONObject c, User u) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[] {"ID", "Title", "Content", "CreateMemberID", "IsRecommend", "CreateDate"}) {
            o.put(k, c.get(k));
        }
        String id = c.getString("ID");
        o.put("CoverImg", abs(c.getString("CoverImg")));
        o.put("PraiseNum", String.valueOf(c.getIntValue("PraiseNum")));
        o.put("MemberNum", String.valueOf(members.get(id).size()));
        o.put("CommentNum", String.valueOf(commentsOf("circle", id).size()));
        o.put("JoinFlag", u != null && members.get(id).contains(u.id) ? "1" : "0");
        o.put("UpdateRemindTime", updated("circle", id));
        return o;
    }

    JSONObject anchor(JSONObject a, User u) {
        JSONObject o = copy(a);
        int fans = a.getIntValue("fansNum");
        for (User x : users.values()) {
            fans += x.anchors.contains(a.getString("ID")) ? 1 : 0;
        }
        o.put("fansNum", String.valueOf(fans));
        o.put("ConcernFlag", u != null && u.anchors.contains(a.getString("ID")) ? "1" : "0");
        return o;
    }

    /** A copy of a catalogue item with its served paths made full addresses and numbers as text. */
    JSONObject copy(JSONObject src) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : src.entrySet()) {
            Object v = e.getValue();
            o.put(e.getKey(), v instanceof String ? abs((String) v) : v instanceof Number ? String.valueOf(v) : v);
        }
        return o;
    }

    List<JSONObject> commentsOf(String type, String modelId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : comments) {
            if (baseType(c.getString("Type")).equals(type) && c.getString("ModelID").equals(modelId)) {
                list.add(c);
            }
        }
        return list;
    }

    JSONObject commentBean(JSONObject c, User viewer) {
        JSONObject o = new JSONObject(true);
        o.putAll(c);
        User author = users.get(c.getString("UserID"));
        o.put("Name", author.nick);
        o.put("Headimg", author.head);
        o.put("PraiseNum", String.valueOf(c.getIntValue("PraiseNum")));
        o.put("PraiseFlag", viewer != null && praised.contains("comment:" + c.getString("CommentID") + ":" + viewer.id) ? "1" : "0");
        if ("voice".equals(c.getString("ContentType"))) {
            o.put("Content", abs(c.getString("Content")));
        }
        return o;
    }

    /** The name of what a comment is about, e.g. a book's name. */
    String modelName(JSONObject c) {
        String type = baseType(c.getString("Type")), id = c.getString("ModelID");
        JSONObject o = type.equals("book") ? book(id) : type.equals("circle") ? find(circles, "ID", id)
                : type.equals("information") ? find(news, "ID", id) : type.equals("anchor") ? find(anchors, "ID", id)
                : type.equals("activity") ? find(activities, "ID", id) : null;
        if (o == null) {
            return "";
        }
        for (String k : new String[] {"BookName", "Title", "AnchorName"}) {
            if (o.containsKey(k)) {
                return o.getString(k);
            }
        }
        return "";
    }

    /** An item of the discover feed (DiscoverRecommendBean). */
    JSONObject discoverItem(String type, JSONObject src) {
        JSONObject o = new JSONObject(true);
        String id = src.getString("ID");
        o.put("ID", id);
        o.put("UpdateRemindTime", updated(type, id));
        if (type.equals("circle")) {
            o.put("Title", src.getString("Title"));
            o.put("Content", src.getString("Content"));
            o.put("Image", abs(src.getString("CoverImg")));
            o.put("StatNum", String.valueOf(members.get(id).size()));
        } else if (type.equals("anchor")) {
            o.put("Title", src.getString("AnchorName"));
            o.put("Image", abs(src.getString("HeadImg")));
            o.put("StatNum", anchor(src, null).getString("fansNum"));
        } else if (type.equals("show")) {
            o.put("Title", src.getString("BookName"));
            o.put("Content", src.getString("Introduction"));
            o.put("Image", abs(src.getString("Cover")));
            o.put("StatNum", String.valueOf(src.getIntValue("PraiseNum")));
        } else {
            o.put("Title", src.getString("Title"));
            o.put("Content", type.equals("activity") ? src.getString("Introduction") : src.getString("Content"));
            o.put("Image", abs(src.getString("CoverImg")));
            o.put("StatNum", String.valueOf(src.getIntValue("PraiseNum")));
            o.put("ContentID", src.getString("ContentID"));
            o.put("ContentChildID", src.getString("ContentChildID"));
            o.put("Url", abs(src.getString("Url")));
        }
        return o;
    }

    /** The catalogue items of a discover kind ("circle", "anchor", "activity", "information", "show"). */
    List<JSONObject> discoverSource(String type) {
        switch (type) {
            case "circle":
                return circles;
            case "anchor":
                return anchors;
            case "activity":
                return activities;
            case "information":
                return news;
            case "show":
                return shows();
            default:
                throw new Refusal("不支持的类型");
        }
    }
}
