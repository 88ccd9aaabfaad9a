/*
 * Central constants: every page address is WEB_HOST followed by a file name, so WEB_HOST must end
 * in a slash (MAP_PAGE_URL becomes WEB_HOST plus map.html). Prices are in fen. API_BASE_URL is the
 * only mutable field: ApiService compares it on each call and rebuilds its client when it changes.
 */
package net.velrinix.scenemap;

public class AppConfig {

    public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";

    public static final String WEB_HOST = "https://scenemap.velrinix.net/";
    public static final String HOME_PAGE_URL = WEB_HOST + "home.html";
    public static final String MAP_PAGE_URL = WEB_HOST + "map.html";
    public static final String SEARCH_PAGE_URL = WEB_HOST + "search.html";
    public static final String CITY_PAGE_URL = WEB_HOST + "city.html";
    public static final String HELP_PAGE_URL = WEB_HOST + "help.html";
    public static final String PROTOCOL_PAGE_URL = WEB_HOST + "protocol.html";
    public static final String PRIVACY_PAGE_URL = WEB_HOST + "privacy.html";
    public static final String VIP_PROTOCOL_PAGE_URL = WEB_HOST + "vip_protocol.html";
    public static final String SHARE_URL = WEB_HOST + "share.html";
    public static final String ICP_CODE = "京ICP备XXXXXXXX号";

    // 接口地址，可由系统属性 scenemap.api 指向别处
    public static String API_BASE_URL = System.getProperty("scenemap.api", WEB_HOST + "api/");

    // VIP会员价格，单位分
    public static final int VIP_PRICE = 3800;
}
