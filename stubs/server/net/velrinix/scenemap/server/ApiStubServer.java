// Stand-in for the app's own server, which is not part of this repository: it answers the six form
// POSTs of api/RequestApi on a loopback port, with users and orders kept in memory. Payment is
// WeChat Pay's, a billing service: no request marks an order paid; only markPaid, which tests alone
// call, does.
package net.velrinix.scenemap.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiStubServer {
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static final String PARTNER_ID = "stub-partner";
    static final String SIGN_KEY = "stub-sign-key";

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final List<Order> orders = new ArrayList<>(); // oldest first

    static class User {
        String name;
        String mobile;
    }

    static class Order {
        String id;
        transient String uid;
        int paytotal;
        int status;
        String pay_time;
        String create_time;
    }

    private ApiStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static ApiStubServer start(int port) throws IOException {
        return new ApiStubServer(port);
    }

    public String url() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Test-only: what WeChat Pay's notice would do, marks the user's unpaid orders paid. */
    public synchronized void markPaid(String uid) {
        for (Order order : orders) {
            if (order.uid.equals(uid) && order.status == 0) {
                order.status = 1;
                order.pay_time = now();
            }
        }
    }

    /** The name the server holds for a user, null for an unknown one. */
    public synchronized String userName(String uid) {
        User user = users.get(uid);
        return user == null ? null : user.name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object answer;
        synchronized (this) {
            answer = answer(method, form);
        }
        byte[] body = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String method, Map<String, String> form) {
        String uid = form.getOrDefault("uid", "");
        switch (method) {
            case "addUser":
            case "updateUser":
                if (uid.isEmpty() || (method.equals("updateUser") && !users.containsKey(uid))) {
                    return msg("用户不存在");
                }
                User user = users.computeIfAbsent(uid, k -> new User());
                user.name = form.get("name");
                user.mobile = form.get("mobile");
                return msg("ok");
            case "createOrder":
                return createOrder(uid, Integer.parseInt(form.getOrDefault("price", "0")));
            case "getPayList":
                List<Order> list = new ArrayList<>();
                for (Order order : orders) {
                    if (order.uid.equals(uid)) {
                        list.add(0, order);
                    }
                }
                return Map.of("list", list);
            case "checkPayStatus":
                return Map.of("status", paid(uid) ? 1 : 0);
            case "getConfigPro":
                boolean vip = paid(uid);
                return Map.of("config", Map.of("vip", vip ? 1 : 0, "menu", vip ? "VIP会员(已开通)" : "开通VIP会员"));
            default:
                return null;
        }
    }

    private Map<String, Object> createOrder(String uid, int price) {
        if (uid.isEmpty() || price <= 0) {
            return msg("下单失败");
        }
        Order order = new Order();
        order.id = "wx" + System.currentTimeMillis() + orders.size();
        order.uid = uid;
        order.paytotal = price;
        order.create_time = now();
        orders.add(order);

        // The fields of WeChat Pay's app pay request, signed as it signs them: sorted key=value
        // pairs and the key, MD5 in upper-case hex.
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("appid", APP_ID);
        req.put("noncestr", new BigInteger(64, random).toString(16));
        req.put("package", "Sign=WXPay");
        req.put("partnerid", PARTNER_ID);
        // prepayid is this stub's own order id, whereas WeChat Pay issues the prepay id from its
        // own order request.
        req.put("prepayid", order.id);
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder();
        req.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        req.put("sign", md5(text + "key=" + SIGN_KEY));
        req.put("msg", "ok");
        return req;
    }

    private boolean paid(String uid) {
        for (Order order : orders) {
            if (order.uid.equals(uid) && order.status == 1) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> msg(String msg) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("msg", msg);
        return resp;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
