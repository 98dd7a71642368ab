/*
 * Holds fixed string values: two request values, two status strings, two extras keys and one URL
 * per server endpoint, each made by appending a path to BASE_URL. Every field is a static final
 * String set from literals or other such fields, so each is a compile-time constant that the Java
 * compiler copies into every class that reads it. After changing a value, recompile all classes
 * that use it, not only this one.
 */
package com.ralravik.constant;

/**
 * 常量：接口地址与公共参数
 */
public class Constant {

    public static final String APPKEY = "ralravik_android";
    public static final String CHANNEL = "default";
    /**
     * Status values are kept as strings, so compare them with equals against a string, not as
     * numbers.
     */
    public static final String CODE200 = "200";
    public static final String CODE401 = "401";
    // 推送消息里的 Bundle 键
    public static final String NOTIFICATIONGOODS = "notification_goods";
    /**
     * The code that stores an extra and the code that reads it must use the same key, so changing
     * a value here moves the extra to a different key for both sides.
     */
    public static final String NOTIFICATIONURL = "notification_url";

    // 接口地址：每个接口的路径是其常量名的小写
    public static final String BASE_URL = "http://api.shop.example/api/";

    /**
     * BASE_URL and the path are joined with no separator, so BASE_URL must keep its trailing
     * slash; without it every path would be glued onto the last segment of the base. The constants
     * below are in alphabetical order of name, which makes a duplicate easy to spot when one is
     * added.
     */
    public static final String ADDADDRESS = BASE_URL + "addaddress";
    public static final String ADDCART = BASE_URL + "addcart";
    public static final String ADDGIFT = BASE_URL + "addgift";
    public static final String ADDRESSLIST = BASE_URL + "addresslist";
    public static final String AGREECONCERN = BASE_URL + "agreeconcern";
    public static final String ALIPAY = BASE_URL + "alipay";
    public static final String CANCELCONCERN = BASE_URL + "cancelconcern";
    public static final String CANCELFAVORITE = BASE_URL + "cancelfavorite";
    public static final String CANCELORDER = BASE_URL + "cancelorder";
    public static final String CITYLIST = BASE_URL + "citylist";
    public static final String CLEARMESSAGE = BASE_URL + "clearmessage";
    public static final String CONFIRM = BASE_URL + "confirm";
    public static final String CONFIRMORDER = BASE_URL + "confirmorder";
    public static final String COUPONLIST = BASE_URL + "couponlist";
    public static final String DELETEADDRESS = BASE_URL + "deleteaddress";
    public static final String DELETEMESSAGE = BASE_URL + "deletemessage";
    public static final String DOLOGIN = BASE_URL + "dologin";
    public static final String EDITADDRESS = BASE_URL + "editaddress";
    public static final String EMAILFINDPASSWORD = BASE_URL + "emailfindpassword";
    public static final String FAVORITEADD = BASE_URL + "favoriteadd";
    public static final String FAVORITELIST = BASE_URL + "favoritelist";
    public static final String FINDCODE = BASE_URL + "findcode";
    public static final String FINDPASSWORD = BASE_URL + "findpassword";
    public static final String FRIENDSADD = BASE_URL + "friendsadd";
    public static final String FRIENDSLIST = BASE_URL + "friendslist";
    public static final String GETCARTDATA = BASE_URL + "getcartdata";
    public static final String GETMESSAGE = BASE_URL + "getmessage";
    public static final String GETSEVEN = BASE_URL + "getseven";
    public static final String GETSPLASHIMG = BASE_URL + "getsplashimg";
    public static final String GIFTLIST = BASE_URL + "giftlist";
    public static final String GOODSINFO = BASE_URL + "goodsinfo";
    public static final String GOODSINFOH5 = BASE_URL + "goodsinfoh5";
    public static final String HOTSEARCH = BASE_URL + "hotsearch";
    public static final String INTEGRALLIST = BASE_URL + "integrallist";
    public static final String LOGOUT = BASE_URL + "logout";
    public static final String MEMBERINFO = BASE_URL + "memberinfo";
    public static final String MESSAGECOUNT = BASE_URL + "messagecount";
    public static final String MODIFYMEMBERINFO = BASE_URL + "modifymemberinfo";
    public static final String MODIFYPASSWORD = BASE_URL + "modifypassword";
    public static final String ORDEREVALUATE = BASE_URL + "orderevaluate";
    public static final String ORDERINFO = BASE_URL + "orderinfo";
    public static final String ORDERLIST = BASE_URL + "orderlist";
    public static final String ORDERTRACK = BASE_URL + "ordertrack";
    public static final String QQLOGIN = BASE_URL + "qqlogin";
    public static final String REGISTCODE = BASE_URL + "registcode";
    public static final String REGISTER = BASE_URL + "register";
    public static final String REMOVECART = BASE_URL + "removecart";
    public static final String SEARCHINFO = BASE_URL + "searchinfo";
    public static final String SEARCHRESULT = BASE_URL + "searchresult";
    public static final String SHOPPING = BASE_URL + "shopping";
    public static final String SLEEPADD = BASE_URL + "sleepadd";
    public static final String SUBMITORDER = BASE_URL + "submitorder";
    public static final String TIPS = BASE_URL + "tips";
    public static final String UPLOADINGHEAD = BASE_URL + "uploadinghead";
    public static final String VERSION = BASE_URL + "version";
    /**
     * The host is fixed at compile time and nothing in this class switches it at runtime, so
     * pointing the app at another server means editing BASE_URL.
     */
    public static final String WEIXINPAY = BASE_URL + "weixinpay";
    public static final String WXLOGIN = BASE_URL + "wxlogin";
}
