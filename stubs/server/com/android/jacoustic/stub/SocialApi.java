/*
 * Registers the discover feed, search and detail, news, notices, activities, anchors, shows,
 * circles, members, comments, praise, replies and suggestions as lambdas in the action map, all
 * working on one shared Store. The order of KINDS fixes the order of the feed and search groups.
 * Each group is a JSON object with Type and Data fields, built by group. The recommended helper
 * accepts any of four flag spellings. Follows, joins, circle saves, comments and praise of
 * anything but a comment call s.touch on the item. Praise is refused on a repeat by keeping a
 * "type:id:user" key in s.praised. Voice comments are Base64 text, read with spaces turned back
 * into "+". The decoded bytes are stored in s.files under /Voice/<CommentID>.amr, and that path
 * replaces the comment's text. getmyreplies pages the replies first and then appends each comment
 * they answer, so its list can be longer than the page size.
 */
package com.android.jacoustic.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
 * Part of the server stand-in (not part of the app): the discover feed and its search, news,
 * activities, anchors, shows, circles and members, comments (word and voice) and praise, notices,
 * suggestions, and a user's own comments and the replies to them.
 */
final class SocialApi {

    private static final String[] KINDS = {"circle", "anchor", "activity", "information", "show"};

    private SocialApi() {
    }

    static void register(Map<String, Api> t, final Store s) {
        // The feed: the recommended items of each kind, with the times they last changed.
        Api discover = p -> {
            List<JSONObject> groups = new ArrayList<JSONObject>();
            for (String kind : KINDS) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (JSONObject o : s.discoverSource(kind)) {
                    if (recommended(o)) {
                        items.add(s.discoverItem(kind, o));
                    }
                }
                groups.add(group(kind, items));
            }
            return groups;
        };
        t.put("discover", discover);
        t.put("discoverstate", discover);

        t.put("discoversearch", p -> {
            String key = p.need("content", "请输入搜索内容");
            String type = p.get("type");
            // "discover": a group for each kind with matches; a kind: its matches, paged.
            if (type == null || type.equals("discover")) {
                List<JSONObject> groups = new ArrayList<JSONObject>();
                for (String kind : KINDS) {
                    List<JSONObject> found = search(s, kind, key);
                    if (!found.isEmpty()) {
                        groups.add(group(kind, found));
                    }
                }
                return groups;
            }
            return Store.page(search(s, type, key), p);
        });

        t.put("getdiscoverdetail", p -> {
            String type = p.need("type", "类型有误");
            String id = p.get("id");
            User u = s.user(p);
            List<Object> list = new ArrayList<Object>();
            if (type.equals("circle")) {
                list.add(s.circle(s.need(s.circles, "ID", id, "圈子不存在"), u));
            } else if (type.equals("anchor")) {
                list.add(s.anchor(s.need(s.anchors, "ID", id, "主播不存在"), u));
            } else if (type.equals("show")) {
                list.add(s.show(s.need(s.shows(), "ID", id, "节目不存在")));
            } else if (type.equals("information") || type.equals("activity")) {
                JSONObject o = s.need(type.equals("information") ? s.news : s.activities, "ID", id, "内容不存在");
                Store.count(o, o.containsKey("BrowseNum") ? "BrowseNum" : "browseNum", 1);
                list.add(s.copy(o));
            } else {
                throw new Refusal("类型有误");
            }
            return list;
        });

        t.put("getnewsdetail", p -> single(s.copy(s.need(s.news, "ID", p.get("id"), "内容不存在"))));
        t.put("getcircledetail", p -> single(s.circle(s.need(s.circles, "ID",
                p.get("id") != null ? p.get("id") : p.get("circleid"), "圈子不存在"), s.user(p))));

        t.put("getnews", p -> Store.page(copies(s, newestFirst(s.news)), p));
        t.put("getnotifications", p -> Store.page(copies(s, newestFirst(s.notices)), p));

        t.put("getactivities", p -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject a : newestFirst(s.activities)) {
                if (!"top".equals(p.get("search")) || "1".equals(a.getString("isTop"))) {
                    list.add(a);
                }
            }
            return Store.page(copies(s, list), p);
        });

        // search: "recommend", "female", "male" or "all".
        t.put("getanchors", p -> {
            String search = p.get("search") != null ? p.get("search") : "all";
            User u = s.user(p);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject a : s.anchors) {
                String sex = a.getString("Sex");
                if (search.equals("recommend") ? recommended(a) : search.equals("female") ? sex.equals("1")
                        : !search.equals("male") || sex.equals("0")) {
                    list.add(s.anchor(a, u));
                }
            }
            return Store.page(list, p);
        });

        t.put("anchoroperation", p -> {
            User u = s.me(p);
            String id = s.need(s.anchors, "ID", p.get("anchorid"), "主播不存在").getString("ID");
            if ("unconcern".equals(p.get("operation"))) {
                if (!u.anchors.remove(id)) {
                    throw new Refusal("您还没有关注该主播");
                }
                return new Reply("已取消关注", null);
            }
            if (!u.anchors.add(id)) {
                throw new Refusal("您已经关注了该主播");
            }
            s.touch("anchor", id);
            return new Reply("关注成功", null);
        });

        // search: "recommend", "anchor" (with anchorid) or none for all shows.
        t.put("getshows", p -> {
            String search = p.get("search");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject b : s.shows()) {
                if (search == null || search.equals("recommend") && recommended(b)
                        || search.equals("anchor") && b.getString("AnchorID").equals(p.get("anchorid"))) {
                    list.add(s.show(b));
                }
            }
            return Store.page(list, p);
        });

        // search "mine": the user's circles as two groups, "create" and "join"; otherwise all, paged.
        t.put("getcircles", p -> {
            if ("mine".equals(p.get("search"))) {
                User u = s.me(p);
                List<JSONObject> create = new ArrayList<JSONObject>(), join = new ArrayList<JSONObject>();
                for (JSONObject c : s.circles) {
                    if (c.getString("CreateMemberID").equals(u.id)) {
                        create.add(s.circle(c, u));
                    } else if (s.members.get(c.getString("ID")).contains(u.id)) {
                        join.add(s.circle(c, u));
                    }
                }
                List<JSONObject> groups = new ArrayList<JSONObject>();
                groups.add(group("create", create));
                groups.add(group("join", join));
                return groups;
            }
            User u = s.user(p);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : s.circles) {
                list.add(s.circle(c, u));
            }
            return Store.page(list, p);
        });

        t.put("getcirclemembers", p -> {
            JSONObject c = s.need(s.circles, "ID", p.get("circleid"), "圈子不存在");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String id : s.members.get(c.getString("ID"))) {
                User m = s.users.get(id);
                JSONObject o = new JSONObject(true);
                o.put("ID", m.id);
                o.put("UserName", m.name);
                o.put("NickName", m.nick);
                o.put("HeadImg", m.head);
                list.add(o);
            }
            return Store.page(list, p);
        });

        t.put("circleinorout", p -> {
            User u = s.me(p);
            JSONObject c = s.need(s.circles, "ID", p.get("circleid"), "圈子不存在");
            Set<String> m = s.members.get(c.getString("ID"));
            if ("out".equals(p.get("operation"))) {
                if (c.getString("CreateMemberID").equals(u.id)) {
                    throw new Refusal("圈主不能退出圈子");
                }
                if (!m.remove(u.id)) {
                    throw new Refusal("您还没有加入该圈子");
                }
                return new Reply("已退出圈子", null);
            }
            if (!m.add(u.id)) {
                throw new Refusal("您已经加入了该圈子");
            }
            s.touch("circle", c.getString("ID"));
            return new Reply("加入成功", null);
        });

        // Creates a circle, or with circleid changes one the user made; Data holds its ID.
        t.put("addcircle", p -> {
            User u = s.me(p);
            String title = p.need("title", "圈子信息不能为空");
            String content = p.need("content", "圈子信息不能为空");
            JSONObject c;
            if (p.get("circleid") != null) {
                c = s.need(s.circles, "ID", p.get("circleid"), "圈子不存在");
                if (!c.getString("CreateMemberID").equals(u.id)) {
                    throw new Refusal("只有圈主可以修改圈子");
                }
            } else {
                c = new JSONObject(true);
                c.put("ID", s.nextId());
                c.put("CreateMemberID", u.id);
                c.put("IsRecommend", "0");
                c.put("CreateDate", Store.now(Store.TIME));
                c.put("PraiseNum", 0);
                c.put("CoverImg", "");
                s.circles.add(0, c);
                s.members.put(c.getString("ID"), new LinkedHashSet<String>(List.of(u.id)));
            }
            c.put("Title", title);
            c.put("Content", content);
            if (p.get("head") != null) {
                c.put("CoverImg", s.saveImage(p.get("head"), "circle_" + c.getString("ID")));
            }
            s.touch("circle", c.getString("ID"));
            JSONObject o = new JSONObject();
            o.put("ID", c.getString("ID"));
            return new Reply("保存成功", o);
        });

        t.put("getcomments", p -> {
            User viewer = s.user(p);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : s.commentsOf(p.need("type", "类型有误"), p.need("modelid", "内容不存在"))) {
                list.add(s.commentBean(c, viewer));
            }
            return Store.page(list, p);
        });

        // A word or voice comment; a "re..." type answers the comment named by "to".
        t.put("addcomment", p -> {
            User u = s.me(p);
            String type = p.need("type", "评论类型有误");
            String modelId = p.need("modelid", "评论的内容不存在");
            String content = p.need("content", "评论内容不能为空");
            String base = Store.baseType(type);
            if (!List.of("book", "circle", "information", "anchor", "activity", "show").contains(base)) {
                throw new Refusal("评论类型有误");
            }
            JSONObject c = new JSONObject();
            c.put("Type", base);
            c.put("ModelID", modelId);
            if (s.modelName(c).isEmpty()) {
                throw new Refusal("评论的内容不存在");
            }
            String to = null;
            if (type.startsWith("re")) {
                to = p.need("to", "回复的评论不存在");
                if (Store.find(s.comments, "CommentID", to) == null) {
                    throw new Refusal("回复的评论不存在");
                }
            }
            boolean voice = "voice".equals(p.get("contentType"));
            String size = String.valueOf(p.num("contentSize", 0));
            JSONObject added = s.addComment(u, type, modelId, to, content, voice ? "voice" : "word", size);
            if (voice) {
                String path = "/Voice/" + added.getString("CommentID") + ".amr";
                s.files.put(path, voice(content));
                added.put("Content", path);
            }
            s.touch(base, modelId);
            return new Reply("评论成功", null);
        });

        // Trial upload of a recorded voice.
        t.put("test", p -> new Reply("语音测试上传成功，共" + voice(p.need("content", "语音数据为空")).length + "字节", null));

        t.put("praise", p -> {
            User u = s.me(p);
            String type = p.need("type", "类型有误");
            String id = p.get("modelid");
            List<JSONObject> list = type.equals("comment") ? s.comments : type.equals("book") || type.equals("show") ? s.books
                    : type.equals("circle") ? s.circles : type.equals("information") ? s.news
                    : type.equals("activity") ? s.activities : null;
            if (list == null) {
                throw new Refusal("类型有误");
            }
            JSONObject o = s.need(list, type.equals("comment") ? "CommentID" : "ID", id, "内容不存在");
            if (!s.praised.add(type + ":" + id + ":" + u.id)) {
                throw new Refusal("您已经赞过了");
            }
            Store.count(o, "PraiseNum", 1);
            if (!type.equals("comment")) {
                s.touch(type, id);
            }
            return new Reply("点赞成功", null);
        });

        t.put("getmydynamic", p -> {
            User u = s.me(p);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject c : s.comments) {
                if (c.getString("UserID").equals(u.id)) {
                    JSONObject o = s.commentBean(c, u);
                    o.put("ModelType", s.modelName(c));
                    o.put("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.getLongValue("Time") * 1000)));
                    list.add(0, o);
                }
            }
            return Store.page(list, p);
        });

        // Replies others made to the user's comments, newest first, then the comments they answer
        // (with CommentTo "0", as comments that answer nothing).
        t.put("getmyreplies", p -> {
            User u = s.me(p);
            Set<String> mine = new HashSet<String>();
            for (JSONObject c : s.comments) {
                if (c.getString("UserID").equals(u.id)) {
                    mine.add(c.getString("CommentID"));
                }
            }
            List<JSONObject> replies = new ArrayList<JSONObject>();
            for (JSONObject c : s.comments) {
                if (mine.contains(c.getString("CommentTo")) && !c.getString("UserID").equals(u.id)) {
                    replies.add(0, s.commentBean(c, u));
                }
            }
            List<JSONObject> list = Store.page(replies, p);
            Set<String> answered = new LinkedHashSet<String>();
            for (JSONObject r : list) {
                answered.add(r.getString("CommentTo"));
            }
            for (String id : answered) {
                JSONObject o = s.commentBean(Store.find(s.comments, "CommentID", id), u);
                o.put("CommentTo", "0");
                list.add(o);
            }
            return list;
        });

        t.put("addsuggestion", p -> {
            JSONObject o = new JSONObject(true);
            User u = s.user(p);
            o.put("UserID", u == null ? "" : u.id);
            o.put("Content", p.need("content", "反馈内容不能为空"));
            o.put("CreateDate", Store.now(Store.TIME));
            s.suggestions.add(o);
            return new Reply("感谢您的反馈", null);
        });
    }

    private static JSONObject group(String type, List<JSONObject> items) {
        JSONObject g = new JSONObject(true);
        g.put("Type", type);
        g.put("Data", items);
        return g;
    }

    private static List<JSONObject> single(JSONObject o) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        list.add(o);
        return list;
    }

    private static boolean recommended(JSONObject o) {
        for (String k : new String[] {"IsRecommend", "isRecommend", "IsRecommand", "isRecommand"}) {
            if ("1".equals(o.getString(k))) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> search(Store s, String kind, String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject o : s.discoverSource(kind)) {
            JSONObject item = s.discoverItem(kind, o);
            if (item.getString("Title").contains(key) || item.getString("Content") != null && item.getString("Content").contains(key)) {
                list.add(item);
            }
        }
        return list;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> sorted = new ArrayList<JSONObject>(list);
        sorted.sort(Comparator.comparing((JSONObject o) -> o.getString("CreateDate")).reversed());
        return sorted;
    }

    private static List<JSONObject> copies(Store s, List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : list) {
            out.add(s.copy(o));
        }
        return out;
    }

    /** A recorded voice sent as Base64. */
    private static byte[] voice(String data) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data.replace(' ', '+'));
            if (bytes.length > 0) {
                return bytes;
            }
        } catch (IllegalArgumentException e) {
            // refused below
        }
        throw new Refusal("语音数据有误");
    }
}
