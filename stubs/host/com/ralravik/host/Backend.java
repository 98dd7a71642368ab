// Stand-in for the shop's HTTP backend (test/start scope): an in-memory shop server that is also the JVM's HTTP proxy.
package com.ralravik.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The backend replacement. {@link #start()} binds 127.0.0.1 on a free port and points the JVM's
 * http/https proxy settings at it, so every URL the app opens comes here:
 * <ul>
 * <li>{@value #API_HOST}: the shop API, answered by path ({@code /api/<name>}) from the state in memory,
 * always HTTP 200 with the envelope {@code {"code","msg","data"}};</li>
 * <li>CONNECT (https): 403 and the connection is closed, so https fails as it does offline;</li>
 * <li>any other host: 502.</li>
 * </ul>
 * State is seeded from {@code stubs/host/backend-seed.json} (relative to the working directory).
 * All state is guarded by this object's monitor.
 */
public final class Backend {

    public static final String API_HOST = "api.shop.example";
    static final String SEED_FILE = "stubs/host/backend-seed.json";
    /** Where VERSION sends the app for the new APK. */
    static final String APK_PATH = "/download/ralravik.apk";
    /** The APK served there: 20 KB, so the download reports progress in steps. */
    static final byte[] APK = new byte[20 * 1024];

    private static final String[] PROXY_PROPERTIES = {
        "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"
    };

    /** One shop API endpoint: gets the decoded form, answers an envelope. Runs holding the Backend's lock. */
    interface Api {
        Reply call(Map<String, String> p);
    }

    /** The envelope the app's models read. */
    static final class Reply {
        final String code;
        final String msg;
        final Object data;

        Reply(String code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    static Reply ok(Object data) {
        return new Reply("200", "成功", data);
    }

    static Reply fail(String code, String msg) {
        return new Reply(code, msg, null);
    }

    static Reply needLogin() {
        return fail("401", "请先登录");
    }

    static final class User {
        String phone;
        String email;
        String password;
        String nickname;
        /** The token of the last login, or null. */
        String token;
        int user_id;
        /** "男", "女" or null. */
        String sex;
        /** "yyyy-MM-dd" or null. */
        String birthday;
        /** The avatar's URL (served from {@link #images} once uploaded), or null. */
        String head_img;
        int level_id;
        String integral;
        String couponAmount;
        List<Coupon> coupons = new ArrayList<Coupon>();
        List<Gift> gifts = new ArrayList<Gift>();
        /** Newest first, as the message list shows them. */
        List<Msg> messages = new ArrayList<Msg>();
        /** The cart: one item per goods (a claimed gift is an item of its own). */
        List<CartItem> cart = new ArrayList<CartItem>();
        List<Favorite> favorites = new ArrayList<Favorite>();
    }

    /** An order, with the fields and types of the app's order list (MyOrder.OrdersEntity). */
    static final class Order {
        String order_id;
        String order_code;
        String order_date;
        String order_amount;
        /** 3 cancelled, 5 unpaid, 6 to ship, 7 to receive, 8 to evaluate, 9 finished. */
        int order_type;
        int pay_way;
        List<OrderGoods> order_goods = new ArrayList<OrderGoods>();
        /** The owner (not sent to the app). */
        transient int owner;
    }

    static final class OrderGoods {
        int goods_id;
        String goods_name;
        String goods_img_url;
        String sale_price;
        String buy_total;
    }

    /**
     * A friend relation between two users: {@code from} asked {@code to}; pending until {@code to}
     * agrees. Each pair has at most one.
     */
    static final class Friendship {
        int id;
        int from;
        int to;
        boolean approved;
        String create_date;
        String approve_date;
    }

    /** One goods' review: {order_id, goods_id, point, content}. */
    static final class Review {
        String order_id;
        int goods_id;
        int point;
        String content;
    }

    /** A goods of the shop; goods of one spec_group are the colours and sizes of one product. */
    static final class Goods {
        String goods_id;
        String goods_name;
        String goods_image_url;
        String sale_price;
        String activity_price;
        String market_price;
        int stock;
        int sell_total;
        int comment_count;
        String category;
        String spec_group;
        String color_id;
        String color_Name;
        String size_id;
        String size_Name;
    }

    /** One line of a user's cart. */
    static final class CartItem {
        String pk_key;
        String goods_id;
        int amount;
        boolean gift;
        String userGiftId;
    }

    /** A goods a user favours. */
    static final class Favorite {
        String favorite_id;
        String goods_id;
    }

    /** A coupon of a user, in the shape COUPONLIST answers; type 1 usable, 3 expired (as the request's type). */
    static final class Coupon {
        int type;
        String coupon_code;
        String coupon_name;
        String coupon_type;
        int prefQuota;
        String coupon_desc;
        String start_time;
        String end_time;
    }

    /** A gift given to a user, in the shape GIFTLIST answers; state "available", "received" or "expired". */
    static final class Gift {
        String state;
        String gift_id;
        String goods_id;
        String activity_name;
        String gift_name;
        String gift_path;
        String gift_sale_price;
        String gift_price;
        String end_get_time;
    }

    /** A message to a user, in the shape GETMESSAGE answers. */
    static final class Msg {
        String msg_id;
        String msg_title;
        String msg_createTime;
        String msg_content;
        int msg_state;
    }

    // ---- state (guarded by this) ----
    private final Map<String, User> usersByPhone = new LinkedHashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    /** The code each phone may still use (consumed on success). */
    private final Map<String, String> pendingSmsCodes = new HashMap<String, String>();
    /** Every SMS "sent", in order: {phone, code}. */
    private final List<String[]> sentSms = new ArrayList<String[]>();
    /** Recipients of every mail "sent", in order. */
    private final List<String> sentMails = new ArrayList<String>();
    /** The name of every API endpoint called, in order. */
    private final List<String> calls = new ArrayList<String>();
    /** Images served on the API host, by path ("/img/..."). */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    /** The shop's goods, by goods_id, in the data file's order. */
    private final Map<String, Goods> goods = new LinkedHashMap<String, Goods>();
    /** The CMS pages SHOPPING answers, by page_code ("index", "faxian", "walked"). */
    private final Map<String, JsonArray> pages = new HashMap<String, JsonArray>();
    /** The version VERSION offers: version_no, must_update, update_info. */
    private JsonObject version;
    private final List<Review> reviews = new ArrayList<Review>();
    private final List<Friendship> friendships = new ArrayList<Friendship>();
    /** Each user's nights as GETSEVEN sends them (FriendData's sleepInfos entries), by user id. */
    private final Map<Integer, List<JsonObject>> nights = new HashMap<Integer, List<JsonObject>>();
    /** The sleep tips TIPS hands out, one a day in turn. */
    private final List<String> tips = new ArrayList<String>();
    /** The file parts of the request being answered (multipart only). */
    private List<Http.Part> uploads = Collections.emptyList();

    private final Map<String, Api> apis = new HashMap<String, Api>();
    private final Random random = new SecureRandom();
    private final Gson gson = new Gson();

    private ServerSocket server;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

    private Backend() {
        addApis();
        addUserApis();
        addListApis();
        addStartApis();
        addPillowApis();
        addPayApis();
        addSleepApis();
    }

    // ---- life cycle ----

    /** Starts a fresh backend seeded from the data file and makes it the JVM's http and https proxy. */
    public static Backend start() {
        final Backend b = new Backend();
        try {
            b.seed(new File(SEED_FILE));
            b.server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement failed to start", e);
        }
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                b.acceptLoop();
            }
        }, "backend-accept");
        accept.setDaemon(true);
        accept.start();
        String port = String.valueOf(b.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return b;
    }

    /** Stops the server, drops open connections and clears the proxy settings. */
    public void stop() {
        for (String key : PROXY_PROPERTIES) {
            System.clearProperty(key);
        }
        closeQuietly(server);
        synchronized (connections) {
            for (Socket s : connections) {
                closeQuietly(s);
            }
            connections.clear();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    // ---- what a test may read ----

    /** The last SMS code sent to this phone, or null if none was sent. */
    public synchronized String lastSmsCode(String phone) {
        for (int i = sentSms.size() - 1; i >= 0; i--) {
            if (sentSms.get(i)[0].equals(phone)) {
                return sentSms.get(i)[1];
            }
        }
        return null;
    }

    /** The recipient of the last mail sent, or null if none was sent. */
    public synchronized String lastEmailTo() {
        return sentMails.isEmpty() ? null : sentMails.get(sentMails.size() - 1);
    }

    /** Recipients of every mail sent so far, oldest first. */
    public synchronized List<String> sentMails() {
        return new ArrayList<String>(sentMails);
    }

    /** The current password of the user with this phone, or null for an unknown phone. */
    public synchronized String password(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.password;
    }

    /** The order as the order list sends it (JSON), or null for an unknown id. */
    public synchronized String order(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : gson.toJson(o);
    }

    /** The reviews stored for this order, as {goods_id, point, content}, in the order received. */
    public synchronized List<String[]> reviews(String orderId) {
        List<String[]> out = new ArrayList<String[]>();
        for (Review r : reviews) {
            if (r.order_id.equals(orderId)) {
                out.add(new String[] {String.valueOf(r.goods_id), String.valueOf(r.point), r.content});
            }
        }
        return out;
    }

    /** The ids of the messages the user with this phone still has, newest first. */
    public synchronized List<String> messageIds(String phone) {
        List<String> ids = new ArrayList<String>();
        for (Msg m : usersByPhone.get(phone).messages) {
            ids.add(m.msg_id);
        }
        return ids;
    }

    /** Makes VERSION offer this version (1 = a forced update) from now on. */
    public synchronized void offerVersion(String versionNo, int mustUpdate) {
        version.addProperty("version_no", versionNo);
        version.addProperty("must_update", mustUpdate);
    }

    /**
     * The friends list of the user with this phone as FRIENDSLIST sends it: "phone:status" per
     * friend (1 friends, 2 asked by this user, 3 asking this user), oldest relation first.
     */
    public synchronized List<String> friends(String phone) {
        List<String> out = new ArrayList<String>();
        User me = usersByPhone.get(phone);
        for (Friendship f : friendships) {
            if (me != null && (f.from == me.user_id || f.to == me.user_id)) {
                User other = userById(f.from == me.user_id ? f.to : f.from);
                out.add(other.phone + ":" + friendStatus(f, me));
            }
        }
        return out;
    }

    /** The nights GETSEVEN has for the user with this phone (JSON, as sent), newest first. */
    public synchronized List<String> nights(String phone) {
        List<String> out = new ArrayList<String>();
        List<JsonObject> all = nights.get(usersByPhone.get(phone).user_id);
        for (int i = 0; all != null && i < all.size(); i++) {
            out.add(all.get(i).toString());
        }
        return out;
    }

    /** Today's tip, as TIPS sends it. */
    public synchronized String tip() {
        return tips.get(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR) % tips.size());
    }

    /** The names of the API endpoints called so far ("findcode", ...), oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    // ---- the shop API: one entry per endpoint, path /api/<name> ----

    private void addApis() {
        api("findcode", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                String phone = p.get("phone");
                if (phone == null || !usersByPhone.containsKey(phone)) {
                    return fail("400", "该手机号未注册");
                }
                sendSms(phone);
                return ok(0);
            }
        });
        api("findpassword", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                String phone = p.get("phone");
                String code = p.get("validate_code");
                if (phone == null || code == null || !code.equals(pendingSmsCodes.get(phone))) {
                    return fail("400", "验证码错误");
                }
                User u = usersByPhone.get(phone);
                if (u == null) {
                    return fail("400", "该手机号未注册");
                }
                pendingSmsCodes.remove(phone);
                u.password = p.get("password");
                return ok(new JsonObject());
            }
        });
        api("emailfindpassword", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                String email = p.get("email");
                if (userByEmail(email) == null) {
                    return fail("400", "该邮箱未注册");
                }
                sentMails.add(email); // the reset mail
                return ok(0);
            }
        });
    }

    private void addUserApis() {
        api("memberinfo", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                JsonObject d = new JsonObject();
                d.addProperty("user_id", String.valueOf(u.user_id));
                d.addProperty("user_nick", u.nickname);
                d.addProperty("head_img", u.head_img);
                d.addProperty("sex", u.sex);
                d.addProperty("birthday", u.birthday);
                d.addProperty("level_id", u.level_id);
                d.addProperty("integral", u.integral);
                d.addProperty("couponAmount", u.couponAmount);
                return ok(d);
            }
        });
        api("modifymemberinfo", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                // an empty field leaves that value as it is
                String sex = p.get("sex");
                if (!isEmpty(sex) && !sex.equals("男") && !sex.equals("女")) {
                    return fail("400", "性别有误");
                }
                String birthday = p.get("birthday");
                if (!isEmpty(birthday) && !isDate(birthday)) {
                    return fail("400", "出生日期有误");
                }
                if (!isEmpty(p.get("head_img"))) {
                    u.head_img = p.get("head_img");
                }
                if (!isEmpty(p.get("user_nick"))) {
                    u.nickname = p.get("user_nick");
                }
                if (!isEmpty(sex)) {
                    u.sex = sex;
                }
                if (!isEmpty(birthday)) {
                    u.birthday = birthday;
                }
                return new Reply("200", "修改成功", new JsonObject());
            }
        });
        api("uploadinghead", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                Http.Part img = upload("img");
                if (img == null || img.data.length == 0) {
                    return fail("400", "请选择头像图片");
                }
                // a new path each time, so a cached old avatar is never shown for the new one
                String path = "/img/head/" + u.user_id + "-" + (images.size() + 1) + ".jpg";
                images.put(path, img.data);
                u.head_img = "http://" + API_HOST + path;
                return new Reply("200", "头像上传成功", 0);
            }
        });
        api("modifypassword", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                String newPassword = p.get("new_password");
                if (!u.password.equals(p.get("old_password"))) {
                    return fail("400", "原密码错误");
                }
                if (newPassword == null || !newPassword.matches("[0-9a-zA-Z]{6,16}")) {
                    return fail("400", "新密码须为6-16位字母或数字");
                }
                if (!newPassword.equals(p.get("confirm_password"))) {
                    return fail("400", "两次输入的新密码不一致");
                }
                u.password = newPassword;
                return new Reply("200", "密码修改成功", new JsonObject());
            }
        });
        api("orderevaluate", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                Order o = orders.get(p.get("order_id"));
                if (o == null || o.owner != u.user_id) {
                    return fail("400", "订单不存在");
                }
                if (o.order_type != 8) {
                    return fail("400", "该订单不能评价");
                }
                // three parallel lists, each one field joined with ","
                String[] ids = split(p.get("goods_id_list[]"));
                String[] points = split(p.get("point_list[]"));
                String[] contents = split(p.get("content_list[]"));
                if (ids.length != o.order_goods.size() || points.length != ids.length
                        || contents.length != ids.length) {
                    return fail("400", "请评价订单里的每件商品");
                }
                List<Review> got = new ArrayList<Review>();
                for (int i = 0; i < ids.length; i++) {
                    Review r = new Review();
                    r.order_id = o.order_id;
                    try {
                        r.goods_id = Integer.parseInt(ids[i].trim());
                        r.point = Integer.parseInt(points[i].trim());
                    } catch (NumberFormatException e) {
                        return fail("400", "评价有误");
                    }
                    r.content = contents[i];
                    if (!hasGoods(o, r.goods_id) || r.point < 1 || r.point > 5 || r.content.trim().isEmpty()) {
                        return fail("400", "评价有误");
                    }
                    got.add(r);
                }
                reviews.addAll(got);
                o.order_type = 9;
                return new Reply("200", "评价成功", 0);
            }
        });
    }

    private void addListApis() {
        api("couponlist", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                int type = "3".equals(p.get("type")) ? 3 : 1;
                List<Coupon> coupons = new ArrayList<Coupon>();
                for (Coupon c : u.coupons) {
                    if (c.type == type) {
                        coupons.add(c);
                    }
                }
                int page = pageNo(p);
                JsonObject data = new JsonObject();
                data.addProperty("total_item", coupons.size());
                data.addProperty("next_page", nextPage(coupons.size(), page));
                data.add("coupons", gson.toJsonTree(pageOf(coupons, page)));
                return ok(data);
            }
        });
        api("giftlist", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                int page = pageNo(p);
                JsonObject data = new JsonObject();
                if ("2".equals(p.get("type"))) {
                    // the records: expired gifts first, then received ones, paged together
                    List<Gift> records = new ArrayList<Gift>(giftsIn(u, "expired"));
                    records.addAll(giftsIn(u, "received"));
                    List<Gift> expired = new ArrayList<Gift>();
                    List<Gift> received = new ArrayList<Gift>();
                    for (Gift g : pageOf(records, page)) {
                        ("expired".equals(g.state) ? expired : received).add(g);
                    }
                    data.addProperty("total_items", records.size());
                    data.addProperty("next_page", nextPage(records.size(), page));
                    data.add("gifts_expired_list", gson.toJsonTree(expired));
                    data.add("gifts_recieved_list", gson.toJsonTree(received));
                } else {
                    List<Gift> gifts = giftsIn(u, "available");
                    data.addProperty("total_items", gifts.size());
                    data.addProperty("next_page", nextPage(gifts.size(), page));
                    data.add("gifts", gson.toJsonTree(pageOf(gifts, page)));
                }
                return ok(data);
            }
        });
        api("getmessage", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                int page = pageNo(p);
                JsonObject data = new JsonObject();
                data.addProperty("total_items", u.messages.size());
                data.addProperty("next_page", nextPage(u.messages.size(), page));
                data.add("messages", gson.toJsonTree(pageOf(u.messages, page)));
                return ok(data);
            }
        });
        api("deletemessage", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                for (Msg m : u.messages) {
                    if (m.msg_id.equals(p.get("msg_id"))) {
                        u.messages.remove(m); // msg_state -1: deleted
                        return ok(0);
                    }
                }
                return fail("400", "消息不存在");
            }
        });
        api("clearmessage", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                u.messages.clear();
                return ok(0);
            }
        });
    }

    /** What the app asks for as it starts: the splash ad, the version check, the CMS pages, the unread count. */
    private void addStartApis() {
        api("getsplashimg", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                JsonObject d = new JsonObject();
                d.addProperty("load_image", "http://" + API_HOST + "/img/splash.png");
                return ok(d);
            }
        });
        api("version", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                JsonObject d = version.deepCopy();
                d.addProperty("app_store_id", "http://" + API_HOST + APK_PATH);
                return ok(d);
            }
        });
        api("shopping", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                JsonArray page = pages.get(p.get("page_code"));
                return page == null ? fail("400", "页面不存在") : ok(page);
            }
        });
        api("messagecount", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                int unread = 0;
                for (Msg m : u.messages) {
                    if (m.msg_state == 0) {
                        unread++;
                    }
                }
                return ok(unread);
            }
        });
    }

    // ---- the smart pillow: friends who share their nights, and the nights ----

    private void addPillowApis() {
        api("friendslist", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                JsonArray list = new JsonArray();
                for (Friendship f : friendships) {
                    if (f.from == u.user_id || f.to == u.user_id) {
                        User other = userById(f.from == u.user_id ? f.to : f.from);
                        JsonObject e = new JsonObject();
                        e.addProperty("id", f.id);
                        e.addProperty("m_user_id", u.user_id);
                        e.addProperty("m_user_name", u.phone);
                        e.addProperty("s_user_id", other.user_id);
                        e.addProperty("s_user_name", other.phone);
                        e.addProperty("nick_name", other.nickname);
                        e.addProperty("head_img_url", other.head_img);
                        e.addProperty("status", friendStatus(f, u));
                        e.addProperty("create_date", f.create_date);
                        e.addProperty("approve_date", f.approve_date);
                        list.add(e);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("friendsList", list);
                return ok(d);
            }
        });
        api("searchinfo", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                User other = usersByPhone.get(p.get("s_user_name"));
                if (other == null) {
                    return fail("400", "该账号不存在");
                }
                JsonObject d = new JsonObject();
                d.addProperty("s_user_id", other.user_id);
                d.addProperty("nick_name", other.nickname);
                d.addProperty("head_img_url", other.head_img);
                Friendship f = friendship(u, other);
                if (f != null) {
                    d.addProperty("status", f.approved ? "approved" : "friend_request");
                }
                return ok(d);
            }
        });
        api("friendsadd", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                User other = usersByPhone.get(p.get("s_user_name"));
                if (other == null || !String.valueOf(other.user_id).equals(p.get("s_user_id"))) {
                    return fail("400", "该账号不存在");
                }
                if (other == u) {
                    return fail("400", "不能关注自己");
                }
                Friendship f = friendship(u, other);
                if (f != null) {
                    return fail("400", f.approved ? "你们已经是亲友了"
                            : f.from == u.user_id ? "已发出请求，请等待对方同意" : "对方已请求关注你，请先处理");
                }
                f = new Friendship();
                f.id = friendships.isEmpty() ? 1 : friendships.get(friendships.size() - 1).id + 1;
                f.from = u.user_id;
                f.to = other.user_id;
                f.create_date = now();
                friendships.add(f);
                return new Reply("200", "关注成功，等待对方同意", new JsonObject());
            }
        });
        api("cancelconcern", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                // cancels my request, ends a friendship, or refuses a request to me
                Friendship f = friendship(u, usersByPhone.get(p.get("s_user_name")));
                if (f == null) {
                    return fail("400", "你们还不是亲友");
                }
                friendships.remove(f);
                return new Reply("200", "操作成功", new JsonObject());
            }
        });
        api("agreeconcern", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                Friendship f = friendship(u, usersByPhone.get(p.get("s_user_name")));
                if (f == null || f.approved || f.to != u.user_id) {
                    return fail("400", "没有待同意的请求");
                }
                f.approved = true;
                f.approve_date = now();
                return new Reply("200", "已同意", new JsonObject());
            }
        });
        api("getseven", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                if (userByToken(p) == null) {
                    return needLogin();
                }
                List<JsonObject> all = null;
                try {
                    all = nights.get(Integer.valueOf(p.get("user_id")));
                } catch (NumberFormatException e) {
                    // no such user: no nights
                }
                // the last seven nights, newest first
                JsonArray list = new JsonArray();
                for (int i = 0; all != null && i < all.size() && i < 7; i++) {
                    list.add(all.get(i));
                }
                JsonObject d = new JsonObject();
                d.add("sleepInfos", list);
                return new Reply("200", list.size() == 0 ? "暂无睡眠数据" : "成功", d);
            }
        });
    }

    /** The tip of the day, and the upload of a night the app has scored (stored for GETSEVEN). */
    private void addSleepApis() {
        api("tips", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                if (userByToken(p) == null) {
                    return needLogin();
                }
                JsonObject tip = new JsonObject();
                tip.addProperty("id", tips.indexOf(tip()) + 1);
                tip.addProperty("tips_info", tip());
                tip.addProperty("create_date", now());
                JsonObject d = new JsonObject();
                d.add("tips_info", tip);
                return ok(d);
            }
        });
        api("sleepadd", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                JsonObject night = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().matches("app_key|user_token|cv|timestamp|sign")) {
                        night.addProperty(e.getKey(), e.getValue());
                    }
                }
                // the whole numbers of FriendData's night
                for (String key : new String[] {"fall_asleep_time", "all_sleep_time", "record_count", "wakeup_time",
                        "sleep_score", "avg_heart_ratio", "avg_breath_ratio"}) {
                    try {
                        night.addProperty(key, Integer.parseInt(p.get(key)));
                    } catch (NumberFormatException e) {
                        return fail("400", "参数错误：" + key);
                    }
                }
                if (isEmpty(p.get("begin_sleep_time"))) {
                    return fail("400", "参数错误：begin_sleep_time");
                }
                int count = 0;
                for (List<JsonObject> list : nights.values()) {
                    count += list.size();
                }
                night.addProperty("id", String.valueOf(count + 1));
                night.addProperty("user_id", u.user_id);
                night.addProperty("user_name", u.phone);
                night.addProperty("create_date", now());
                List<JsonObject> list = nights.get(u.user_id);
                if (list == null) {
                    list = new ArrayList<JsonObject>();
                    nights.put(u.user_id, list);
                }
                list.add(0, night); // the newest night
                return ok(new JsonObject());
            }
        });
    }

    /**
     * The pay requests of an unpaid order of this user: what the Alipay and WeChat SDKs are handed.
     * Paying happens on the phone; the order stays unpaid here, as the app never reports a payment.
     */
    private void addPayApis() {
        api("alipay", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                Order o = unpaidOrder(u, p.get("order_id"));
                if (o == null) {
                    return fail("400", "订单不存在或已支付");
                }
                JsonObject d = new JsonObject();
                d.addProperty("out_trade_no", o.order_code);
                d.addProperty("total_fee", o.order_amount);
                d.addProperty("subject", "订单" + o.order_code);
                d.addProperty("order_string", "out_trade_no=" + o.order_code + "&total_fee=" + o.order_amount
                        + "&subject=" + o.order_code + "&sign=" + Long.toHexString(random.nextLong()));
                return ok(d);
            }
        });
        api("weixinpay", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                if (u == null) {
                    return needLogin();
                }
                Order o = unpaidOrder(u, p.get("order_id"));
                if (o == null) {
                    return fail("400", "订单不存在或已支付");
                }
                JsonObject d = new JsonObject();
                d.addProperty("appid", "wx-shop");
                d.addProperty("partnerid", "1900000001");
                d.addProperty("prepayid", "wx" + o.order_code);
                d.addProperty("noncestr", Long.toHexString(random.nextLong()));
                d.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                d.addProperty("sign", Long.toHexString(random.nextLong()));
                return ok(d);
            }
        });
    }

    /** The user's order with this id if it waits for payment (type 5), else null. */
    private Order unpaidOrder(User u, String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.owner == u.user_id && o.order_type == 5 ? o : null;
    }

    private void api(String name, Api api) {
        apis.put("/api/" + name, api);
    }

    // ---- helpers for the endpoints (call with the lock held) ----

    /** Records a new random 6-digit code as sent to the phone and as the one it may use. */
    private String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        pendingSmsCodes.put(phone, code);
        sentSms.add(new String[] {phone, code});
        return code;
    }

    /** The file part of this name in the request being answered, or null. */
    private Http.Part upload(String name) {
        for (Http.Part part : uploads) {
            if (name.equals(part.name) && part.filename != null) {
                return part;
            }
        }
        return null;
    }

    private User userById(int id) {
        for (User u : usersByPhone.values()) {
            if (u.user_id == id) {
                return u;
            }
        }
        return null;
    }

    /** The relation between the two users, either way round, or null. */
    private Friendship friendship(User a, User b) {
        for (Friendship f : friendships) {
            if (a != null && b != null && (f.from == a.user_id && f.to == b.user_id
                    || f.from == b.user_id && f.to == a.user_id)) {
                return f;
            }
        }
        return null;
    }

    /** The status FriendsAdapter reads, seen from me: 1 friends, 2 I asked, 3 I am asked. */
    private static int friendStatus(Friendship f, User me) {
        return f.approved ? 1 : f.from == me.user_id ? 2 : 3;
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isDate(String s) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(s);
            return s.matches("\\d{4}-\\d{2}-\\d{2}");
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private static String[] split(String list) {
        return isEmpty(list) ? new String[0] : list.split(",", -1);
    }

    private static boolean hasGoods(Order o, int goodsId) {
        for (OrderGoods g : o.order_goods) {
            if (g.goods_id == goodsId) {
                return true;
            }
        }
        return false;
    }

    private User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : usersByPhone.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** Rows a list endpoint answers per page. */
    static final int PAGE_SIZE = 5;

    /** The request's 1-based page_no (1 when missing or malformed). */
    static int pageNo(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.get("page_no")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The rows of that page. */
    static <T> List<T> pageOf(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /** data.next_page: the following page when it has rows, else this page (the app then loads no more). */
    static int nextPage(int total, int page) {
        return page * PAGE_SIZE < total ? page + 1 : page;
    }

    private static List<Gift> giftsIn(User u, String state) {
        List<Gift> gifts = new ArrayList<Gift>();
        for (Gift g : u.gifts) {
            if (state.equals(g.state)) {
                gifts.add(g);
            }
        }
        return gifts;
    }

    /** The user whose token the request carries, or null (the endpoint then answers {@link #needLogin()}). */
    User userByToken(Map<String, String> p) {
        String token = p.get("user_token");
        return token == null || token.isEmpty() ? null : usersByToken.get(token);
    }

    /** Gives the user a new token, replacing the old one. */
    String issueToken(User u) {
        if (u.token != null) {
            usersByToken.remove(u.token);
        }
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        usersByToken.put(u.token, u);
        return u.token;
    }

    // ---- seed ----

    private void seed(File file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file), Http.UTF8);
        try {
            JsonObject root = new JsonParser().parse(in).getAsJsonObject();
            JsonArray users = root.getAsJsonArray("users");
            for (JsonElement e : users) {
                User u = gson.fromJson(e, User.class);
                usersByPhone.put(u.phone, u);
                if (u.user_id == 0) {
                    u.user_id = 10000 + usersByPhone.size(); // the seed may leave the id out
                }
                if (u.token != null) {
                    usersByToken.put(u.token, u);
                }
            }
            JsonArray seededOrders = root.getAsJsonArray("orders");
            for (int i = 0; seededOrders != null && i < seededOrders.size(); i++) {
                JsonObject e = seededOrders.get(i).getAsJsonObject();
                Order o = gson.fromJson(e, Order.class);
                o.owner = e.get("owner").getAsInt();
                orders.put(o.order_id, o);
            }
            for (JsonElement e : root.getAsJsonArray("goods")) {
                Goods g = gson.fromJson(e, Goods.class);
                goods.put(g.goods_id, g);
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("carts").entrySet()) {
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).cart.add(gson.fromJson(c, CartItem.class));
                }
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("favorites").entrySet()) {
                for (JsonElement f : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).favorites.add(gson.fromJson(f, Favorite.class));
                }
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("pages").entrySet()) {
                pages.put(e.getKey(), e.getValue().getAsJsonArray());
            }
            version = root.getAsJsonObject("version");
            // per user (by phone): coupons, gifts, messages
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("coupons").entrySet()) {
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).coupons.add(gson.fromJson(c, Coupon.class));
                }
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("gifts").entrySet()) {
                for (JsonElement g : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).gifts.add(gson.fromJson(g, Gift.class));
                }
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("messages").entrySet()) {
                for (JsonElement m : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).messages.add(gson.fromJson(m, Msg.class));
                }
            }
            JsonArray seededFriends = root.getAsJsonArray("friends");
            for (int i = 0; seededFriends != null && i < seededFriends.size(); i++) {
                Friendship f = gson.fromJson(seededFriends.get(i), Friendship.class);
                f.id = i + 1;
                friendships.add(f);
            }
            // nights newest first, each with its owner's id and account
            JsonArray seededNights = root.getAsJsonArray("nights");
            for (int i = 0; seededNights != null && i < seededNights.size(); i++) {
                JsonObject night = seededNights.get(i).getAsJsonObject();
                User owner = userById(night.get("user_id").getAsInt());
                night.addProperty("id", String.valueOf(i + 1));
                night.addProperty("user_name", owner.phone);
                List<JsonObject> list = nights.get(owner.user_id);
                if (list == null) {
                    list = new ArrayList<JsonObject>();
                    nights.put(owner.user_id, list);
                }
                list.add(night);
            }
            JsonArray seededTips = root.getAsJsonArray("tips");
            for (int i = 0; seededTips != null && i < seededTips.size(); i++) {
                tips.add(seededTips.get(i).getAsString());
            }
            for (List<JsonObject> list : nights.values()) {
                Collections.sort(list, new java.util.Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return b.get("begin_sleep_time").getAsString().compareTo(a.get("begin_sleep_time").getAsString());
                    }
                });
            }
        } finally {
            in.close();
        }
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return; // stopped
            }
            connections.add(s);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, "backend-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Answers the requests of one connection until either side closes it. */
    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                Http.Request r = Http.read(in, out);
                if (r == null) {
                    return;
                }
                if ("CONNECT".equals(r.method)) {
                    Http.write(out, 403, "Forbidden", "text/plain; charset=utf-8",
                            "https is not reachable here\n".getBytes(Http.UTF8), true);
                    return;
                }
                boolean close = r.wantsClose();
                if (API_HOST.equals(r.host) && r.path.startsWith("/img/")) {
                    byte[] image;
                    synchronized (this) {
                        image = images.get(r.path);
                    }
                    if (image == null) {
                        Http.write(out, 200, "OK", "image/png", placeholderImage(r.path), close);
                    } else {
                        Http.write(out, 200, "OK", "image/jpeg", image, close);
                    }
                } else if (API_HOST.equals(r.host) && r.path.equals(APK_PATH)) {
                    Http.write(out, 200, "OK", "application/vnd.android.package-archive", APK, close);
                } else if (API_HOST.equals(r.host)) {
                    byte[] json;
                    try {
                        json = answerApi(r);
                    } catch (RuntimeException e) {
                        e.printStackTrace(); // a bug in an endpoint: let the app see a failed call
                        Http.write(out, 500, "Internal Server Error", "text/plain; charset=utf-8",
                                (e + "\n").getBytes(Http.UTF8), true);
                        return;
                    }
                    Http.write(out, 200, "OK", "application/json; charset=utf-8", json, close);
                } else {
                    Http.write(out, 502, "Bad Gateway", "text/plain; charset=utf-8",
                            ("no such host here: " + r.host + "\n").getBytes(Http.UTF8), close);
                }
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // peer went away or sent garbage: drop the connection
        } finally {
            connections.remove(s);
            closeQuietly(s);
        }
    }

    private byte[] answerApi(Http.Request r) {
        Api api = apis.get(r.path);
        Reply reply;
        if (api == null) {
            reply = fail("404", "接口不存在");
        } else {
            Map<String, String> params = r.params();
            synchronized (this) {
                calls.add(r.path.substring("/api/".length()));
                uploads = r.parts();
                try {
                    reply = api.call(params);
                } finally {
                    uploads = Collections.emptyList();
                }
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", reply.code);
        envelope.addProperty("msg", reply.msg);
        if (reply.data != null) {
            envelope.add("data", gson.toJsonTree(reply.data));
        }
        return gson.toJson(envelope).getBytes(Http.UTF8);
    }

    /** Any other image the data names (banners, goods, the splash ad): a plain PNG of one colour taken from its path. */
    private static byte[] placeholderImage(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (path.hashCode() & 0xBFBFBF)));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
