/*
 * Stands in for the app's JSON API server (YZMApplication.getBaseUrl()), which cannot be reached
 * here: a small in-memory server on 127.0.0.1 for the contract in API.md, seeded from seed.json.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** seed.json and img/, read from the project directory (stubs/ is a source root, not a resource root). */
    private static final File DIR = new File("stubs/apiserver");

    private interface Handler { Object call(Req r) throws Exception; }

    private interface Shape { JSONObject of(JSONObject o); }

    /** err 1 (ordinary failure) or 2 (login expired), with the message shown by the app. */
    private static class Fail extends RuntimeException {
        final int err;

        Fail(int err, String msg) {
            super(msg);
            this.err = err;
        }
    }

    /** Query and body params merged, the one uploaded file part, and the signed-in user (null for a guest). */
    private static class Req {
        final Map<String, String> p = new HashMap<>();
        String filePart, fileName;
        byte[] file;
        JSONObject user;
        String msg = "";

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int num(String k, int def) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private final HttpServer http;
    private final String base;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Character> kinds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final JSONObject seed;
    private final List<JSONObject> users, videos, channels, rankings, comments, topics, talks;
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> checked = new HashSet<>(), agrees = new HashSet<>();
    // "uid:id" entries, oldest first
    private final Set<String> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>(), subscribes = new LinkedHashSet<>();
    private final Map<String, Integer> plays = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            seed = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        videos = list("videos"); // newest first
        channels = list("channels");
        rankings = list("rankings");
        comments = list("comments"); // this and the next two oldest first
        topics = list("topics");
        talks = list("talks");
        users = list("users");
        for (JSONObject u : users) {
            put(u, "key", randomKey());
            put(u, "headface", img(u.optString("headface")));
            for (int i = 0; u.has("subscribe") && i < u.optJSONArray("subscribe").length(); i++) {
                subscribes.add(u.optInt("uid") + ":" + u.optJSONArray("subscribe").opt(i));
            }
            for (int i = 0; u.has("favorite") && i < u.optJSONArray("favorite").length(); i++) {
                favorites.add(u.optInt("uid") + ":" + u.optJSONArray("favorite").opt(i));
            }
        }
        for (JSONObject t : topics) {
            JSONArray urls = new JSONArray();
            for (int i = 0; i < t.optJSONArray("imgs").length(); i++) {
                urls.put(img(t.optJSONArray("imgs").optString(i)));
            }
            put(t, "imgs", urls);
        }
        routes();
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
    }

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- routes: 'L' answers list[], 'I' answers info{}, '-' answers err/msg only ----

    private void on(char kind, String path, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), h);
        kinds.put(path.toLowerCase(Locale.ROOT), kind);
    }

    private void routes() {
        on('L', "AppAdv/getBanner", r -> arr(list("banners"), b -> obj("imgurl", img(b.optString("img")),
                "title", b.optString("title"), "link_url", b.optString("link_url"))));
        on('L', "Index/getHotVideo", r -> {
            List<JSONObject> hot = new ArrayList<>(videos);
            Collections.sort(hot, (a, b) -> playnum(b) - playnum(a));
            return arr(page(r, hot), this::videoItem);
        });
        on('L', "Index/getVideoType", r -> arr(list("types"), t -> obj("vtid", t.optInt("vtid"), "vtname", t.optString("vtname"),
                "vtimgurl", img(t.optString("img")), "videoArr", arr(first(ofType(t.optString("vtid")), 4), this::videoItem))));
        on('L', "Index/getRanking", r -> arr(rankings, k -> obj("rid", k.optInt("rid"), "imgurl", img(k.optString("img")),
                "datatime", k.optString("datatime"), "periods", k.optInt("periods"),
                "rccount", where(comments, "type", "ranking", "xid", k.optString("rid")).size())));
        on('L', "Index/getRankingList", r -> {
            JSONArray entries = found(find(rankings, "rid", r.get("rid")), "榜单不存在").optJSONArray("entries");
            JSONArray list = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.optJSONObject(i), v = find(videos, "vid", e.optString("vid"));
                String ctitle = channel(v).optString("title");
                list.put(obj("vid", v.optInt("vid"), "ytitle", v.optString("title"), "stitle", ctitle, "title", v.optString("title"),
                        "ctitle", ctitle, "imgurl", img(v.optString("img")), "oldposition", e.optInt("oldposition"),
                        "nowposition", i + 1, "maxposition", e.optInt("maxposition"), "incount", e.optInt("incount")));
            }
            return list;
        });
        on('L', "Index/getSubscribeVideoList", r -> {
            List<JSONObject> feed = new ArrayList<>();
            for (JSONObject v : videos) {
                if (r.user != null && subscribes.contains(r.user.optInt("uid") + ":" + v.optInt("cid"))) {
                    feed.add(v);
                }
            }
            return arr(page(r, feed), v -> obj("vid", v.optInt("vid"), "imgurl", img(v.optString("img")),
                    "cimgurl", img(channel(v).optString("img")), "title", v.optString("title"),
                    "ctitle", channel(v).optString("title"), "createtime", v.optString("createtime")));
        });

        on('I', "Video/getVideoInfoByVid", r -> {
            JSONObject v = video(r), c = channel(v), info = videoItem(v);
            put(info, "createtime", v.optString("createtime"));
            put(info, "description", v.optString("description"));
            put(info, "likeCount", count(likes, v.optInt("vid")));
            put(info, "favoriteCount", count(favorites, v.optInt("vid")));
            put(info, "isLike", flag(likes, r, v.optInt("vid")));
            put(info, "isFavorite", flag(favorites, r, v.optInt("vid")));
            put(info, "cid", c.optInt("cid"));
            put(info, "cimgurl", img(c.optString("img")));
            put(info, "isSubscribe", flag(subscribes, r, c.optInt("cid")));
            return info;
        });
        on('L', "Video/getVideoList", r -> {
            JSONObject v = video(r);
            List<JSONObject> related = new ArrayList<>();
            for (JSONObject o : videos) {
                if (o != v && (o.optInt("vtid") == v.optInt("vtid") || o.optInt("cid") == v.optInt("cid"))) {
                    related.add(o);
                }
            }
            return arr(page(r, related), this::videoItem);
        });
        on('I', "Video/getVideoUrl", r -> {
            JSONObject v = video(r);
            plays.merge(v.optString("vid"), 1, Integer::sum);
            JSONObject le = seed.optJSONObject("lecloud");
            return obj("uuid", le.optString("uuid"), "vuid", v.optString("vuid"), "LECLOUD_USER_KEY", le.optString("userKey"));
        });
        on('I', "Video/getShareInfo", r -> {
            JSONObject v = video(r);
            return obj("url", seed.optString("shareUrl") + v.optInt("vid"), "title", v.optString("title"),
                    "message", "我正在看《" + v.optString("title") + "》，一起来看吧：");
        });

        on('I', "Channel/getChannelInfo", r -> {
            JSONObject c = found(find(channels, "cid", r.get("cid")), "频道不存在"), info = channelCard(c, r);
            JSONObject owner = c.optJSONObject("user");
            put(info, "bgurl", img(c.optString("bg")));
            put(info, "subscribe", c.optInt("subscribe") + count(subscribes, c.optInt("cid")));
            put(info, "ytitle", c.optString("ytitle"));
            put(info, "youtube_url", c.optString("youtube_url"));
            put(info, "linkinfo", c.optString("youtube_url"));
            put(info, "channelUser", new JSONArray().put(obj("headface", img(owner.optString("img")), "username", owner.optString("username"))));
            return info;
        });
        on('L', "Channel/getVideoList", r -> arr(page(r, where(videos, "cid", r.get("cid"))), this::videoItem));

        on('L', "VideoType/getChildType", r -> arr(children(r.get("vtid")), t -> obj("vtid", t.optInt("vtid"), "vtname", t.optString("vtname"))));
        on('L', "VideoType/getChoiceChannel", r -> arr(where(channels, "vtid", r.get("vtid")), c -> channelCard(c, r)));
        on('L', "VideoType/getChoiceVideo", r -> arr(children(r.get("vtid")), t -> obj("vtid", t.optInt("vtid"),
                "vtname", t.optString("vtname"), "videoArr", arr(first(ofType(t.optString("vtid")), 4), this::videoItem))));
        on('L', "VideoType/getVideoList", r -> arr(page(r, ofType(r.get("vtid"))), this::videoItem));
        on('L', "VideoType/getChannelByVtid", r -> arr(page(r, where(channels, "vtid", r.get("vtid"))), c -> channelCard(c, r)));

        on('L', "Comments/getVideoCommentList", r -> commentList(r, "video", r.get("vid")));
        on('L', "Comments/getChannelCommentList", r -> commentList(r, "channel", r.get("cid")));
        on('L', "Comments/getRankingCommentList", r -> commentList(r, "ranking", r.get("rid")));
        on('-', "Comments/sendComment", r -> {
            JSONObject u = need(r);
            String content = r.get("content").trim(), type = r.get("type"), xid = r.get("xid");
            List<JSONObject> targets = type.equals("video") ? videos : type.equals("channel") ? channels : type.equals("ranking") ? rankings : null;
            String idKey = type.equals("video") ? "vid" : type.equals("channel") ? "cid" : "rid";
            if (content.isEmpty()) {
                throw new Fail(1, "请输入评论内容");
            }
            if (targets == null || find(targets, idKey, xid) == null) {
                throw new Fail(1, "评论对象不存在");
            }
            comments.add(obj("id", nextId++, "type", type, "xid", xid, "uid", u.optInt("uid"), "content", content,
                    "createtime", now(), "agreenum", 0));
            return null;
        });
        on('-', "Comments/agreeCommont", r -> {
            JSONObject u = need(r), c = find(comments, "id", r.get("xid"));
            if (c == null || !c.optString("type").equals(r.get("type"))) {
                throw new Fail(1, "评论不存在");
            }
            if (!agrees.add(u.optInt("uid") + ":" + c.optInt("id"))) {
                throw new Fail(1, "您已经赞过了");
            }
            put(c, "agreenum", c.optInt("agreenum") + 1);
            return null;
        });

        on('I', "User/Login", r -> {
            JSONObject u = find(users, "username", r.get("username"));
            if (u == null || !u.optString("password").equals(r.get("password"))) {
                throw new Fail(1, "用户名或密码错误");
            }
            return loginInfo(u);
        });
        on('-', "User/getPhoneCode", r -> {
            String phone = r.get("phone");
            if (!phone.matches("\\d{11}")) {
                throw new Fail(1, "请输入正确的手机号");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            checked.remove(phone);
            System.out.println("SMS to " + phone + ": " + code);
            r.msg = "验证码已发送";
            return null;
        });
        on('-', "User/checkCode", r -> {
            code(r);
            checked.add(r.get("phone"));
            return null;
        });
        on('I', "User/register", r -> {
            String phone = r.get("phone"), name = r.get("username").trim();
            if (!checked.contains(phone)) {
                throw new Fail(1, "请先验证手机号");
            }
            code(r);
            if (name.isEmpty() || r.get("password").isEmpty()) {
                throw new Fail(1, "请输入用户名和密码");
            }
            if (find(users, "username", name) != null) {
                throw new Fail(1, "用户名已存在");
            }
            if (find(users, "phone", phone) != null) {
                throw new Fail(1, "该手机号已注册");
            }
            JSONObject u = obj("uid", nextId++, "username", name, "password", r.get("password"), "phone", phone,
                    "key", randomKey(), "headface", img("head"), "sex", 0, "sgin", "", "email", "",
                    "provinceid", 0, "cityid", 0, "areaid", 0, "address", "");
            users.add(u);
            codes.remove(phone);
            checked.remove(phone);
            return loginInfo(u);
        });
        on('-', "User/changePWDByMobile", r -> {
            code(r);
            JSONObject u = found(find(users, "phone", r.get("phone")), "该手机号未注册");
            password(u, r.get("password"));
            codes.remove(r.get("phone"));
            return null;
        });
        on('-', "User/changePWD", r -> {
            JSONObject u = need(r);
            if (!u.optString("password").equals(r.get("password"))) {
                throw new Fail(1, "原密码错误");
            }
            password(u, r.get("newpassword"));
            return null;
        });
        on('I', "User/getUserInfo", r -> {
            JSONObject u = need(r);
            return obj("uid", u.optInt("uid"), "username", u.optString("username"), "headface", u.optString("headface"),
                    "sgin", u.optString("sgin"), "sex", u.optInt("sex"), "email", u.optString("email"),
                    "address", u.optString("address"), "provinceid", u.optInt("provinceid"),
                    "cityid", u.optInt("cityid"), "areaid", u.optInt("areaid"));
        });
        on('-', "User/setSex", r -> {
            JSONObject u = need(r);
            int sex = r.num("sex", -1);
            if (sex < 0 || sex > 2) {
                throw new Fail(1, "性别参数错误");
            }
            put(u, "sex", sex);
            return null;
        });
        on('-', "User/setSgin", r -> {
            put(need(r), "sgin", r.get("sgin"));
            return null;
        });
        on('-', "User/setArea", r -> {
            JSONObject u = need(r);
            JSONObject province = area(r.get("provinceid")), city = area(r.get("cityid")), area = area(r.get("areaid"));
            if (province == null) {
                throw new Fail(1, "请选择地区");
            }
            put(u, "provinceid", province.optInt("id"));
            put(u, "cityid", city == null ? 0 : city.optInt("id"));
            put(u, "areaid", area == null ? 0 : area.optInt("id"));
            JSONObject last = area != null ? area : city;
            put(u, "address", province.optString("area_name") + (last == null ? "" : " " + last.optString("area_name")));
            return null;
        });
        on('I', "User/editHeadface", r -> {
            JSONObject u = need(r);
            put(u, "headface", upload(r, "headface"));
            return obj("headface", u.optString("headface"));
        });
        on('L', "User/getSystemMessageList", r -> arr(page(r, list("messages")), m -> obj("smid", m.optInt("smid"),
                "title", m.optString("title"), "describe", m.optString("describe"), "createtime", m.optString("createtime"))));
        on('I', "User/getSystemMessageInfo", r -> {
            JSONObject m = found(find(list("messages"), "smid", r.get("smid")), "消息不存在");
            return obj("smid", m.optInt("smid"), "title", m.optString("title"), "content", m.optString("content"),
                    "createtime", m.optString("createtime"));
        });
        on('L', "User/getVideoFavorite", r -> arr(page(r, mine(r, favorites, videos, "vid")), this::videoItem));
        on('L', "User/getChannelSubscribe", r -> arr(page(r, mine(r, subscribes, channels, "cid")), c -> channelCard(c, r)));
        on('-', "User/addSubscribeChannel", r -> mark(r, subscribes, channels, "cid", true));
        on('-', "User/removeSubscribeChannel", r -> mark(r, subscribes, channels, "cid", false));
        on('-', "User/addLikeVideo", r -> mark(r, likes, videos, "vid", true));
        on('-', "User/removeLikeVideo", r -> mark(r, likes, videos, "vid", false));
        on('-', "User/addFavoriteVideo", r -> mark(r, favorites, videos, "vid", true));
        on('-', "User/removeFavoriteVideo", r -> mark(r, favorites, videos, "vid", false));

        on('L', "Topic/keywords", r -> {
            JSONArray words = seed.optJSONArray("keywords"), list = new JSONArray();
            for (int i = 0; i < words.length(); i++) {
                list.put(obj("keywords", words.optString(i)));
            }
            return list;
        });
        on('L', "Topic/lists", r -> arr(page(r, newest(topics)), t -> {
            JSONObject u = find(users, "uid", t.optString("uid"));
            JSONArray imgs = t.optJSONArray("imgs");
            return obj("id", t.optInt("id"), "headface", u.optString("headface"), "username", u.optString("username"),
                    "createtime", t.optLong("createtime"), "context", t.optString("context"),
                    "img_0", imgs.length() > 0 ? imgs.opt(0) : JSONObject.NULL,
                    "img_1", imgs.length() > 1 ? imgs.opt(1) : JSONObject.NULL,
                    "img_2", imgs.length() > 2 ? imgs.opt(2) : JSONObject.NULL,
                    "talk_num", where(talks, "topic_id", t.optString("id")).size(), "like_num", t.optInt("like_num"), "meLike", 0);
        }));
        on('L', "Topic/talks", r -> arr(page(r, newest(where(talks, "topic_id", r.get("topicId")))), t -> {
            JSONObject u = find(users, "uid", t.optString("uid"));
            return obj("id", t.optInt("id"), "headface", u.optString("headface"), "username", u.optString("username"),
                    "createtime", t.optLong("createtime"), "context", t.optString("context"));
        }));
        on('-', "Topic/sendTalk", r -> {
            JSONObject u = need(r), t = found(find(topics, "id", r.get("topic_id")), "话题不存在");
            if (r.get("context").trim().isEmpty()) {
                throw new Fail(1, "请输入回复内容");
            }
            talks.add(obj("id", nextId++, "topic_id", t.optInt("id"), "uid", u.optInt("uid"), "context", r.get("context").trim(), "createtime", now()));
            return null;
        });
        on('I', "Topic/sendImage", r -> {
            need(r);
            return obj("url", upload(r, "img"));
        });
        on('-', "Topic/sendTopic", r -> {
            JSONObject u = need(r);
            JSONArray imgs = new JSONArray();
            for (int i = 0; r.p.containsKey("img" + i) && i < 3; i++) {
                imgs.put(r.get("img" + i));
            }
            if (r.get("context").trim().isEmpty() && imgs.length() == 0) {
                throw new Fail(1, "请输入内容");
            }
            topics.add(obj("id", nextId++, "uid", u.optInt("uid"), "context", r.get("context").trim(), "imgs", imgs,
                    "createtime", now(), "like_num", 0));
            return null;
        });

        on('L', "Search/getVideoList", r -> {
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject v : videos) {
                if (v.optString("title").toLowerCase(Locale.ROOT).contains(r.get("title").trim().toLowerCase(Locale.ROOT))) {
                    hits.add(v);
                }
            }
            return arr(page(r, hits), this::videoItem);
        });
        on('I', "Article/getInfo", r -> {
            JSONObject a = found(find(list("articles"), "aid", r.get("aid")), "文章不存在");
            return obj("title", a.optString("title"), "content", a.optString("content"));
        });
        on('I', "Utils/getConfig", r -> seed.optJSONObject("config"));
        on('L', "Utils/getAreas", r -> seed.optJSONArray("areas"));
        // The danmaku socket itself is not provided; these only hand out its address and credentials.
        on('I', "Barrage/initConnect", r -> obj("ip", "127.0.0.1", "port", seed.optInt("barragePort")));
        on('I', "Barrage/initAuth", r -> {
            JSONObject u = need(r);
            return obj("uid", u.optString("uid"), "key", md5(u.optString("key") + "barrage"));
        });
    }

    // ---- handlers' helpers ----

    private JSONObject need(Req r) {
        if (r.user == null) {
            throw new Fail(1, "请先登录");
        }
        return r.user;
    }

    private static JSONObject found(JSONObject o, String msg) {
        if (o == null) {
            throw new Fail(1, msg);
        }
        return o;
    }

    private JSONObject video(Req r) {
        return found(find(videos, "vid", r.get("vid")), "视频不存在");
    }

    private JSONObject channel(JSONObject v) {
        return find(channels, "cid", v.optString("cid"));
    }

    private JSONObject area(String id) {
        return find(list("areas"), "id", id);
    }

    private void code(Req r) {
        String code = codes.get(r.get("phone"));
        if (code == null || !code.equals(r.get("code"))) {
            throw new Fail(1, "验证码错误");
        }
    }

    private void password(JSONObject u, String password) {
        if (password.isEmpty()) {
            throw new Fail(1, "请输入新密码");
        }
        put(u, "password", password);
    }

    private JSONObject loginInfo(JSONObject u) {
        return obj("uid", u.optInt("uid"), "key", u.optString("key"), "headface", u.optString("headface"), "username", u.optString("username"));
    }

    private int playnum(JSONObject v) {
        Integer n = plays.get(v.optString("vid"));
        return v.optInt("playnum") + (n == null ? 0 : n);
    }

    private JSONObject videoItem(JSONObject v) {
        return obj("vid", v.optInt("vid"), "imgurl", img(v.optString("img")), "videotime", v.optInt("videotime"),
                "title", v.optString("title"), "ctitle", channel(v).optString("title"), "playnum", playnum(v),
                "commentnum", where(comments, "type", "video", "xid", v.optString("vid")).size());
    }

    private JSONObject channelCard(JSONObject c, Req r) {
        int play = 0;
        List<JSONObject> own = where(videos, "cid", c.optString("cid"));
        for (JSONObject v : own) {
            play += playnum(v);
        }
        return obj("cid", c.optInt("cid"), "imgurl", img(c.optString("img")), "title", c.optString("title"),
                "videonum", own.size(), "playnum", play, "description", c.optString("description"),
                "isSubscribe", flag(subscribes, r, c.optInt("cid")));
    }

    private JSONArray commentList(Req r, String type, String xid) {
        final List<JSONObject> all = newest(where(comments, "type", type, "xid", xid));
        final String idKey = type.equals("video") ? "vcid" : type.equals("ranking") ? "rcid" : "ccid";
        return arr(page(r, all), c -> {
            JSONObject u = find(users, "uid", c.optString("uid"));
            return obj(idKey, c.optInt("id"), "headface", u.optString("headface"), "lou", (all.size() - all.indexOf(c)) + "楼",
                    "username", u.optString("username"), "createtime", c.optLong("createtime"), "agreenum", c.optInt("agreenum"),
                    "content", c.optString("content"), "meAgree", flag(agrees, r, c.optInt("id")));
        });
    }

    /** Child types of a parent type, in seed order. */
    private List<JSONObject> children(String vtid) {
        JSONObject t = find(list("types"), "vtid", vtid);
        return t == null ? new ArrayList<JSONObject>() : toList(t.optJSONArray("children"));
    }

    /** Videos of a child type, or of every child of a parent type. */
    private List<JSONObject> ofType(String vtid) {
        Set<String> ids = new HashSet<>();
        ids.add(vtid);
        for (JSONObject c : children(vtid)) {
            ids.add(c.optString("vtid"));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : videos) {
            if (ids.contains(v.optString("vtid"))) {
                out.add(v);
            }
        }
        return out;
    }

    private Object mark(Req r, Set<String> set, List<JSONObject> items, String idKey, boolean add) {
        String k = need(r).optInt("uid") + ":" + found(find(items, idKey, r.get(idKey)), "内容不存在").optInt(idKey);
        set.remove(k);
        if (add) {
            set.add(k);
        }
        return null;
    }

    /** The user's marked items, newest mark first. */
    private List<JSONObject> mine(Req r, Set<String> set, List<JSONObject> items, String idKey) {
        String prefix = need(r).optInt("uid") + ":";
        List<JSONObject> out = new ArrayList<>();
        for (String k : set) {
            if (k.startsWith(prefix)) {
                out.add(0, find(items, idKey, k.substring(prefix.length())));
            }
        }
        return out;
    }

    private static int count(Set<String> set, int id) {
        int n = 0;
        for (String k : set) {
            n += k.endsWith(":" + id) ? 1 : 0;
        }
        return n;
    }

    private static int flag(Set<String> set, Req r, int id) {
        return r.user != null && set.contains(r.user.optInt("uid") + ":" + id) ? 1 : 0;
    }

    private String upload(Req r, String part) {
        if (r.file == null || !part.equals(r.filePart)) {
            throw new Fail(1, "请选择图片");
        }
        String name = "f" + (nextId++) + (r.fileName.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg");
        uploads.put(name, r.file);
        return base + "upload/" + name;
    }

    private String img(String name) {
        return base + "img/" + name + ".png";
    }

    // ---- lists and paging ----

    private List<JSONObject> list(String key) {
        return toList(seed.optJSONArray(key));
    }

    private static List<JSONObject> toList(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    /** Items whose fields equal the given values (compared as strings), given as key, value pairs. */
    private static List<JSONObject> where(List<JSONObject> items, String... kv) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : items) {
            boolean ok = true;
            for (int i = 0; i < kv.length; i += 2) {
                ok &= o.optString(kv[i]).equals(kv[i + 1]);
            }
            if (ok) {
                out.add(o);
            }
        }
        return out;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        List<JSONObject> hits = where(items, key, value);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private static List<JSONObject> newest(List<JSONObject> oldestFirst) {
        List<JSONObject> out = new ArrayList<>(oldestFirst);
        Collections.reverse(out);
        return out;
    }

    private static List<JSONObject> first(List<JSONObject> items, int n) {
        return items.subList(0, Math.min(n, items.size()));
    }

    /** Page number "page" (0-based, default 0) of "row" items (default 10); past the end it is empty. */
    private static List<JSONObject> page(Req r, List<JSONObject> items) {
        int row = Math.max(0, r.num("row", 10)), from = Math.max(0, r.num("page", 0)) * row;
        return from >= items.size() ? new ArrayList<JSONObject>() : items.subList(from, Math.min(from + row, items.size()));
    }

    private static JSONArray arr(List<JSONObject> items, Shape shape) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(shape.of(o));
        }
        return a;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomKey() {
        return new BigInteger(128, random).toString(16);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        // A target such as "//Barrage/initConnect" parses as an authority, so the raw string is split here.
        String path = ex.getRequestURI().getScheme() != null ? ex.getRequestURI().getRawPath() : ex.getRequestURI().toString();
        path = path.replaceFirst("[?#].*", "").replaceAll("/+", "/").replaceFirst("^/", "");
        if (path.startsWith("img/") || path.startsWith("upload/")) {
            String name = path.substring(path.indexOf('/') + 1);
            File f = new File(DIR, "img/" + name);
            byte[] data = name.contains("/") ? null : path.startsWith("upload/") ? uploads.get(name)
                    : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            if (data == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
            }
            return;
        }
        String route = path.toLowerCase(Locale.ROOT);
        Character kind = kinds.get(route);
        JSONObject out = obj("err", 0, "msg", "");
        Req r = new Req();
        try {
            parse(ex, r);
            if (kind == null) {
                throw new Fail(1, "接口不存在");
            }
            String uid = r.get("uid");
            if (!uid.isEmpty() && !uid.equals("null") && !uid.equals("0")) {
                JSONObject u = find(users, "uid", uid);
                if (u == null || !md5(u.optString("key") + r.get("timestamp") + "sam").equals(r.get("key"))) {
                    throw new Fail(2, "登录已过期，请重新登录");
                }
                r.user = u;
            }
            Object result = routes.get(route).call(r);
            put(out, "msg", r.msg);
            if (kind != '-') {
                put(out, kind == 'L' ? "list" : "info", result);
            }
        } catch (Exception e) {
            if (!(e instanceof Fail)) {
                e.printStackTrace();
            }
            put(out, "err", e instanceof Fail ? ((Fail) e).err : 1);
            put(out, "msg", e instanceof Fail ? e.getMessage() : "服务器错误");
            if (kind != null && kind != '-') {
                put(out, kind == 'L' ? "list" : "info", kind == 'L' ? new JSONArray() : new JSONObject());
            }
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Merges query and body params (urlencoded or multipart with text fields and one file part). */
    private static void parse(HttpExchange ex, Req r) throws IOException {
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            // ISO-8859-1 maps bytes 1:1, so file bytes survive the string split.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                String name = head < 0 ? null : attr(part.substring(0, head), "name");
                if (name == null) {
                    continue;
                }
                String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String file = attr(part.substring(0, head), "filename");
                if (file != null) {
                    r.filePart = name;
                    r.fileName = file;
                    r.file = data.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    r.p.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static void form(Req r, String s) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                r.p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }
}
