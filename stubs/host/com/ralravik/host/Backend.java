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
import java.math.BigDecimal;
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
 * <li>CONNECT to {@value #WX_HOST}: WeChat's sign-in server, spoken over TLS with the certificate the build
 * makes for that host ({@code target/wechat}, trusted through {@code javax.net.ssl.trustStore}):
 * {@code /sns/oauth2/access_token} and {@code /sns/userinfo} for the data file's WeChat accounts;</li>
 * <li>any other CONNECT (https): 403 and the connection is closed, so https fails as it does offline;</li>
 * <li>{@value #GEO_HOST}{@value #GEO_PATH}: the Baidu LBS cloud's nearby search that NearbyShopFragment asks,
 * answered from the shops of the data file ({@code {"status","total","size","contents"}}, no envelope);</li>
 * <li>any other host: 502.</li>
 * </ul>
 * State is seeded from {@code stubs/host/backend-seed.json} (relative to the working directory).
 * All state is guarded by this object's monitor.
 */
public final class Backend {

    public static final String API_HOST = "api.shop.example";
    /** The Baidu LBS cloud host and the nearby search path that NearbyShopFragment names. */
    public static final String GEO_HOST = "api.map.baidu.com";
    static final String GEO_PATH = "/geosearch/v3/nearby";
    static final String SEED_FILE = "stubs/host/backend-seed.json";
    /** Where VERSION sends the app for the new APK. */
    static final String APK_PATH = "/download/ralravik.apk";
    /** The APK served there: 20 KB, so the download reports progress in steps. */
    public static final byte[] APK = new byte[20 * 1024];

    /** WeChat's sign-in server, and the key store (its key and certificate) and trust store the build makes for it. */
    public static final String WX_HOST = "api.weixin.qq.com";
    static final String WX_KEYSTORE = "target/wechat/server.p12";
    static final String WX_TRUSTSTORE = "target/wechat/trust.p12";
    static final String WX_STORE_PASSWORD = "changeit";

    private static final String[] PROXY_PROPERTIES = {
        "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"
    };

    /** One shop API endpoint: gets the decoded form, answers an envelope. Runs holding the Backend's lock. */
    interface Api {
        Reply call(Map<String, String> p);
    }

    /** An endpoint for a logged-in user: a missing or unknown user_token is answered 401. */
    abstract class UserApi implements Api {
        @Override
        public Reply call(Map<String, String> p) {
            User u = userByToken(p);
            return u == null ? needLogin() : call(u, p);
        }

        abstract Reply call(User u, Map<String, String> p);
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
        /** The invitation code given at registration, or null. */
        String invitation_code;
        List<Coupon> coupons = new ArrayList<Coupon>();
        List<Gift> gifts = new ArrayList<Gift>();
        /** Newest first, as the message list shows them. */
        List<Msg> messages = new ArrayList<Msg>();
        /** The cart: one item per goods (a claimed gift is an item of its own). */
        List<CartItem> cart = new ArrayList<CartItem>();
        List<Favorite> favorites = new ArrayList<Favorite>();
        /** The LeBi log, newest first, as INTEGRALLIST answers it. */
        List<IntegralLog> integral_logs = new ArrayList<IntegralLog>();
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
        /** The goods' total is order_amount; the coupon's and the LeBi's discount and the freight are yuan, to the cent. */
        String user_discount = "0";
        String order_freight = "0";
        String consignee;
        String phone;
        String delivery_info;
        String invoice_type;
        /** The carrier and its number once shipped, and its steps newest first (ORDERTRACK). */
        String express_name;
        String express_num;
        List<Logistics> logistics = new ArrayList<Logistics>();
    }

    /** One step of a shipment. */
    static final class Logistics {
        String arrive_time;
        String current_remark;
    }

    /** One line of a user's LeBi log: type 1 earned, 2 spent. */
    static final class IntegralLog {
        String create_date;
        String integral;
        int type;
        String remarks;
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

    /** A delivery address of a user, in the shape ADDRESSLIST answers (Address.DeliverysEntity). */
    static final class Delivery {
        int delivery_id;
        String consignee;
        String phone;
        String tel;
        String zip;
        String province;
        String city;
        String county;
        String address;
        /** 1 the user's default address, else 0. */
        int isDefault;
    }

    // ---- state (guarded by this) ----
    private final Map<String, User> usersByPhone = new LinkedHashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    /** Users who signed in with QQ or WeChat, by "qq:<openid>" / "wx:<openid>" (they have no phone). */
    private final Map<String, User> usersByUnionKey = new HashMap<String, User>();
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
    /** The hot words HOTSEARCH sends, from the data file. */
    private final List<String> hotWords = new ArrayList<String>();
    /** The words searched from each device (by device_id), newest first. */
    private final Map<String, List<String>> recentWords = new HashMap<String, List<String>>();
    /** The shops the geosearch finds, as the data file's "shops" hold them (location [lng, lat], bd09ll). */
    private final List<JsonObject> shops = new ArrayList<JsonObject>();
    /** The number of the next cart line ("CK…") or favourite ("F…") made here, past the seeded ones. */
    private int nextShopKey = 100;
    /** Each user's delivery addresses (by phone), in the order added. */
    private final Map<String, List<Delivery>> deliveries = new HashMap<String, List<Delivery>>();
    private int lastDeliveryId;
    /** The region tree CITYLIST sends: provinces, their cities, their counties, each {name, code, areas}. */
    private JsonArray regions;
    /** The WeChat accounts, by the sign-in code WeChat hands the app when that account approves. */
    private final Map<String, JsonObject> weChatAccounts = new HashMap<String, JsonObject>();
    /** The access tokens WeChat handed out, to their account. */
    private final Map<String, JsonObject> weChatTokens = new HashMap<String, JsonObject>();
    private javax.net.ssl.SSLContext weChatTls;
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
        addLoginApis();
        addGoodsApis();
        addCheckoutApis();
        addUserTabApis();
        addSearchApis();
        addSleepApis();
    }

    // ---- life cycle ----

    /** Starts a fresh backend seeded from the data file and makes it the JVM's http and https proxy. */
    public static Backend start() {
        final Backend b = new Backend();
        try {
            b.seed(new File(SEED_FILE));
            b.weChatTls = tls(new File(WX_KEYSTORE));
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
        System.setProperty("javax.net.ssl.trustStore", new File(WX_TRUSTSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", WX_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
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

    /** The invitation code the user with this phone registered with, or null. */
    public synchronized String invitationCode(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.invitation_code;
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

    /** Takes the first entry of this slot (pit_code) off this CMS page, as the shop's editors may. */
    public synchronized void takeOff(String pageCode, String pitCode) {
        JsonArray page = pages.get(pageCode);
        for (int i = 0; i < page.size(); i++) {
            if (pitCode.equals(page.get(i).getAsJsonObject().get("pit_code").getAsString())) {
                page.remove(i);
                return;
            }
        }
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

    /** The token of the last login of this account (a phone, or "qq:<openid>" / "wx:<openid>"), or null. */
    public synchronized String token(String account) {
        User u = usersByPhone.containsKey(account) ? usersByPhone.get(account) : usersByUnionKey.get(account);
        return u == null ? null : u.token;
    }

    /** The goods ids the user with this phone favours, oldest first. */
    public synchronized List<String> favoriteGoods(String phone) {
        List<String> ids = new ArrayList<String>();
        for (Favorite f : usersByPhone.get(phone).favorites) {
            ids.add(f.goods_id);
        }
        return ids;
    }

    /** The cart of the user with this phone: "goods_id×amount" per line ("…×1 gift" for a gift), in order. */
    public synchronized List<String> cartOf(String phone) {
        List<String> lines = new ArrayList<String>();
        for (CartItem c : usersByPhone.get(phone).cart) {
            lines.add(c.goods_id + "×" + c.amount + (c.gift ? " gift" : ""));
        }
        return lines;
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

    /** The names of the API endpoints called so far ("findcode", ..., WeChat's "sns/userinfo"), oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** The gifts in the cart of the user with this phone (their gift ids), in the cart's order. */
    public synchronized List<String> giftsInCart(String phone) {
        List<String> ids = new ArrayList<String>();
        for (CartItem item : usersByPhone.get(phone).cart) {
            if (item.gift) {
                ids.add(item.userGiftId);
            }
        }
        return ids;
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
        api("memberinfo", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                JsonObject d = new JsonObject();
                d.addProperty("user_id", String.valueOf(u.user_id));
                d.addProperty("user_nick", u.nickname);
                d.addProperty("head_img", u.head_img);
                d.addProperty("sex", u.sex);
                d.addProperty("birthday", u.birthday);
                d.addProperty("level_id", u.level_id);
                d.addProperty("integral", isEmpty(u.integral) ? "0" : u.integral);
                int usable = 0; // the coupons 我的优惠券 lists as usable
                for (Coupon c : u.coupons) {
                    usable += c.type == 1 ? 1 : 0;
                }
                d.addProperty("couponAmount", String.valueOf(usable));
                return ok(d);
            }
        });
        api("modifymemberinfo", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("uploadinghead", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("modifypassword", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("orderevaluate", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("couponlist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("giftlist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("getmessage", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                int page = pageNo(p);
                JsonObject data = new JsonObject();
                data.addProperty("total_items", u.messages.size());
                data.addProperty("next_page", nextPage(u.messages.size(), page));
                data.add("messages", gson.toJsonTree(pageOf(u.messages, page)));
                return ok(data);
            }
        });
        api("deletemessage", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                for (Msg m : u.messages) {
                    if (m.msg_id.equals(p.get("msg_id"))) {
                        u.messages.remove(m); // msg_state -1: deleted
                        return ok(0);
                    }
                }
                return fail("400", "消息不存在");
            }
        });
        api("clearmessage", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("messagecount", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("friendslist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("searchinfo", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("friendsadd", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("cancelconcern", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                // cancels my request, ends a friendship, or refuses a request to me
                Friendship f = friendship(u, usersByPhone.get(p.get("s_user_name")));
                if (f == null) {
                    return fail("400", "你们还不是亲友");
                }
                friendships.remove(f);
                return new Reply("200", "操作成功", new JsonObject());
            }
        });
        api("agreeconcern", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
        api("sleepadd", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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
                // _long carries the analysis's flag (1: too long), _short the sleep time's deduction either way
                String sleepTime = p.get("sleep_time_decrease_scale_short");
                boolean tooLong = "1".equals(p.get("sleep_time_decrease_scale_long"));
                night.addProperty("sleep_time_decrease_scale_long", tooLong ? sleepTime : "0");
                night.addProperty("sleep_time_decrease_scale_short", tooLong ? "0" : sleepTime);
                night.addProperty("sleep_score_desc", describe(night));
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

    /** The deductions a night's description names, and what it says of each. */
    private static final String[][] DEDUCTIONS = {
        {"heart_high_decrease_scale", "心跳偏快"}, {"heart_low_decrease_scale", "心跳偏慢"},
        {"breath_high_decrease_scale", "呼吸偏快"}, {"breath_low_decrease_scale", "呼吸偏慢"},
        {"heart_stop_decrease_scale", "有心跳暂停"}, {"breath_stop_decrease_scale", "有呼吸暂停"},
        {"sleep_time_decrease_scale_long", "睡得太久"}, {"sleep_time_decrease_scale_short", "睡得太少"},
        {"leave_bed_decrease_scale", "起夜多"}, {"wake_cnt_decrease_scale", "容易醒"},
        {"body_move_decrease_scale", "睡不安稳"}, {"perc_deep_decrease_scale", "深睡少"},
        {"fall_asleep_time_decrease_scale", "入睡慢"}, {"start_time_decrease_scale", "睡得晚"},
    };

    /** A night's sleep_score_desc: what the score says, then its two largest deductions, e.g. "睡眠尚可，入睡慢，睡得晚". */
    private static String describe(JsonObject night) {
        int score = night.get("sleep_score").getAsInt();
        StringBuilder desc = new StringBuilder(score >= 80 ? "睡得很好" : score >= 60 ? "睡眠尚可" : "睡得不好");
        List<String[]> taken = new ArrayList<String[]>();
        for (String[] d : DEDUCTIONS) {
            JsonElement value = night.get(d[0]);
            if (value != null && !value.isJsonNull() && value.getAsDouble() > 0) {
                taken.add(new String[] {value.getAsString(), d[1]});
            }
        }
        Collections.sort(taken, new java.util.Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Double.compare(Double.parseDouble(b[0]), Double.parseDouble(a[0]));
            }
        });
        for (int i = 0; i < taken.size() && i < 2; i++) {
            desc.append('，').append(taken.get(i)[1]);
        }
        return desc.toString();
    }

    /**
     * The pay requests of an unpaid order of this user: what the Alipay and WeChat SDKs are handed.
     * Paying happens on the phone; the order stays unpaid here, as the app never reports a payment.
     */
    private void addPayApis() {
        api("alipay", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Order o = unpaidOrder(u, p.get("order_id"));
                if (o == null) {
                    return fail("400", "订单不存在或已支付");
                }
                JsonObject d = new JsonObject();
                d.addProperty("out_trade_no", o.order_code);
                d.addProperty("total_fee", payAmount(o));
                d.addProperty("subject", "订单" + o.order_code);
                d.addProperty("order_string", "out_trade_no=" + o.order_code + "&total_fee=" + payAmount(o)
                        + "&subject=" + o.order_code + "&sign=" + Long.toHexString(random.nextLong()));
                return ok(d);
            }
        });
        api("weixinpay", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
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

    /**
     * Sign-in and registration: password login, the register SMS code, register, and QQ / WeChat
     * login (the user of that openid is found or created). Every login gives a new token.
     */
    private void addLoginApis() {
        api("dologin", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = usersByPhone.get(p.get("user_name"));
                if (u == null) {
                    return fail("400", "该手机号未注册");
                }
                if (!u.password.equals(p.get("password"))) {
                    return fail("400", "密码错误");
                }
                return new Reply("200", "登录成功", tokenData(u));
            }
        });
        api("registcode", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                String phone = p.get("phone");
                if (isEmpty(phone)) {
                    return fail("400", "请输入手机号");
                }
                if (usersByPhone.containsKey(phone)) {
                    return fail("400", "该手机号已注册");
                }
                sendSms(phone);
                return ok(0);
            }
        });
        api("register", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                String phone = p.get("user_name");
                if (isEmpty(phone) || usersByPhone.containsKey(phone)) {
                    return fail("400", "该手机号已注册");
                }
                String code = p.get("verify_code");
                if (code == null || !code.equals(pendingSmsCodes.get(phone))) {
                    return fail("400", "验证码错误");
                }
                pendingSmsCodes.remove(phone);
                User u = newUser(phone);
                u.phone = phone;
                u.password = p.get("password");
                u.invitation_code = p.get("invitation_code");
                usersByPhone.put(phone, u);
                return new Reply("200", "注册成功", tokenData(u));
            }
        });
        api("qqlogin", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                return unionLogin("qq:", p);
            }
        });
        api("wxlogin", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                return unionLogin("wx:", p);
            }
        });
    }

    /**
     * The goods screen and the cart: GOODSINFO (a guest may look), GOODSINFOH5, favourites added and
     * cancelled, and the cart (ADDCART adds goods or changes a line by a delta, REMOVECART takes the
     * sku codes joined with ","). The cart endpoints answer the whole cart as GETCARTDATA does.
     */
    private void addGoodsApis() {
        api("goodsinfo", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                Goods g = goods.get(p.get("goods_id"));
                if (g == null) {
                    return fail("400", "商品不存在或已下架");
                }
                Favorite f = favoriteOf(userByToken(p), g.goods_id);
                JsonObject d = goodsJson(g);
                d.addProperty("is_favorite", f != null);
                d.addProperty("favorite_id", f == null ? "" : f.favorite_id);
                JsonArray images = new JsonArray();
                JsonObject image = new JsonObject();
                image.addProperty("goods_id", g.goods_id);
                image.addProperty("pic_thumb", g.goods_image_url);
                image.addProperty("pic_image", g.goods_image_url);
                images.add(image);
                d.add("main_images", images);
                // the product's colours and sizes, and its other goods (one per colour and size)
                JsonArray colors = new JsonArray();
                JsonArray sizes = new JsonArray();
                JsonArray related = new JsonArray();
                Set<String> seen = new HashSet<String>();
                for (Goods other : goods.values()) {
                    if (!other.spec_group.equals(g.spec_group)) {
                        continue;
                    }
                    if (seen.add("c" + other.color_id)) {
                        JsonObject c = new JsonObject();
                        c.addProperty("color_id", other.color_id);
                        c.addProperty("color_Name", other.color_Name);
                        c.addProperty("color_img", other.goods_image_url);
                        colors.add(c);
                    }
                    if (seen.add("s" + other.size_id)) {
                        JsonObject z = new JsonObject();
                        z.addProperty("size_id", other.size_id);
                        z.addProperty("size_Name", other.size_Name);
                        sizes.add(z);
                    }
                    if (other != g) {
                        related.add(goodsJson(other));
                    }
                }
                d.add("colors", colors);
                d.add("sizes", sizes);
                d.add("related_goods", related);
                return ok(d);
            }
        });
        api("goodsinfoh5", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                Goods g = goods.get(p.get("goods_id"));
                if (g == null) {
                    return fail("400", "商品不存在或已下架");
                }
                JsonObject d = new JsonObject();
                d.addProperty("desc_image_h5code", "<html><body><p>" + g.goods_name + "</p><img src=\""
                        + g.goods_image_url + "\" width=\"100%\"/></body></html>");
                d.addProperty("goods_param_h5code", "<html><body><table><tr><td>品名</td><td>" + g.goods_name
                        + "</td></tr><tr><td>颜色</td><td>" + g.color_Name + "</td></tr><tr><td>尺码</td><td>"
                        + g.size_Name + "</td></tr></table></body></html>");
                return ok(d);
            }
        });
        api("favoriteadd", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Goods g = goods.get(p.get("goods_id"));
                if (g == null) {
                    return fail("400", "商品不存在或已下架");
                }
                if (favoriteOf(u, g.goods_id) == null) {
                    Favorite f = new Favorite();
                    f.favorite_id = "F" + nextShopKey++;
                    f.goods_id = g.goods_id;
                    u.favorites.add(f);
                }
                return new Reply("200", "收藏成功", 0);
            }
        });
        api("cancelfavorite", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                // by favorite_id; the goods screen, which may not know it yet, also sends goods_id
                String id = p.get("favorite_id");
                for (Favorite f : u.favorites) {
                    if (isEmpty(id) ? f.goods_id.equals(p.get("goods_id")) : f.favorite_id.equals(id)) {
                        u.favorites.remove(f);
                        return new Reply("200", "取消关注成功", 0);
                    }
                }
                return fail("400", "未关注该商品");
            }
        });
        api("addcart", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Goods g = goods.get(p.get("sku_code"));
                if (g == null) {
                    return fail("400", "商品不存在或已下架");
                }
                int num;
                try {
                    num = Integer.parseInt(p.get("sku_num"));
                } catch (NumberFormatException e) {
                    return fail("400", "数量有误");
                }
                CartItem line = null;
                for (CartItem c : u.cart) {
                    if (!c.gift && c.goods_id.equals(g.goods_id)) {
                        line = c;
                    }
                }
                int amount = (line == null ? 0 : line.amount) + num;
                if (num == 0 || amount < 1) {
                    return fail("400", "数量不能少于1件");
                }
                if (amount > g.stock) {
                    return fail("400", "库存不足");
                }
                if (line == null) {
                    line = new CartItem();
                    line.pk_key = "CK" + nextShopKey++;
                    line.goods_id = g.goods_id;
                    u.cart.add(line);
                }
                line.amount = amount;
                return ok(cartJson(u));
            }
        });
        api("getcartdata", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                User u = userByToken(p);
                return u == null ? needLogin() : ok(cartJson(u));
            }
        });
        api("removecart", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                List<String> skus = java.util.Arrays.asList(split(p.get("cipks[]")));
                if (skus.isEmpty()) {
                    return fail("400", "请选择要删除的商品");
                }
                // the app offers no way to delete a gift line
                for (java.util.Iterator<CartItem> it = u.cart.iterator(); it.hasNext();) {
                    CartItem c = it.next();
                    if (!c.gift && skus.contains(c.goods_id)) {
                        it.remove();
                    }
                }
                return ok(cartJson(u));
            }
        });
    }

    /** QQ or WeChat login: finds or creates the user of union_user_key, with the profile the app sends. */
    private Reply unionLogin(String prefix, Map<String, String> p) {
        if (isEmpty(p.get("union_user_key"))) {
            return fail("400", "授权信息有误");
        }
        String key = prefix + p.get("union_user_key");
        User u = usersByUnionKey.get(key);
        if (u == null) {
            u = newUser(p.get("nick_name"));
            u.password = ""; // none: the account signs in through QQ / WeChat only
            u.sex = isEmpty(p.get("sex")) ? null : p.get("sex");
            u.head_img = isEmpty(p.get("headimgurl")) ? null : p.get("headimgurl");
            usersByUnionKey.put(key, u);
        }
        return new Reply("200", "登录成功", tokenData(u));
    }

    /** A new user with the next free id and nothing yet. */
    private User newUser(String nickname) {
        int id = 10000;
        for (User u : usersByPhone.values()) {
            id = Math.max(id, u.user_id);
        }
        for (User u : usersByUnionKey.values()) {
            id = Math.max(id, u.user_id);
        }
        User u = new User();
        u.user_id = id + 1;
        u.nickname = nickname;
        u.integral = "0";
        return u;
    }

    /** The data of a login or register answer: a new token for the user. */
    private JsonObject tokenData(User u) {
        JsonObject d = new JsonObject();
        d.addProperty("user_token", issueToken(u));
        d.addProperty("user_id", u.user_id);
        return d;
    }

    /** The user's favourite of this goods, or null (also for a guest). */
    private static Favorite favoriteOf(User u, String goodsId) {
        for (int i = 0; u != null && i < u.favorites.size(); i++) {
            if (u.favorites.get(i).goods_id.equals(goodsId)) {
                return u.favorites.get(i);
            }
        }
        return null;
    }

    // ---- checkout: the bill of the cart, addresses and the region tree ----

    /** 100 LeBi pay one yuan. */
    static final int LEBI_PER_YUAN = 100;

    /** The delivery addresses of the user with this phone, as "id:consignee:region address:isDefault", in order. */
    public synchronized List<String> addresses(String phone) {
        List<String> out = new ArrayList<String>();
        for (Delivery d : deliveriesOf(phone)) {
            out.add(d.delivery_id + ":" + d.consignee + ":" + d.province + d.city + d.county + d.address + ":" + d.isDefault);
        }
        return out;
    }

    /** The ids of the orders of the user with this phone, oldest first. */
    public synchronized List<String> orderIds(String phone) {
        List<String> out = new ArrayList<String>();
        User u = usersByPhone.get(phone);
        for (Order o : orders.values()) {
            if (u != null && o.owner == u.user_id) {
                out.add(o.order_id);
            }
        }
        return out;
    }

    /** What the user's cart costs: its goods, the coupon and the LeBi taken off, and what is left to pay. */
    static final class Bill {
        final JsonArray pros = new JsonArray();
        final List<OrderGoods> goods = new ArrayList<OrderGoods>();
        BigDecimal items = BigDecimal.ZERO;
        final BigDecimal express = BigDecimal.ZERO;
        Coupon coupon;
        BigDecimal couponMoney = BigDecimal.ZERO;
        int userIntegral;
        int canuseIntegral;
        BigDecimal canuseMoney = BigDecimal.ZERO;
        boolean useIntegral;

        BigDecimal discount() {
            return couponMoney.add(useIntegral ? canuseMoney : BigDecimal.ZERO);
        }

        BigDecimal needpay() {
            return items.add(express).subtract(discount());
        }
    }

    /**
     * Bills the user's cart with the coupon of this code ("" for none) and the LeBi if asked; a
     * Reply to send instead when the cart is empty or the code is no usable coupon of the user.
     */
    private Object bill(User u, String couponCode, boolean useIntegral) {
        if (u.cart.isEmpty()) {
            return fail("400", "购物车是空的");
        }
        Bill b = new Bill();
        for (CartItem item : u.cart) {
            Goods g = goods.get(item.goods_id);
            String price = item.gift ? "0.00"
                    : isEmpty(g.activity_price) || new BigDecimal(g.activity_price).signum() == 0 ? g.sale_price : g.activity_price;
            JsonObject pro = new JsonObject();
            pro.addProperty("item_code", g.goods_id);
            pro.addProperty("sku_code", g.goods_id);
            pro.addProperty("item_name", g.goods_name);
            JsonArray props = new JsonArray();
            props.add(g.size_Name);
            props.add(g.color_Name);
            pro.add("sku_props_nv", props);
            pro.addProperty("buy_price", price);
            pro.addProperty("sale_price", g.sale_price);
            pro.addProperty("market_price", g.market_price);
            pro.addProperty("item_img_url", g.goods_image_url);
            pro.addProperty("sku_num", String.valueOf(item.amount));
            b.pros.add(pro);
            OrderGoods og = new OrderGoods();
            og.goods_id = Integer.parseInt(g.goods_id);
            og.goods_name = g.goods_name;
            og.goods_img_url = g.goods_image_url;
            og.sale_price = price;
            og.buy_total = String.valueOf(item.amount);
            b.goods.add(og);
            b.items = b.items.add(new BigDecimal(price).multiply(BigDecimal.valueOf(item.amount)));
        }
        if (!isEmpty(couponCode)) {
            for (Coupon c : u.coupons) {
                if (c.type == 1 && couponCode.equals(c.coupon_code)) {
                    b.coupon = c;
                }
            }
            if (b.coupon == null) {
                return fail("400", "优惠券不存在或已失效");
            }
            b.couponMoney = BigDecimal.valueOf(b.coupon.prefQuota).min(b.items);
        }
        // the LeBi may pay what is left after the coupon, at most all the user has
        b.userIntegral = isEmpty(u.integral) ? 0 : Integer.parseInt(u.integral);
        long payable = b.items.add(b.express).subtract(b.couponMoney).movePointRight(2).longValue();
        b.canuseIntegral = (int) Math.min(b.userIntegral, payable * LEBI_PER_YUAN / 100);
        b.canuseMoney = BigDecimal.valueOf(b.canuseIntegral).divide(BigDecimal.valueOf(LEBI_PER_YUAN), 2, BigDecimal.ROUND_DOWN);
        b.useIntegral = useIntegral && b.canuseIntegral > 0;
        return b;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private List<Delivery> deliveriesOf(String phone) {
        List<Delivery> list = deliveries.get(phone);
        if (list == null) {
            list = new ArrayList<Delivery>();
            deliveries.put(phone, list);
        }
        return list;
    }

    /** The user's address with this delivery_id, or null. */
    private Delivery delivery(User u, String id) {
        for (Delivery d : deliveriesOf(u.phone)) {
            if (String.valueOf(d.delivery_id).equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** What one goods costs now: its activity price when it has one above 0, else its sale price. */
    private static double payPrice(Goods g) {
        return isEmpty(g.activity_price) || Double.parseDouble(g.activity_price) <= 0
                ? Double.parseDouble(g.sale_price) : Double.parseDouble(g.activity_price);
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }

    /** The goods' own fields as GoodsDetail reads them (all Strings; style_no is the product, its spec_group). */
    private static JsonObject goodsJson(Goods g) {
        JsonObject d = new JsonObject();
        d.addProperty("goods_id", g.goods_id);
        d.addProperty("style_no", g.spec_group);
        d.addProperty("goods_name", g.goods_name);
        d.addProperty("sale_price", g.sale_price);
        d.addProperty("act_price", g.activity_price);
        d.addProperty("market_price", g.market_price);
        d.addProperty("sell_total", String.valueOf(g.sell_total));
        d.addProperty("stock", String.valueOf(g.stock));
        // one LeBi per whole yuan paid
        d.addProperty("goods_integral", String.valueOf((int) payPrice(g)));
        d.addProperty("color_id", g.color_id);
        d.addProperty("color_name", g.color_Name);
        d.addProperty("size_id", g.size_id);
        d.addProperty("size_name", g.size_Name);
        return d;
    }

    /**
     * The cart as CartData reads it: all lines in one shop group (the app shows cart_list[0]); a line
     * is priced at its sale price, the discount is what activity prices take off, a gift costs nothing.
     */
    private JsonObject cartJson(User u) {
        JsonArray items = new JsonArray();
        double pay = 0;
        double discount = 0;
        for (CartItem c : u.cart) {
            Goods g = goods.get(c.goods_id);
            double now = c.gift ? 0 : payPrice(g);
            double original = c.gift ? 0 : Double.parseDouble(g.sale_price);
            JsonObject e = new JsonObject();
            e.addProperty("pk_key", c.pk_key);
            e.addProperty("user_name", u.phone);
            e.addProperty("item_code", g.spec_group);
            e.addProperty("item_name", g.goods_name);
            e.addProperty("sku_code", g.goods_id);
            e.addProperty("amount", String.valueOf(c.amount));
            e.addProperty("original_price", money(original));
            e.addProperty("now_price", money(now));
            e.addProperty("market_price", g.market_price);
            e.addProperty("item_pay_total", money(now * c.amount));
            e.addProperty("item_discount_total", money((original - now) * c.amount));
            e.addProperty("item_pic_url", g.goods_image_url);
            JsonArray props = new JsonArray();
            props.add("尺码:" + g.size_Name);
            props.add("颜色:" + g.color_Name);
            e.add("sku_props_nv", props);
            e.addProperty("gift", c.gift);
            e.addProperty("userGift", c.gift);
            e.addProperty("userGiftId", c.userGiftId);
            items.add(e);
            pay += now * c.amount;
            discount += (original - now) * c.amount;
        }
        JsonObject shop = new JsonObject();
        shop.addProperty("shop_code", "ralravik");
        shop.addProperty("shop_name", "商城");
        shop.addProperty("user_name", u.phone);
        shop.addProperty("checkout_discount_money", money(discount));
        shop.addProperty("checkout_pay_money", money(pay));
        shop.add("cart_item_list", items);
        JsonArray shops = new JsonArray();
        shops.add(shop);
        JsonObject d = new JsonObject();
        d.addProperty("user_name", u.phone);
        d.addProperty("checkout_discount_money", money(discount));
        d.addProperty("checkout_pay_money", money(pay));
        d.add("cart_list", shops);
        return d;
    }

    /** Fills the address from the request; false when a field the address needs is empty. */
    private static boolean fill(Delivery d, Map<String, String> p) {
        for (String key : new String[] {"consignee", "phone", "province", "city", "county", "address"}) {
            if (isEmpty(p.get(key))) {
                return false;
            }
        }
        d.consignee = p.get("consignee");
        d.phone = p.get("phone");
        d.tel = p.get("tel");
        d.zip = p.get("zip");
        d.province = p.get("province");
        d.city = p.get("city");
        d.county = p.get("county");
        d.address = p.get("address");
        return true;
    }

    /** Makes the address the user's default ("1") or not; a new default takes over from the old one. */
    private void setDefault(User u, Delivery d, String isDefault) {
        if ("1".equals(isDefault)) {
            for (Delivery other : deliveriesOf(u.phone)) {
                other.isDefault = 0;
            }
        }
        d.isDefault = "1".equals(isDefault) ? 1 : 0;
    }

    private void addCheckoutApis() {
        api("confirm", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Object billed = bill(u, p.get("coupon_code"), "1".equals(p.get("is_use_integral")));
                if (billed instanceof Reply) {
                    return (Reply) billed;
                }
                Bill b = (Bill) billed;
                // the address picked (by id), else the default one, else the first; none when the user has none
                Delivery d = delivery(u, p.get("delivery_address.id"));
                for (Delivery each : deliveriesOf(u.phone)) {
                    if (d == null && each.isDefault == 1) {
                        d = each;
                    }
                }
                if (d == null && !deliveriesOf(u.phone).isEmpty()) {
                    d = deliveriesOf(u.phone).get(0);
                }
                JsonObject data = new JsonObject();
                if (d != null) {
                    JsonObject a = gson.toJsonTree(d).getAsJsonObject();
                    a.remove("delivery_id");
                    a.addProperty("id", String.valueOf(d.delivery_id));
                    a.addProperty("isDefault", String.valueOf(d.isDefault));
                    data.add("delivery_address", a);
                }
                data.add("checked_pros", b.pros);
                data.addProperty("user_integral", b.userIntegral);
                data.addProperty("canuse_integral", b.canuseIntegral);
                data.addProperty("canuse_integral_money", money(b.canuseMoney));
                data.addProperty("is_use_integral", b.useIntegral);
                if (b.coupon != null) {
                    data.addProperty("coupon_code", b.coupon.coupon_code);
                }
                data.addProperty("discount_coupon_price", money(b.couponMoney));
                data.addProperty("discount_integral_price", money(b.useIntegral ? b.canuseMoney : BigDecimal.ZERO));
                data.addProperty("sum_item_price", money(b.items));
                data.addProperty("sum_express_charges", money(b.express));
                data.addProperty("sum_discount_price", money(b.discount()));
                data.addProperty("sum_needpay_price", money(b.needpay()));
                return ok(data);
            }
        });
        api("submitorder", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Object billed = bill(u, p.get("coupon_code"), "1".equals(p.get("use_integral")));
                if (billed instanceof Reply) {
                    return (Reply) billed;
                }
                Bill b = (Bill) billed;
                for (String key : new String[] {"consignee", "phone", "province", "address"}) {
                    if (isEmpty(p.get("delivery_address." + key))) {
                        return fail("400", "请选择收货地址");
                    }
                }
                String payWay = p.get("pay_way");
                if (!"105".equals(payWay) && !"106".equals(payWay)) {
                    return fail("400", "请选择支付方式");
                }
                // the cart becomes an unpaid order; the coupon and the LeBi it uses are spent
                int id = 0;
                for (String orderId : orders.keySet()) {
                    id = Math.max(id, orderId.matches("\\d{1,9}") ? Integer.parseInt(orderId) : 0);
                }
                Order o = new Order();
                o.order_id = String.valueOf(id + 1);
                o.order_date = now();
                o.order_code = "D" + o.order_date.replaceAll("\\D", "") + o.order_id;
                o.order_amount = money(b.items);
                o.user_discount = money(b.discount());
                o.order_freight = money(b.express);
                o.consignee = p.get("delivery_address.consignee");
                o.phone = p.get("delivery_address.phone");
                o.delivery_info = p.get("delivery_address.province") + " " + p.get("delivery_address.city") + " "
                        + p.get("delivery_address.county") + " " + p.get("delivery_address.address");
                o.invoice_type = p.get("fapiao_title");
                o.order_type = 5;
                o.pay_way = Integer.parseInt(payWay);
                o.order_goods.addAll(b.goods);
                o.owner = u.user_id;
                orders.put(o.order_id, o);
                u.cart.clear();
                u.coupons.remove(b.coupon);
                if (b.useIntegral) {
                    u.integral = String.valueOf(b.userIntegral - b.canuseIntegral);
                }
                JsonObject data = new JsonObject();
                data.addProperty("order_id", o.order_id);
                data.addProperty("order_code", o.order_code);
                data.addProperty("order_need_pay_money", payAmount(o));
                return new Reply("200", "下单成功", data);
            }
        });
        api("addresslist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                JsonObject data = new JsonObject();
                data.addProperty("total_item", deliveriesOf(u.phone).size());
                data.addProperty("next_page", 1);
                data.add("deliverys", gson.toJsonTree(deliveriesOf(u.phone)));
                return ok(data);
            }
        });
        api("citylist", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                return ok(regions);
            }
        });
        api("addaddress", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Delivery d = new Delivery();
                if (!fill(d, p)) {
                    return fail("400", "请填写完整的收货地址");
                }
                d.delivery_id = ++lastDeliveryId;
                setDefault(u, d, p.get("isDefault"));
                deliveriesOf(u.phone).add(d);
                return new Reply("200", "添加成功", 0);
            }
        });
        api("editaddress", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Delivery d = delivery(u, p.get("delivery_id"));
                if (d == null) {
                    return fail("400", "地址不存在");
                }
                if (!fill(d, p)) {
                    return fail("400", "请填写完整的收货地址");
                }
                setDefault(u, d, p.get("isDefault"));
                return new Reply("200", "修改成功", 0);
            }
        });
        api("deleteaddress", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Delivery d = delivery(u, p.get("delivery_id"));
                if (d == null) {
                    return fail("400", "地址不存在");
                }
                deliveriesOf(u.phone).remove(d);
                return new Reply("200", "删除成功", 0);
            }
        });
    }

    /** The user tab's screens: orders, favourites, gifts to claim, LeBi, logout. */
    private void addUserTabApis() {
        api("orderlist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                // type 0 all, else the orders of that state; newest first
                String type = p.get("type");
                List<Order> mine = new ArrayList<Order>();
                for (Order o : orders.values()) {
                    if (o.owner == u.user_id && ("0".equals(type) || String.valueOf(o.order_type).equals(type))) {
                        mine.add(o);
                    }
                }
                Collections.sort(mine, new java.util.Comparator<Order>() {
                    @Override
                    public int compare(Order a, Order b) {
                        return b.order_date.compareTo(a.order_date);
                    }
                });
                int page = pageNo(p);
                JsonArray rows = new JsonArray();
                for (Order o : pageOf(mine, page)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("order_id", o.order_id);
                    row.addProperty("order_code", o.order_code);
                    row.addProperty("order_date", o.order_date);
                    row.addProperty("order_amount", o.order_amount);
                    // no user_discount or order_freight: the list takes them as ints, and a discount may have cents
                    row.addProperty("pay_amount", payAmount(o));
                    row.addProperty("order_type", o.order_type);
                    row.addProperty("pay_way", o.pay_way);
                    row.add("order_goods", gson.toJsonTree(o.order_goods));
                    rows.add(row);
                }
                JsonObject data = new JsonObject();
                data.addProperty("total_item", mine.size());
                data.addProperty("next_page", nextPage(mine.size(), page));
                data.add("orders", rows);
                return ok(data);
            }
        });
        api("orderinfo", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Order o = orders.get(p.get("order_id"));
                if (o == null || o.owner != u.user_id) {
                    return fail("400", "订单不存在");
                }
                JsonObject d = new JsonObject();
                d.addProperty("order_id", o.order_id);
                d.addProperty("order_code", o.order_code);
                d.addProperty("order_date", o.order_date);
                d.addProperty("order_type", String.valueOf(o.order_type));
                d.addProperty("order_amount", o.order_amount);
                d.addProperty("user_discount", o.user_discount);
                d.addProperty("order_freight", o.order_freight);
                d.addProperty("pay_amount", payAmount(o));
                d.addProperty("pay_way", o.pay_way);
                d.addProperty("payway_name", o.pay_way == 106 ? "微信支付" : "支付宝");
                d.addProperty("consignee", o.consignee);
                d.addProperty("phone", o.phone);
                d.addProperty("delivery_info", o.delivery_info);
                d.addProperty("invoice_type", o.invoice_type);
                JsonArray list = new JsonArray();
                for (OrderGoods g : o.order_goods) {
                    JsonObject row = gson.toJsonTree(g).getAsJsonObject();
                    Goods known = goods.get(String.valueOf(g.goods_id));
                    row.addProperty("pro_attr", known == null ? null : known.size_Name);
                    list.add(row);
                }
                d.add("order_goods", list);
                return ok(d);
            }
        });
        api("ordertrack", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Order o = orders.get(p.get("order_id"));
                if (o == null || o.owner != u.user_id) {
                    return fail("400", "订单不存在");
                }
                if (o.express_num == null) {
                    return fail("400", "该订单还没有发货");
                }
                JsonObject d = new JsonObject();
                d.addProperty("express_name", o.express_name);
                d.addProperty("express_num", o.express_num);
                d.add("logistics", gson.toJsonTree(o.logistics));
                return ok(d);
            }
        });
        api("cancelorder", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Order o = unpaidOrder(u, p.get("order_id"));
                if (o == null) {
                    return fail("400", "只能取消待付款的订单");
                }
                o.order_type = 3;
                return new Reply("200", "订单已取消", 0);
            }
        });
        api("confirmorder", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                Order o = orders.get(p.get("order_id"));
                if (o == null || o.owner != u.user_id || o.order_type != 7) {
                    return fail("400", "该订单不能确认收货");
                }
                o.order_type = 8;
                return new Reply("200", "已确认收货", 0);
            }
        });
        api("favoritelist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                int page = pageNo(p);
                JsonArray rows = new JsonArray();
                for (Favorite f : pageOf(u.favorites, page)) {
                    Goods g = goods.get(f.goods_id);
                    JsonObject row = new JsonObject();
                    row.addProperty("favorite_id", f.favorite_id);
                    row.addProperty("goods_id", f.goods_id);
                    row.addProperty("goods_name", g.goods_name);
                    row.addProperty("goods_image", g.goods_image_url);
                    row.addProperty("sale_price", g.sale_price);
                    row.addProperty("market_price", g.market_price);
                    row.addProperty("sale_total", String.valueOf(g.sell_total));
                    row.addProperty("comment_total", String.valueOf(g.comment_count));
                    rows.add(row);
                }
                JsonObject data = new JsonObject();
                data.addProperty("total_item", u.favorites.size());
                data.addProperty("next_page", nextPage(u.favorites.size(), page));
                data.add("goods", rows);
                return ok(data);
            }
        });
        api("addgift", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                for (Gift g : giftsIn(u, "available")) {
                    if (g.gift_id.equals(p.get("gift_id"))) {
                        // the gift goes to the cart as a line of its own
                        CartItem item = new CartItem();
                        item.pk_key = "GIFT-" + g.gift_id;
                        item.goods_id = g.goods_id;
                        item.amount = 1;
                        item.gift = true;
                        item.userGiftId = g.gift_id;
                        u.cart.add(item);
                        g.state = "received";
                        JsonObject d = new JsonObject();
                        d.addProperty("user_name", u.phone);
                        return new Reply("200", "礼品已加入购物车", d);
                    }
                }
                return fail("400", "礼品已领取或已过期");
            }
        });
        api("integrallist", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                int page = pageNo(p);
                JsonObject data = new JsonObject();
                data.addProperty("my_integral", isEmpty(u.integral) ? 0 : Integer.parseInt(u.integral));
                data.addProperty("total_item", u.integral_logs.size());
                data.addProperty("next_page", nextPage(u.integral_logs.size(), page));
                data.add("integral_logs", gson.toJsonTree(pageOf(u.integral_logs, page)));
                return ok(data);
            }
        });
        api("logout", new UserApi() {
            @Override
            Reply call(User u, Map<String, String> p) {
                usersByToken.remove(u.token);
                u.token = null;
                return new Reply("200", "已退出", new JsonObject());
            }
        });
    }

    /** What the user pays for the order: the goods less the discount, plus the freight. */
    private static String payAmount(Order o) {
        return money(new BigDecimal(o.order_amount).subtract(new BigDecimal(o.user_discount)).add(new BigDecimal(o.order_freight)));
    }

    // ---- search: hot and recent words; the goods search with its sorts, filters and pages ----

    /** The sorts SEARCHRESULT offers, {key, field_text}; the first is the one a search starts with. */
    private static final String[][] SORTS = {{"sales", "销量"}, {"new", "新品"}, {"price", "价格"}, {"praise", "好评"}};
    /** The keys of a search's condition, in the order they are written. */
    private static final String[] CONDITION_KEYS = {"key_word", "category", "color", "size", "sort", "page"};

    /**
     * HOTSEARCH and SEARCHRESULT. A search's state travels in the condition strings the app sends
     * back (a sort, a filter chip, next_page, the shopping grid's ele_href): "key=value" pairs joined
     * by '&', values URL-encoded, keys as {@link #CONDITION_KEYS} (category "sale" means goods with
     * an activity price). The result lists one goods per spec_group.
     */
    private void addSearchApis() {
        api("hotsearch", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                JsonObject d = new JsonObject();
                d.add("hot_words", gson.toJsonTree(hotWords));
                d.add("search_words", gson.toJsonTree(wordsOf(p.get("device_id"))));
                return ok(d);
            }
        });
        api("searchresult", new Api() {
            @Override
            public Reply call(Map<String, String> p) {
                Map<String, String> q = new HashMap<String, String>();
                Http.decodeForm(p.get("condition"), q);
                String keyWord = p.get("key_word") == null ? "" : p.get("key_word").trim();
                if (!keyWord.isEmpty()) {
                    q.put("key_word", keyWord);
                    List<String> words = wordsOf(p.get("device_id"));
                    words.remove(keyWord);
                    words.add(0, keyWord);
                }
                String sort = q.containsKey("sort") ? q.get("sort") : SORTS[0][0];
                List<Goods> found = new ArrayList<Goods>();
                Set<String> products = new HashSet<String>();
                for (Goods g : goods.values()) {
                    if (matches(g, q, true) && products.add(g.spec_group)) {
                        found.add(g);
                    }
                }
                Collections.sort(found, byThe(sort));
                int page = 1;
                try {
                    page = Math.max(1, Integer.parseInt(q.get("page")));
                } catch (NumberFormatException e) {
                    // no page: the first
                }
                JsonArray rows = new JsonArray();
                for (Goods g : pageOf(found, page)) {
                    JsonObject e = new JsonObject();
                    e.addProperty("goods_id", g.goods_id);
                    e.addProperty("goods_name", g.goods_name);
                    e.addProperty("pic_image", g.goods_image_url);
                    e.addProperty("sale_price", g.sale_price);
                    e.addProperty("act_price", g.activity_price);
                    e.addProperty("market_price", g.market_price);
                    e.addProperty("stock", g.stock);
                    e.addProperty("sell_total", g.sell_total);
                    e.addProperty("comment_count", g.comment_count);
                    e.addProperty("is_new", isNew(g) ? 1 : 0);
                    e.addProperty("is_hot", isHot(g) ? 1 : 0);
                    rows.add(e);
                }
                JsonArray sorts = new JsonArray();
                for (String[] s : SORTS) {
                    sorts.add(chip(s[1], condition(q, "sort", s[0]), null, s[0].equals(sort)));
                }
                // "所有" first: it clears every filter (the app's reset falls back to it)
                Map<String, String> all = new HashMap<String, String>(q);
                all.remove("category");
                all.remove("color");
                all.remove("size");
                JsonArray categorys = new JsonArray();
                categorys.add(chip("所有", condition(all, null, null), condition(all, null, null), !q.containsKey("category")));
                Map<String, String> colors = new LinkedHashMap<String, String>();
                Map<String, String> sizes = new LinkedHashMap<String, String>();
                List<String> seen = new ArrayList<String>();
                for (Goods g : goods.values()) {
                    if (!seen.contains(g.category)) {
                        seen.add(g.category);
                        categorys.add(chip(categoryName(g.category), condition(q, "category", g.category),
                                condition(q, "category", null), g.category.equals(q.get("category"))));
                    }
                    if (matches(g, q, false)) {
                        colors.put(g.color_id, g.color_Name);
                        sizes.put(g.size_id, g.size_Name);
                    }
                }
                JsonArray groups = new JsonArray();
                groups.add(specGroup("颜色", "color", colors, q));
                groups.add(specGroup("尺码", "size", sizes, q));
                JsonObject d = new JsonObject();
                d.addProperty("total_item", found.size());
                d.addProperty("next_page", page * PAGE_SIZE < found.size() ? condition(q, "page", String.valueOf(page + 1)) : "");
                d.addProperty("categorys_name", "分类");
                d.add("sorts", sorts);
                d.add("goods", rows);
                d.add("categorys", categorys);
                d.add("groups", groups);
                return ok(d);
            }
        });
    }

    /** The words searched from this device, newest first (the list itself). */
    private List<String> wordsOf(String deviceId) {
        String key = deviceId == null ? "" : deviceId;
        List<String> words = recentWords.get(key);
        if (words == null) {
            words = new ArrayList<String>();
            recentWords.put(key, words);
        }
        return words;
    }

    /** Whether the goods is one the search asks for: key word in its name, category, and with specs also colour and size. */
    private static boolean matches(Goods g, Map<String, String> q, boolean specs) {
        String word = q.get("key_word");
        String category = q.get("category");
        if (word != null && !g.goods_name.toLowerCase().contains(word.toLowerCase())) {
            return false;
        }
        if (category != null && !("sale".equals(category) ? price(g) < Double.parseDouble(g.sale_price) : category.equals(g.category))) {
            return false;
        }
        return !specs || (!q.containsKey("color") || q.get("color").equals(g.color_id))
                && (!q.containsKey("size") || q.get("size").equals(g.size_id));
    }

    /** What the goods sells for: its activity price when it has one, else its sale price. */
    private static double price(Goods g) {
        return isEmpty(g.activity_price) ? Double.parseDouble(g.sale_price) : Double.parseDouble(g.activity_price);
    }

    /** Best sellers first ("sales"), new goods first ("new"), cheapest first ("price"), most reviewed first ("praise"). */
    private java.util.Comparator<Goods> byThe(final String sort) {
        return new java.util.Comparator<Goods>() {
            @Override
            public int compare(Goods a, Goods b) {
                if ("new".equals(sort)) {
                    return (isNew(b) ? 1 : 0) - (isNew(a) ? 1 : 0);
                } else if ("price".equals(sort)) {
                    return Double.compare(price(a), price(b));
                } else if ("praise".equals(sort)) {
                    return b.comment_count - a.comment_count;
                }
                return b.sell_total - a.sell_total;
            }
        };
    }

    /** New goods are those among the home page's new goods (index_009). */
    private boolean isNew(Goods g) {
        for (JsonElement e : pages.get("index")) {
            JsonObject entry = e.getAsJsonObject();
            if ("index_009".equals(entry.get("pit_code").getAsString()) && entry.has("goods")
                    && g.goods_id.equals(entry.getAsJsonObject("goods").get("goods_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Hot goods are the shop's three best sellers. */
    private boolean isHot(Goods g) {
        int better = 0;
        for (Goods other : goods.values()) {
            if (other.sell_total > g.sell_total) {
                better++;
            }
        }
        return better < 3;
    }

    /** A category's name: that of the shopping page's grid entry leading to it, else its code. */
    private String categoryName(String category) {
        for (JsonElement e : pages.get("walked")) {
            JsonObject entry = e.getAsJsonObject();
            if (("category=" + category).equals(entry.get("ele_href").getAsString())) {
                return entry.get("ele_name").getAsString();
            }
        }
        return category;
    }

    /** A spec group of the filter: one chip per value (id → name). */
    private static JsonObject specGroup(String name, String key, Map<String, String> values, Map<String, String> q) {
        JsonArray fields = new JsonArray();
        for (Map.Entry<String, String> v : values.entrySet()) {
            fields.add(chip(v.getValue(), condition(q, key, v.getKey()), condition(q, key, null), v.getKey().equals(q.get(key))));
        }
        JsonObject group = new JsonObject();
        group.addProperty("spec_name", name);
        group.add("fields", fields);
        return group;
    }

    /** One sort or filter entry: its text, the condition that applies it and the one that takes it off. */
    private static JsonObject chip(String text, String conditions, String cancel, boolean selected) {
        JsonObject chip = new JsonObject();
        chip.addProperty("field_text", text);
        chip.addProperty("conditions", conditions);
        chip.addProperty("cancel_condtion", cancel);
        chip.addProperty("selected", selected);
        return chip;
    }

    /** The condition of the search q with key set to value (removed when null), from its first page unless key is "page". */
    private static String condition(Map<String, String> q, String key, String value) {
        Map<String, String> c = new HashMap<String, String>(q);
        c.remove("page");
        if (key != null) {
            c.remove(key);
        }
        if (value != null) {
            c.put(key, value);
        }
        StringBuilder out = new StringBuilder();
        for (String k : CONDITION_KEYS) {
            if (c.containsKey(k)) {
                try {
                    out.append(out.length() == 0 ? "" : "&").append(k).append('=').append(java.net.URLEncoder.encode(c.get(k), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out.toString();
    }

    /** The user's order with this id if it waits for payment (type 5), else null. */
    private Order unpaidOrder(User u, String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.owner == u.user_id && o.order_type == 5 ? o : null;
    }

    // ---- the Baidu geosearch that NearbyShopFragment asks (Baidu's own answer, no envelope) ----

    /**
     * The shops within {@code radius} metres of {@code location} ("lng,lat"), each with its
     * {@code distance} in whole metres, nearest first ({@code sortby=distance:-1}: farthest first).
     */
    private synchronized byte[] geosearchNearby(Map<String, String> p) {
        String[] location = p.get("location").split(",");
        double lng = Double.parseDouble(location[0]);
        double lat = Double.parseDouble(location[1]);
        int radius = Integer.parseInt(p.get("radius"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject shop : shops) {
            JsonArray at = shop.getAsJsonArray("location");
            long distance = Math.round(metres(lat, lng, at.get(1).getAsDouble(), at.get(0).getAsDouble()));
            if (distance <= radius) {
                JsonObject c = shop.deepCopy();
                c.addProperty("distance", distance);
                found.add(c);
            }
        }
        final int order = "distance:-1".equals(p.get("sortby")) ? -1 : 1;
        Collections.sort(found, new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return order * Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong());
            }
        });
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("total", found.size());
        answer.addProperty("size", found.size());
        answer.add("contents", gson.toJsonTree(found));
        return gson.toJson(answer).getBytes(Http.UTF8);
    }

    /** The great-circle distance in metres between two points given in degrees. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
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
            for (JsonElement w : root.getAsJsonArray("hot_words")) {
                hotWords.add(w.getAsString());
            }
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
            JsonObject seededLogs = root.getAsJsonObject("integral_logs");
            for (Map.Entry<String, JsonElement> e : seededLogs == null
                    ? Collections.<Map.Entry<String, JsonElement>>emptySet() : seededLogs.entrySet()) {
                for (JsonElement l : e.getValue().getAsJsonArray()) {
                    usersByPhone.get(e.getKey()).integral_logs.add(gson.fromJson(l, IntegralLog.class));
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
            JsonArray seededShops = root.getAsJsonArray("shops");
            for (int i = 0; seededShops != null && i < seededShops.size(); i++) {
                shops.add(seededShops.get(i).getAsJsonObject());
            }
            // delivery addresses per user (by phone), and the region tree of the address picker
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("addresses").entrySet()) {
                for (JsonElement d : e.getValue().getAsJsonArray()) {
                    Delivery delivery = gson.fromJson(d, Delivery.class);
                    deliveriesOf(e.getKey()).add(delivery);
                    lastDeliveryId = Math.max(lastDeliveryId, delivery.delivery_id);
                }
            }
            regions = root.getAsJsonArray("regions");
            for (JsonElement a : root.getAsJsonArray("wechat_accounts")) {
                weChatAccounts.put(a.getAsJsonObject().get("code").getAsString(), a.getAsJsonObject());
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
            boolean tunnel = false; // to WeChat, after a CONNECT
            while (true) {
                Http.Request r = Http.read(in, out);
                if (r == null) {
                    return;
                }
                if ("CONNECT".equals(r.method) && (tunnel || !WX_HOST.equals(r.host))) {
                    Http.write(out, 403, "Forbidden", "text/plain; charset=utf-8",
                            "https is not reachable here\n".getBytes(Http.UTF8), true);
                    return;
                }
                if ("CONNECT".equals(r.method)) {
                    // the tunnel to WeChat ends here: this side is the server of the TLS the app starts
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(Http.LATIN1));
                    out.flush();
                    javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) weChatTls.getSocketFactory()
                            .createSocket(s, WX_HOST, s.getPort(), true);
                    tls.setUseClientMode(false);
                    in = new BufferedInputStream(tls.getInputStream());
                    out = new BufferedOutputStream(tls.getOutputStream());
                    tunnel = true;
                    continue;
                }
                boolean close = r.wantsClose();
                if (tunnel) {
                    Http.write(out, 200, "OK", "application/json; charset=utf-8", weChat(r), close);
                } else if (API_HOST.equals(r.host) && r.path.startsWith("/img/")) {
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
                } else if (GEO_HOST.equals(r.host) && r.path.equals(GEO_PATH)) {
                    Http.write(out, 200, "OK", "application/json; charset=utf-8", geosearchNearby(r.params()), close);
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

    /**
     * WeChat's answer to a sign-in call: the access token for an approval's code, or the profile of
     * the account for its access token and openid; WeChat's {errcode, errmsg} for anything else.
     */
    private synchronized byte[] weChat(Http.Request r) {
        Map<String, String> p = r.params();
        calls.add(r.path.substring(1));
        JsonObject answer = new JsonObject();
        if (r.path.equals("/sns/oauth2/access_token")) {
            JsonObject account = weChatAccounts.get(p.get("code"));
            if (account == null) {
                return weChatError(40029, "invalid code");
            }
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            weChatTokens.put(token, account);
            answer.addProperty("access_token", token);
            answer.addProperty("expires_in", 7200);
            answer.addProperty("refresh_token", Long.toHexString(random.nextLong()));
            answer.add("openid", account.get("openid"));
            answer.addProperty("scope", "snsapi_userinfo");
            answer.add("unionid", account.get("unionid"));
        } else if (r.path.equals("/sns/userinfo")) {
            JsonObject account = weChatTokens.get(p.get("access_token"));
            if (account == null) {
                return weChatError(40001, "invalid credential, access_token is invalid or not latest");
            }
            if (!account.get("openid").getAsString().equals(p.get("openid"))) {
                return weChatError(40003, "invalid openid");
            }
            answer = account.deepCopy();
            answer.remove("code");
        } else {
            return weChatError(40066, "invalid url");
        }
        return gson.toJson(answer).getBytes(Http.UTF8);
    }

    private byte[] weChatError(int code, String msg) {
        JsonObject error = new JsonObject();
        error.addProperty("errcode", code);
        error.addProperty("errmsg", msg);
        return gson.toJson(error).getBytes(Http.UTF8);
    }

    /** A TLS server context with the key and certificate of this key store. */
    private static javax.net.ssl.SSLContext tls(File keyStore) throws IOException {
        try {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStore);
            try {
                keys.load(in, WX_STORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            javax.net.ssl.KeyManagerFactory km = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
            km.init(keys, WX_STORE_PASSWORD.toCharArray());
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), null, null);
            return tls;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("the WeChat key store " + keyStore + " is not usable", e);
        }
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
