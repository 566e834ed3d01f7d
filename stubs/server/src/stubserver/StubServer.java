/*
 * Replacement for the app's back end (the shop and device cloud that http/ConstantValues names): a plain JDK HTTP
 * server on 127.0.0.1 that keeps, in memory, accounts with SMS codes and tokens, addresses, the catalogue
 * (catalogue.json), carts, orders, returns, bound and shared devices, alarms, pad counts, device settings and
 * firmware (served from data/firmware). No SMS can be sent: each code is printed to the log. Tests call
 * ensureStarted(); a run calls main (port from args, 8080 by default). Replies: code "01" ok, "02" empty or failed,
 * "03" not logged in, other codes as each caller reads them; data under param.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StubServer {
    private interface Call {
        Object on(JSONObject q);
    }

    /** Ends a call early with an error reply. */
    private static final class Answer extends RuntimeException {
        final JSONObject reply;

        Answer(String code, String message) {
            super(message, null, false, false);
            reply = reply(code, message, null);
        }
    }

    static final class Account {
        final String phone;
        String password, name, date, openid, unionid, pushToken;
        final List<JSONObject> addresses = new ArrayList<>(), cart = new ArrayList<>(), pushes = new ArrayList<>();

        Account(String phone, String password) {
            this.phone = phone;
            this.password = password;
            this.name = phone;
            this.date = now();
        }
    }

    static final class Device {
        final String mac;
        String admin, size, mcu, e3518, pendingPad;
        boolean activated, online = true, startup, push = true;
        int rest, total, stock;
        final Map<String, Boolean> shares = new LinkedHashMap<>(); // phone -> confirmed
        final List<JSONObject> alarms = new ArrayList<>();
        JSONArray settings;

        Device(String mac) {
            this.mac = mac;
        }
    }

    private static final Map<Integer, String> ORDER_STATUS = new HashMap<>();
    private static final Map<String, String> RETURN_STATUS = new HashMap<>();

    static {
        String[] o = {"1", "待付款", "2", "待发货", "3", "待收货", "12", "待评价", "5", "已完成", "4", "售后中", "6", "已退款", "11", "已取消"};
        for (int i = 0; i < o.length; i += 2) ORDER_STATUS.put(Integer.valueOf(o[i]), o[i + 1]);
        String[] r = {"1", "待审核", "5", "已同意，请寄回商品", "2", "商品已寄回，待处理", "6", "换货已发出", "3", "完成", "4", "已拒绝"};
        for (int i = 0; i < r.length; i += 2) RETURN_STATUS.put(r[i], r[i + 1]);
    }

    private static StubServer instance;
    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // every token issued -> phone
    private final Set<String> live = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(), returns = new LinkedHashMap<>();
    private final Set<String> usedPads = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;
    private boolean verbose;

    private StubServer(int port) throws IOException {
        data = JSON.parseObject(new String(resource("catalogue.json"), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        routes();
    }

    /** One server per JVM on a free port; points the app at it (System property URL_HEAD). */
    public static synchronized StubServer ensureStarted() {
        if (instance == null) {
            try {
                instance = new StubServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread t = new Thread(instance.http::start); // its dispatcher thread inherits daemon: it does not keep a test JVM alive
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.setProperty("URL_HEAD", instance.url());
        return instance;
    }

    public static void main(String[] args) throws IOException {
        instance = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        instance.verbose = true;
        instance.http.start();
        System.setProperty("URL_HEAD", instance.url());
        System.out.println("stubserver listening on " + instance.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void routes() {
        String a = "store/app/";
        calls.put(a + "sendSmsMessage.php", this::verify);
        calls.put(a + "register.php", this::register);
        calls.put(a + "login.php", this::login);
        calls.put("store/wxpay/wt_login.php", this::loginWechat);
        calls.put(a + "logout.php", this::logout);
        calls.put(a + "forgetpassword.php", this::forgetPassword);
        calls.put(a + "editpassword.php", this::editPassword);
        calls.put(a + "addressList.php", this::addressList);
        calls.put(a + "addAddress.php", this::addAddress);
        calls.put(a + "editaddress.php", this::editAddress);
        calls.put(a + "deleteaddress.php", this::deleteAddress);
        calls.put(a + "defaultAddress.php", this::defaultAddress);
        calls.put(a + "slider.php", this::banners);
        calls.put(a + "productList.php", this::productList);
        calls.put(a + "productdetail.php", this::productDetail);
        calls.put(a + "addcart.php", this::addCart);
        calls.put(a + "mycart.php", this::myCart);
        calls.put(a + "deletecart.php", this::deleteCart);
        calls.put(a + "settlement.php", this::settlement);
        calls.put(a + "purchase.php", this::purchase);
        calls.put("store/alipay/apay.php", this::aliPay);
        calls.put("store/wxpay/tpay.php", this::wxPay);
        calls.put(a + "updateorderstatus.php", this::updateOrderStatus);
        calls.put(a + "orderList.php", this::orderList);
        calls.put(a + "orderData.php", this::orderData);
        calls.put(a + "orderCount.php", this::orderCount);
        calls.put(a + "confirm.php", this::confirmOrder);
        calls.put(a + "cancelOrder.php", this::cancelOrder);
        calls.put(a + "deleteorder.php", this::deleteOrder);
        calls.put(a + "comment.php", this::comment);
        calls.put(a + "returngoods.php", this::returnGoods);
        calls.put(a + "returnList.php", this::returnList);
        calls.put(a + "returnData.php", this::returnData);
        calls.put(a + "returndetail.php", this::returnDetail);
        calls.put(a + "addreturn.php", this::addReturn);
        calls.put(a + "returnconfirm.php", this::returnConfirm);
        calls.put(a + "deletereturn.php", this::deleteReturn);
        calls.put(a + "binding.php", this::bind);
        calls.put(a + "bindingCode.php", this::bindingCode);
        calls.put(a + "myequipment.php", this::myDevices);
        calls.put(a + "equipmentonline.php", this::online);
        calls.put(a + "selectBindInfo.php", this::bindInfo);
        calls.put(a + "unbunding.php", this::unbind);
        calls.put(a + "shareEquipment.php", this::share);
        calls.put(a + "shareCustomer.php", this::shareList);
        calls.put(a + "deleteshare.php", this::deleteShare);
        calls.put(a + "shareConfirm.php", this::shareConfirm);
        calls.put(a + "myalarminfo.php", this::alarms);
        calls.put(a + "alarmaction.php", this::alarmAction);
        calls.put(a + "diapercount.php", this::padCount);
        calls.put(a + "apsstatus.php", this::addPads);
        calls.put(a + "apsconfirm.php", this::confirmPads);
        calls.put(a + "settingList.php", this::settings);
        calls.put(a + "settingAuto.php", this::setAutoClean);
        calls.put(a + "pushnotice.php", this::pushSetting);
        calls.put(a + "resetEquipment.php", this::reset);
        calls.put(a + "checkEquipmentVersion.php", this::firmwareVersion);
        calls.put(a + "check3518EVersion.php", this::version3518);
        calls.put(a + "isUpdateEquipment.php", this::isUpdate);
        calls.put(a + "equipmentUpdateControl.php", this::updateControl);
        calls.put(a + "getdevicetoken.php", this::pushToken);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
        byte[] in = readAll(ex.getRequestBody());
        String body = new String(in, StandardCharsets.UTF_8);
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("store/firmware/") && !path.contains("..")) {
            out = resourceOrNull("firmware/" + path.substring("store/firmware/".length()));
            type = "application/octet-stream";
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } else {
            Call call = calls.get(path);
            Object reply;
            if (call == null) {
                status = 404;
                reply = reply("02", "接口不存在", null);
            } else {
                synchronized (this) {
                    try {
                        reply = call.on(body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body));
                    } catch (Answer a) {
                        reply = a.reply;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        reply = reply("02", "请求错误: " + e, null);
                    }
                }
            }
            if (reply instanceof String) type = "text/plain; charset=utf-8";
            out = (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8);
            if (verbose) System.out.println("[stubserver] " + path + " " + body + " -> " + new String(out, StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- helpers ----

    private static JSONObject reply(String code, String message, Object param) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("message", message);
        if (param != null) r.put("param", param);
        return r;
    }

    private static JSONObject ok(Object param) {
        return reply("01", "成功", param);
    }

    private static JSONObject ok(String key, Object value) {
        return ok(new JSONObject(true).fluentPut(key, value));
    }

    private static Answer no(String code, String message) {
        return new Answer(code, message);
    }

    private static String need(JSONObject q, String key) {
        String v = q.getString(key);
        if (v == null || v.trim().isEmpty()) throw no("02", "缺少参数 " + key);
        return v.trim();
    }

    private static boolean flag(Object v) {
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    /** The page pageNum (1-based) of pageSize items, or "02" when it is empty. */
    private static JSONArray page(List<?> all, JSONObject q, int size) {
        int n = q.getIntValue("pageNum") > 0 ? q.getIntValue("pageNum") : 1;
        int s = q.getIntValue("pageSize") > 0 ? q.getIntValue("pageSize") : size;
        int from = (n - 1) * s;
        if (from >= all.size()) throw no("02", "暂无数据");
        return new JSONArray(new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + s))));
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A data file: from the class path (stubs/server/data is a test resource root), else from stubs/server/data. */
    private static byte[] resourceOrNull(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            if (in != null) return readAll(in);
        }
        java.nio.file.Path p = Paths.get("stubs/server/data", name);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    private static byte[] resource(String name) throws IOException {
        byte[] b = resourceOrNull(name);
        if (b == null) throw new IOException("data file not found: " + name);
        return b;
    }

    // ---- accounts ----

    private Account user(JSONObject q) {
        String t = q.getString("token");
        if (t == null || !live.contains(t)) throw no("03", "登录已过期，请重新登录");
        return accounts.get(tokens.get(t));
    }

    private String newToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), a.phone);
        live.add(t.toString());
        return t.toString();
    }

    private JSONObject customer(Account a) {
        JSONObject addr = defaultOf(a);
        JSONObject c = new JSONObject(true);
        c.put("token", newToken(a));
        c.put("fullname", a.name);
        c.put("telephone", a.phone);
        c.put("date_added", a.date);
        c.put("aid", addr == null ? "" : addr.getString("address_id"));
        return ok("customer", c);
    }

    private void checkCode(JSONObject q, String phone) {
        String code = q.getString("veifycode");
        if (code == null || !code.trim().equals(codes.get(phone))) throw no("02", "验证码错误");
        codes.remove(phone);
    }

    private Object verify(JSONObject q) {
        String phone = need(q, "telephone");
        if (!phone.matches("1\\d{10}")) throw no("02", "请输入正确的手机号");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[stubserver] SMS to " + phone + ": 您的验证码是 " + code);
        return reply("01", "验证码已发送", null);
    }

    private Object register(JSONObject q) {
        String phone = need(q, "telephone"), pwd = need(q, "password");
        String again = q.getString("passwordOne"), openid = q.getString("weixin_login_openid");
        if (again != null && !again.equals(pwd)) throw no("02", "两次输入的密码不一致");
        Account a = accounts.get(phone);
        boolean wechat = openid != null && !openid.isEmpty();
        if (a != null && !(wechat && a.password.equals(pwd))) throw no("02", "该手机号已注册");
        if (wechat && openidOwner(openid) != null) throw no("02", "该微信已绑定其他账号");
        checkCode(q, phone);
        if (a == null) accounts.put(phone, a = new Account(phone, pwd));
        if (wechat) {
            a.openid = openid;
            a.unionid = q.getString("weixin_login_unionid");
        }
        return reply("01", "注册成功", null);
    }

    private Account openidOwner(String openid) {
        for (Account a : accounts.values()) if (openid.equals(a.openid)) return a;
        return null;
    }

    private Object login(JSONObject q) {
        Account a = accounts.get(need(q, "telephone"));
        if (a == null) throw no("02", "该手机号未注册");
        if (!a.password.equals(q.getString("password"))) throw no("02", "密码错误");
        return customer(a);
    }

    /** The WeChat auth code "wx-<openid>" stands for that openid (no WeChat server can be had). */
    private Object loginWechat(JSONObject q) {
        String code = need(q, "code");
        if (!code.startsWith("wx-") || code.length() == 3) throw no("02", "微信授权失败");
        String openid = code.substring(3);
        Account a = openidOwner(openid);
        if (a != null) return customer(a);
        JSONObject info = new JSONObject(true).fluentPut("weixin_login_openid", openid).fluentPut("weixin_login_unionid", "union-" + openid);
        return reply("04", "请绑定手机号", new JSONObject().fluentPut("wx_info", info));
    }

    private Object logout(JSONObject q) {
        live.remove(q.getString("token"));
        return reply("01", "已退出登录", null);
    }

    private Object forgetPassword(JSONObject q) {
        String phone = need(q, "telephone"), pwd = need(q, "newpassword");
        Account a = accounts.get(phone);
        if (a == null) throw no("02", "该手机号未注册");
        if (pwd.length() < 6) throw no("02", "密码至少6位");
        checkCode(q, phone);
        a.password = pwd;
        return reply("01", "密码已修改", null);
    }

    private Object editPassword(JSONObject q) {
        Account a = user(q);
        String pwd = need(q, "newpassword");
        if (!a.password.equals(q.getString("oldpassword"))) throw no("02", "原密码错误");
        if (pwd.length() < 6) throw no("02", "密码至少6位");
        a.password = pwd;
        return reply("01", "密码已修改", null);
    }

    // ---- addresses ----

    private static JSONObject defaultOf(Account a) {
        for (JSONObject x : a.addresses) if (x.getIntValue("isDefault") == 1) return x;
        return null;
    }

    private static void markDefault(Account a, JSONObject chosen) {
        for (JSONObject x : a.addresses) x.put("isDefault", x == chosen ? 1 : 0);
    }

    private static JSONObject address(Account a, String id) {
        for (JSONObject x : a.addresses) if (x.getString("address_id").equals(id)) return x;
        throw no("02", "收货地址不存在");
    }

    private static void fillAddress(JSONObject x, JSONObject q, boolean all) {
        for (String k : new String[]{"receiver", "phone", "province", "city", "district", "address"}) {
            if (all || q.containsKey(k)) x.put(k, need(q, k));
        }
    }

    private Object addressList(JSONObject q) {
        Account a = user(q);
        if (a.addresses.isEmpty()) throw no("02", "暂无收货地址");
        return ok("address", new JSONArray(new ArrayList<Object>(a.addresses)));
    }

    private Object addAddress(JSONObject q) {
        Account a = user(q);
        JSONObject x = new JSONObject(true).fluentPut("address_id", nextId());
        fillAddress(x, q, true);
        x.put("isDefault", 0);
        a.addresses.add(x);
        if (flag(q.get("isDefault")) || defaultOf(a) == null) markDefault(a, x);
        return ok("address_id", x.getString("address_id"));
    }

    private Object editAddress(JSONObject q) {
        Account a = user(q);
        JSONObject x = address(a, need(q, "address_id"));
        fillAddress(x, q, false);
        if (flag(q.get("isDefault"))) markDefault(a, x);
        return reply("01", "修改成功", null);
    }

    private Object deleteAddress(JSONObject q) {
        Account a = user(q);
        a.addresses.remove(address(a, need(q, "address_id")));
        if (defaultOf(a) == null && !a.addresses.isEmpty()) markDefault(a, a.addresses.get(0));
        return reply("01", "删除成功", null);
    }

    private Object defaultAddress(JSONObject q) {
        JSONObject x = defaultOf(user(q));
        if (x == null) throw no("02", "暂无收货地址");
        return ok("address", new JSONArray().fluentAdd(x));
    }

    // ---- catalogue and cart ----

    private JSONObject product(String id) {
        for (Object p : data.getJSONArray("products")) {
            if (((JSONObject) p).getString("product_id").equals(id)) return (JSONObject) p;
        }
        throw no("02", "商品不存在");
    }

    private Object banners(JSONObject q) {
        JSONObject r = reply("01", "成功", null);
        r.put("resultCode", "001");
        r.put("bannerList", data.getJSONArray("banners"));
        return r;
    }

    private Object productList(JSONObject q) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : data.getJSONArray("products")) {
            JSONObject p = (JSONObject) o, g = new JSONObject(true);
            g.put("product_id", p.getString("product_id"));
            g.put("productName", p.getString("name"));
            g.put("imageUrl", p.getString("image"));
            g.put("price", p.getString("price"));
            g.put("description", p.getString("description"));
            list.add(g);
        }
        return ok("productList", page(list, q, 10));
    }

    private Object productDetail(JSONObject q) {
        JSONObject p = product(need(q, "product_id")), d = new JSONObject(true);
        d.put("product_id", p.getString("product_id"));
        d.put("name", p.getString("name"));
        d.put("special_price", p.getString("price"));
        d.put("description", p.getString("description"));
        d.put("option", p.getJSONArray("option"));
        d.put("title_images", p.getJSONArray("title_images"));
        JSONArray desc = new JSONArray();
        for (Object name : p.getJSONArray("description_images")) {
            desc.add(new JSONObject().fluentPut("url", url() + "store/image/" + name).toJSONString());
        }
        d.put("description_images", desc);
        return ok("product", d);
    }

    /** The chosen options ({option id: value id}, sent as a JSON string) as option groups with the chosen value. */
    private static JSONArray chosen(JSONObject p, String optionJson) {
        JSONObject map = optionJson == null || optionJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(optionJson);
        JSONArray out = new JSONArray();
        for (Object g : p.getJSONArray("option")) {
            JSONObject group = (JSONObject) g;
            String valueId = map.getString(group.getString("product_option_id"));
            if (valueId == null) continue;
            JSONObject value = null;
            for (Object v : group.getJSONArray("product_option_value")) {
                if (((JSONObject) v).getString("product_option_value_id").equals(valueId)) value = (JSONObject) v;
            }
            if (value == null) throw no("02", "商品选项不存在");
            out.add(new JSONObject(true).fluentPut("product_option_id", group.getString("product_option_id"))
                    .fluentPut("name", group.getString("name")).fluentPut("product_option_value", new JSONArray().fluentAdd(value)));
        }
        if (out.size() != map.size()) throw no("02", "商品选项不存在");
        return out;
    }

    /** Unit price: the product's price plus ("plus") or minus each chosen option's price (an empty price adds nothing). */
    private static double unitPrice(JSONObject p, JSONArray options) {
        double price = Double.parseDouble(p.getString("price"));
        for (Object g : options) {
            JSONObject v = ((JSONObject) g).getJSONArray("product_option_value").getJSONObject(0);
            String s = v.getString("price");
            if (s != null && !s.isEmpty()) price += ("plus".equals(v.getString("price_prefix")) ? 1 : -1) * Double.parseDouble(s);
        }
        return price;
    }

    private static int quantity(JSONObject q) {
        int n;
        try {
            n = Integer.parseInt(need(q, "quantity"));
        } catch (NumberFormatException e) {
            throw no("02", "商品数量错误");
        }
        if (n < 1) throw no("02", "商品数量错误");
        return n;
    }

    private Object addCart(JSONObject q) {
        Account a = user(q);
        JSONObject p = product(need(q, "product_id"));
        JSONArray options = chosen(p, q.getString("option"));
        int n = quantity(q);
        for (JSONObject c : a.cart) {
            if (c.getString("product_id").equals(p.getString("product_id")) && c.getJSONArray("option").equals(options)) {
                c.put("quantity", c.getIntValue("quantity") + n);
                return reply("01", "已加入购物车", null);
            }
        }
        JSONObject c = new JSONObject(true);
        c.put("cart_id", nextId());
        c.put("product_id", p.getString("product_id"));
        c.put("productName", p.getString("name"));
        c.put("imageUrl", p.getString("image"));
        c.put("price", money(unitPrice(p, options)));
        c.put("description", p.getString("description"));
        c.put("quantity", n);
        c.put("option", options);
        a.cart.add(c);
        return reply("01", "已加入购物车", null);
    }

    private Object myCart(JSONObject q) {
        return ok("cartList", page(newestFirst(user(q).cart), q, 10));
    }

    private static JSONObject cartItem(Account a, String id) {
        for (JSONObject c : a.cart) if (c.getString("cart_id").equals(id)) return c;
        throw no("02", "购物车中没有该商品");
    }

    /** With quantity: the item's new quantity; without: the item is removed. */
    private Object deleteCart(JSONObject q) {
        Account a = user(q);
        JSONObject c = cartItem(a, need(q, "cart_id"));
        if (q.containsKey("quantity")) {
            c.put("quantity", quantity(q));
            return reply("01", "修改成功", null);
        }
        a.cart.remove(c);
        return reply("01", "删除成功", null);
    }

    private JSONObject line(JSONObject p, JSONArray options, int n) {
        JSONObject l = new JSONObject(true);
        l.put("product_id", p.getString("product_id"));
        l.put("product_name", p.getString("name"));
        l.put("image", p.getString("image"));
        l.put("price", money(unitPrice(p, options)));
        l.put("quantity", String.valueOf(n));
        l.put("option", options);
        return l;
    }

    private JSONObject newOrder(Account a, JSONObject addr, JSONArray lines) {
        JSONObject o = new JSONObject(true);
        o.put("order_id", nextId());
        o.put("customer", a.phone);
        o.put("date_added", now());
        double total = 0;
        for (Object l : lines) total += ((JSONObject) l).getDoubleValue("price") * ((JSONObject) l).getIntValue("quantity");
        o.put("order_total", money(total));
        for (String k : new String[]{"receiver", "phone", "province", "city", "district", "address"}) o.put(k, addr.getString(k));
        o.put("express_num", "");
        o.put("express_company_name", "");
        o.put("product_info", lines);
        orderStatus(o, 1);
        orders.put(o.getString("order_id"), o);
        return o;
    }

    private static void orderStatus(JSONObject o, int id) {
        o.put("order_status_id", id);
        o.put("order_status", ORDER_STATUS.get(id));
    }

    private Object settlement(JSONObject q) {
        Account a = user(q);
        if (q.getString("address_id") == null || q.getString("address_id").isEmpty()) throw no("02", "请选择收货地址");
        JSONObject addr = address(a, q.getString("address_id"));
        JSONArray ids = JSON.parseArray(need(q, "cart_id")), lines = new JSONArray();
        List<JSONObject> items = new ArrayList<>();
        for (Object id : ids) items.add(cartItem(a, String.valueOf(id)));
        if (items.isEmpty()) throw no("02", "请选择商品");
        for (JSONObject c : items) lines.add(line(product(c.getString("product_id")), c.getJSONArray("option"), c.getIntValue("quantity")));
        a.cart.removeAll(items);
        JSONObject o = newOrder(a, addr, lines);
        return ok(new JSONObject(true).fluentPut("order_id", o.getString("order_id")).fluentPut("total", o.getString("order_total")));
    }

    private Object purchase(JSONObject q) {
        Account a = user(q);
        if (q.getString("address_id") == null || q.getString("address_id").isEmpty()) throw no("02", "请选择收货地址");
        JSONObject addr = address(a, q.getString("address_id"));
        JSONObject p = product(need(q, "product_id"));
        JSONObject o = newOrder(a, addr, new JSONArray().fluentAdd(line(p, chosen(p, q.getString("option")), quantity(q))));
        return ok(new JSONObject(true).fluentPut("order_id", o.getString("order_id")).fluentPut("total", o.getString("order_total")));
    }

    // ---- orders and payment ----

    private JSONObject order(Account a, JSONObject q) {
        JSONObject o = orders.get(need(q, "order_id"));
        if (o == null || (a != null && !a.phone.equals(o.getString("customer")))) throw no("02", "订单不存在");
        return o;
    }

    private static void expect(JSONObject o, String message, int... ids) {
        for (int id : ids) if (o.getIntValue("order_status_id") == id) return;
        throw no("02", message);
    }

    /** The order string handed to the Alipay SDK (the whole reply body). */
    private Object aliPay(JSONObject q) {
        JSONObject o = order(null, q);
        expect(o, "订单不是待付款状态", 1);
        JSONObject biz = new JSONObject(true).fluentPut("out_trade_no", o.getString("order_id"))
                .fluentPut("total_amount", o.getString("order_total")).fluentPut("subject", "商城订单" + o.getString("order_id"));
        // The order string has no sign or sign_type field, and biz_content goes in unencoded. The
        // Alipay app pay API requires an order string signed by the merchant's key, so the SDK
        // gets a string of the expected shape that Alipay's servers would not accept for payment.
        return "app_id=stub&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + now() + "&biz_content=" + biz.toJSONString();
    }

    /** The WeChat pay parameters (top level, as WXPayEntryActivity reads them). */
    private Object wxPay(JSONObject q) {
        JSONObject o = order(null, q);
        expect(o, "订单不是待付款状态", 1);
        JSONObject r = reply("01", "成功", null);
        r.put("appid", "YOUR_WECHAT_APP_ID");
        r.put("partnerid", "1900000109");
        r.put("prepayid", "wx" + o.getString("order_id") + System.currentTimeMillis());
        r.put("noncestr", Long.toHexString(random.nextLong()));
        r.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        r.put("package", "Sign=WXPay");
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) s.append(k).append('=').append(r.getString(k)).append('&');
        // The sign is the MD5 of the sorted parameters with the fixed key "stub", and appid and
        // partnerid are fixed values too. WeChat Pay checks the sign against the merchant's own
        // key, so these parameters can only exercise the app's parsing, not a real payment.
        r.put("sign", md5(s.append("key=stub").toString().getBytes(StandardCharsets.UTF_8)).toUpperCase());
        return r;
    }

    /** status "1": the order was paid (to pay -> to post). */
    private Object updateOrderStatus(JSONObject q) {
        JSONObject o = order(null, q);
        if (!"1".equals(q.getString("status"))) throw no("02", "订单状态错误");
        expect(o, "订单不是待付款状态", 1);
        orderStatus(o, 2);
        return reply("01", "支付成功", null);
    }

    private Object orderList(JSONObject q) {
        Account a = user(q);
        String s = q.getString("orderStatus");
        int want = "19001".equals(s) ? 1 : "19002".equals(s) ? 2 : "19003".equals(s) ? 3 : "19004".equals(s) ? 12 : 0;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (o.getString("customer").equals(a.phone) && (want == 0 || o.getIntValue("order_status_id") == want)) list.add(o);
        }
        return ok("orderList", page(newestFirst(list), q, 10));
    }

    private Object orderData(JSONObject q) {
        return ok("order", new JSONArray().fluentAdd(order(user(q), q)));
    }

    private Object orderCount(JSONObject q) {
        Account a = user(q);
        Map<Integer, Integer> n = new LinkedHashMap<>();
        for (int id : new int[]{1, 2, 3, 4, 12}) n.put(id, 0);
        for (JSONObject o : orders.values()) {
            int id = o.getIntValue("order_status_id");
            if (o.getString("customer").equals(a.phone) && n.containsKey(id)) n.put(id, n.get(id) + 1);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> e : n.entrySet()) {
            if (e.getValue() > 0) list.add(new JSONObject(true).fluentPut("count", String.valueOf(e.getValue())).fluentPut("order_status_id", e.getKey()));
        }
        if (list.isEmpty()) throw no("02", "暂无订单");
        return ok("order_count", list);
    }

    private Object confirmOrder(JSONObject q) {
        JSONObject o = order(user(q), q);
        expect(o, "订单不是待收货状态", 3);
        orderStatus(o, 12);
        return reply("01", "已确认收货", null);
    }

    private Object cancelOrder(JSONObject q) {
        JSONObject o = order(user(q), q);
        expect(o, "订单已发货，不能取消", 1, 2);
        orderStatus(o, 11);
        return reply("01", "订单已取消", null);
    }

    private Object deleteOrder(JSONObject q) {
        JSONObject o = order(user(q), q);
        int s = o.getIntValue("order_status_id");
        if (s == 2 || s == 3 || s == 4) throw no("02", "该订单不能删除");
        orders.remove(o.getString("order_id"));
        return reply("01", "删除成功", null);
    }

    private Object comment(JSONObject q) {
        JSONObject o = order(user(q), q);
        expect(o, "该订单不能评价", 12);
        String text = q.getString("comment") == null ? "" : q.getString("comment").trim(), productId = q.getString("product_id");
        if (text.isEmpty()) throw no("02", "请输入评价内容");
        boolean found = productId == null;
        for (Object l : o.getJSONArray("product_info")) found |= ((JSONObject) l).getString("product_id").equals(productId);
        if (!found) throw no("02", "商品不存在");
        JSONArray comments = o.containsKey("comments") ? o.getJSONArray("comments") : new JSONArray();
        comments.add(new JSONObject(true).fluentPut("product_id", productId).fluentPut("comment", text).fluentPut("date_added", now()));
        o.put("comments", comments);
        orderStatus(o, 5);
        return reply("01", "评价成功", null);
    }

    // ---- returns ----

    private static void returnStatus(JSONObject r, String id, String comment) {
        r.put("return_status_id", id);
        r.put("return_status_name", RETURN_STATUS.get(id));
        JSONObject h = new JSONObject(true).fluentPut("date_added", now()).fluentPut("return_status_name", RETURN_STATUS.get(id))
                .fluentPut("comment", comment == null ? "" : comment);
        r.getJSONArray("return_history").add(0, h);
    }

    private JSONObject returnOf(Account a, JSONObject q) {
        JSONObject r = returns.get(need(q, "return_id"));
        if (r == null || !r.getString("customer").equals(a.phone)) throw no("02", "售后单不存在");
        return r;
    }

    /** Codes as OrderDrawbackReqPage reads them: 03 data missing, 04 no such order, 05 already in after-sales, 06 not allowed. */
    private Object returnGoods(JSONObject q) {
        Account a = user(q);
        String orderId = q.getString("order_id"), returned = q.getString("returned");
        if (orderId == null || returned == null || !(returned.equals("0") || returned.equals("1"))) throw no("03", "传入数据为空");
        JSONObject o = orders.get(orderId);
        if (o == null || !o.getString("customer").equals(a.phone)) throw no("04", "获取订单状态失败");
        if (o.getIntValue("order_status_id") == 4) throw no("05", "商品正在售后处理中");
        returnable(o);
        JSONObject r = new JSONObject(true);
        r.put("return_id", nextId());
        r.put("order_id", orderId);
        r.put("customer", a.phone);
        r.put("returned", returned);
        r.put("return_reason_id", q.getString("return_reason_id"));
        r.put("opened", q.getString("opened"));
        r.put("comment", q.getString("comment"));
        r.put("date_added", now());
        r.put("order_total", o.getString("order_total"));
        r.put("product_info", o.getJSONArray("product_info"));
        r.put("express_num", "");
        r.put("express_company_name", "");
        r.put("order_status_before", o.getIntValue("order_status_id"));
        r.put("return_history", new JSONArray());
        returnStatus(r, "1", (returned.equals("0") ? "申请换货" : "申请退货") + (q.getString("comment") == null ? "" : "：" + q.getString("comment")));
        returns.put(r.getString("return_id"), r);
        orderStatus(o, 4);
        return reply("01", "申请成功", null);
    }

    private static void returnable(JSONObject o) {
        int s = o.getIntValue("order_status_id");
        if (s != 5 && s != 12 && s != 14) throw no("06", "该订单不可申请售后");
    }

    private Object returnList(JSONObject q) {
        Account a = user(q);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : returns.values()) if (r.getString("customer").equals(a.phone)) list.add(r);
        return ok("returnList", page(newestFirst(list), q, 10));
    }

    private Object returnData(JSONObject q) {
        return ok("return", new JSONArray().fluentAdd(returnOf(user(q), q)));
    }

    /** The shop's return address and the express companies. */
    private Object returnDetail(JSONObject q) {
        user(q);
        return ok(new JSONObject(true).fluentPut("address", new JSONArray().fluentAdd(data.getJSONObject("return_address")))
                .fluentPut("express_company", data.getJSONArray("express_companies")));
    }

    private Object addReturn(JSONObject q) {
        Account a = user(q);
        JSONObject r = returnOf(a, q);
        if (!"5".equals(r.getString("return_status_id"))) throw no("02", "当前状态不能寄回商品");
        String company = null, companyId = need(q, "express_company_id"), num = need(q, "express_num");
        for (Object c : data.getJSONArray("express_companies")) {
            if (((JSONObject) c).getString("express_company_id").equals(companyId)) company = ((JSONObject) c).getString("express_company_name");
        }
        if (company == null) throw no("02", "请选择快递公司");
        if ("0".equals(r.getString("returned"))) r.put("receive_address", address(a, need(q, "address_id")));
        r.put("express_num", num);
        r.put("express_company_name", company);
        returnStatus(r, "2", company + " " + num + (q.getString("comment") == null ? "" : " " + q.getString("comment")));
        return reply("01", "提交成功", null);
    }

    private Object returnConfirm(JSONObject q) {
        JSONObject r = returnOf(user(q), q);
        if (!"6".equals(r.getString("return_status_id"))) throw no("02", "当前状态不能确认收货");
        returnStatus(r, "3", "已确认收货");
        JSONObject o = orders.get(r.getString("order_id"));
        if (o != null) orderStatus(o, r.getIntValue("order_status_before"));
        return reply("01", "已确认收货", null);
    }

    private Object deleteReturn(JSONObject q) {
        JSONObject r = returnOf(user(q), q);
        String s = r.getString("return_status_id");
        if (!s.equals("3") && !s.equals("4")) throw no("02", "售后处理中，不能删除");
        returns.remove(r.getString("return_id"));
        return reply("01", "删除成功", null);
    }

    // ---- devices ----

    private Device device(String mac) {
        Device d = devices.get(mac);
        if (d == null) {
            JSONObject dd = data.getJSONObject("device");
            devices.put(mac, d = new Device(mac));
            d.size = dd.getString("size");
            d.mcu = dd.getString("mcu");
            d.e3518 = dd.getString("e3518");
            defaults(d);
        }
        return d;
    }

    private void defaults(Device d) {
        d.settings = JSON.parseArray(data.getJSONObject("device").getJSONArray("auto_settings").toJSONString());
        for (Object s : d.settings) ((JSONObject) s).put("isDefault", 0);
        d.startup = false;
        d.push = true;
    }

    private static boolean sees(Account a, Device d) {
        return a.phone.equals(d.admin) || Boolean.TRUE.equals(d.shares.get(a.phone));
    }

    /** A device bound to the account (as admin, or shared to it and confirmed). */
    private Device mine(Account a, String mac) {
        Device d = devices.get(mac);
        if (d == null || !sees(a, d)) throw no("02", "您还没有绑定该设备");
        return d;
    }

    private Device admin(Account a, String mac) {
        Device d = mine(a, mac);
        if (!a.phone.equals(d.admin)) throw no("02", "只有设备管理员可以操作");
        return d;
    }

    private Device bindable(Account a, String mac) {
        Device d = device(mac);
        if (d.admin != null && !d.admin.equals(a.phone)) throw no("02", "该设备已被其他账号绑定");
        return d;
    }

    private static void take(Account a, Device d) {
        d.admin = a.phone;
        d.shares.remove(a.phone);
    }

    /** A device never bound before answers "05": its first binding needs the pet store's id (bindingCode). */
    private Object bind(JSONObject q) {
        Account a = user(q);
        Device d = bindable(a, need(q, "mac"));
        if (!d.activated) throw no("05", "首次绑定请输入宠物店ID");
        take(a, d);
        return reply("01", "绑定成功", null);
    }

    private Object bindingCode(JSONObject q) {
        Account a = user(q);
        Device d = bindable(a, need(q, "mac"));
        if (!data.getJSONArray("stores").contains(need(q, "recommendCode"))) throw no("02", "宠物店ID不存在");
        d.activated = true;
        take(a, d);
        return reply("01", "绑定成功", null);
    }

    private static int unread(Device d) {
        int n = 0;
        for (JSONObject x : d.alarms) if (x.getIntValue("equipment_alarm_status") == 0) n++;
        return n;
    }

    private List<Device> devicesOf(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) if (sees(a, d)) list.add(d);
        return list;
    }

    private Object myDevices(JSONObject q) {
        JSONArray list = new JSONArray();
        Account a = user(q);
        for (Device d : devicesOf(a)) {
            JSONObject x = new JSONObject(true);
            x.put("mac", d.mac);
            x.put("isAdmin", a.phone.equals(d.admin) ? 1 : 0);
            x.put("surplus_aps_count", String.valueOf(d.rest));
            x.put("stock_aps_count", String.valueOf(d.stock));
            x.put("aps_count", String.valueOf(d.total));
            x.put("share_notice", d.push ? 1 : 0);
            x.put("deviceChannel", "1");
            x.put("size", d.size);
            x.put("alarmCount", String.valueOf(unread(d)));
            list.add(x);
        }
        if (list.isEmpty()) throw no("02", "暂无设备");
        return ok(list);
    }

    private Object online(JSONObject q) {
        JSONArray list = new JSONArray();
        for (Device d : devicesOf(user(q))) {
            list.add(new JSONObject(true).fluentPut("device_mac", d.mac).fluentPut("equipment_online_status", d.online ? "online" : "offline"));
        }
        return ok(list);
    }

    private Object bindInfo(JSONObject q) {
        Account a = user(q);
        Device d = devices.get(need(q, "mac"));
        return ok("isBind", d != null && sees(a, d) ? "1" : "0");
    }

    /** The admin unbinds the device (its shares go with it); a user it was shared to leaves the share. */
    private Object unbind(JSONObject q) {
        Account a = user(q);
        Device d = mine(a, need(q, "mac"));
        if (a.phone.equals(d.admin)) {
            d.admin = null;
            d.shares.clear();
            d.alarms.clear();
        } else {
            d.shares.remove(a.phone);
        }
        return reply("01", "解绑成功", null);
    }

    private Object share(JSONObject q) {
        Account a = user(q);
        Device d = admin(a, need(q, "device_mac"));
        String phone = need(q, "share_telephone");
        if (phone.equals(a.phone)) throw no("02", "不能分享给自己");
        Account to = accounts.get(phone);
        if (to == null) throw no("02", "该手机号未注册");
        if (Boolean.TRUE.equals(d.shares.get(phone))) throw no("02", "已分享给该用户");
        d.shares.put(phone, false);
        to.pushes.add(new JSONObject(true).fluentPut("type", "2").fluentPut("device_mac", d.mac)
                .fluentPut("token", q.getString("token")).fluentPut("image_url", "").fluentPut("HDimage_url", ""));
        return reply("01", "分享成功", null);
    }

    private Object shareList(JSONObject q) {
        Device d = admin(user(q), need(q, "device_mac"));
        List<JSONObject> list = new ArrayList<>();
        for (String phone : d.shares.keySet()) {
            list.add(new JSONObject(true).fluentPut("share_telephone", phone).fluentPut("share_fullname", accounts.get(phone).name)
                    .fluentPut("confirmed", d.shares.get(phone) ? 1 : 0));
        }
        return ok("share_customer", page(list, q, 10));
    }

    private Object deleteShare(JSONObject q) {
        Device d = admin(user(q), need(q, "device_mac"));
        if (d.shares.remove(need(q, "share_telephone")) == null) throw no("02", "未找到该分享");
        return reply("01", "删除成功", null);
    }

    /** The recipient takes a device its admin shared (admin_token: a token of the admin, from the push or the QR). */
    private Object shareConfirm(JSONObject q) {
        Account a = user(q);
        Device d = devices.get(need(q, "device_mac"));
        String admin = tokens.get(need(q, "admin_token"));
        if (d == null || admin == null || !admin.equals(d.admin)) throw no("02", "分享已失效");
        if (admin.equals(a.phone)) throw no("02", "不能分享给自己");
        d.shares.put(a.phone, true);
        return reply("01", "添加成功", null);
    }

    private Object alarms(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        return ok("alarmList", page(newestFirst(d.alarms), q, 20));
    }

    private Object alarmAction(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        String action = need(q, "action");
        List<JSONObject> which = new ArrayList<>(d.alarms);
        if (!"whole".equals(q.getString("alarm_object"))) {
            which.clear();
            for (JSONObject x : d.alarms) if (x.getString("equipment_alarm_id").equals(q.getString("equipment_alarm_id"))) which.add(x);
            if (which.isEmpty()) throw no("02", "报警信息不存在");
        }
        if ("delete".equals(action)) d.alarms.removeAll(which);
        else if ("read".equals(action)) for (JSONObject x : which) x.put("equipment_alarm_status", 1);
        else throw no("02", "不支持的操作");
        return reply("01", "操作成功", null);
    }

    private Object padCount(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        JSONObject x = new JSONObject(true).fluentPut("surplus_aps_count", String.valueOf(d.rest)).fluentPut("aps_count", String.valueOf(d.total))
                .fluentPut("stock_aps_count", String.valueOf(d.stock));
        return ok("aps_info", new JSONArray().fluentAdd(x));
    }

    /** Pad ids: "<size>_AA<digits>" a roll (loaded into the device, confirmed by apsconfirm), "<size>_BB<digits>" a box (stock); each once. */
    private Object addPads(JSONObject q) {
        Device d = mine(user(q), need(q, "mac"));
        String id = need(q, "aps_num");
        if (!id.matches("[A-Z]_(AA|BB)\\d+")) throw no("02", "无效的耗材编号");
        if (!id.startsWith(d.size + "_")) throw no("02", "耗材型号与设备不匹配");
        if (usedPads.contains(id)) throw no("02", "该耗材已使用");
        JSONObject dd = data.getJSONObject("device");
        if (id.charAt(2) == 'B') {
            usedPads.add(id);
            d.stock += dd.getIntValue("box_count");
            return ok(new JSONObject(true).fluentPut("type", "box").fluentPut("count", dd.getString("box_count")));
        }
        if (d.rest == 0) d.pendingPad = id; // a roll goes in only when the device is empty (LooDetailPage says so too)
        return ok(new JSONObject(true).fluentPut("type", "roll").fluentPut("roll_count", dd.getString("roll_count")));
    }

    /** The device took the pending roll; a confirm with no pending roll follows a clear (add-loo 0): the pads are gone. */
    private Object confirmPads(JSONObject q) {
        Device d = mine(user(q), need(q, "mac"));
        String id = q.getString("aps_num");
        if (id == null || !id.equals(d.pendingPad)) {
            d.rest = 0;
            throw no("02", "设备耗材已清空");
        }
        int n = data.getJSONObject("device").getIntValue("roll_count");
        usedPads.add(id);
        d.pendingPad = null;
        d.rest += n;
        d.total += n;
        d.stock = Math.max(0, d.stock - n);
        return reply("01", "添加成功", null);
    }

    private Object settings(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        JSONObject x = new JSONObject(true);
        x.put("isStartup", d.startup);
        x.put("isPush", d.push ? "1" : "0");
        x.put("newVersion", d.e3518);
        x.put("aiControl", "0");
        x.put("autoSettingList", d.settings);
        return ok(x);
    }

    /** count 0 (or none) turns auto-clean off; else the setting becomes the default with that count. */
    private Object setAutoClean(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        int count = q.getIntValue("count");
        JSONObject chosen = null;
        if (count > 0) {
            for (Object s : d.settings) if (((JSONObject) s).getString("auto_setting_id").equals(q.getString("auto_setting_id"))) chosen = (JSONObject) s;
            if (chosen == null) throw no("02", "设置项不存在");
            chosen.put("count", String.valueOf(count));
        }
        for (Object s : d.settings) ((JSONObject) s).put("isDefault", s == chosen ? 1 : 0);
        d.startup = chosen != null;
        return reply("01", "设置成功", null);
    }

    private Object pushSetting(JSONObject q) {
        Device d = mine(user(q), need(q, "device_mac"));
        String action = need(q, "action");
        if (!action.equals("open") && !action.equals("close")) throw no("02", "不支持的操作");
        d.push = action.equals("open");
        return reply("01", "设置成功", null);
    }

    /** The admin or a service account (a pet store id) resets the device: unbound, no alarms, shares, pads or settings. */
    private Object reset(JSONObject q) {
        Account a = user(q);
        Device d = devices.get(need(q, "device_id"));
        if (d == null || !(a.phone.equals(d.admin) || data.getJSONArray("stores").contains(a.phone))) throw no("02", "无权重置该设备");
        d.admin = null;
        d.shares.clear();
        d.alarms.clear();
        d.rest = d.total = d.stock = 0;
        d.pendingPad = null;
        defaults(d);
        return reply("01", "重置成功", null);
    }

    private JSONObject firmware(String which) {
        JSONObject f = data.getJSONObject("firmware").getJSONObject(which);
        byte[] b;
        try {
            b = resource("firmware/" + f.getString("file"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        CRC32 crc = new CRC32();
        crc.update(b);
        return new JSONObject(true).fluentPut("version", f.getString("version")).fluentPut("url", url() + "store/firmware/" + f.getString("file"))
                .fluentPut("md5", md5(b)).fluentPut("fileSize", String.valueOf(b.length)).fluentPut("checkCode", String.format("0x%08X", crc.getValue()));
    }

    /** With device_id: that device's MCU version (param as a String); without: the newest MCU firmware (urlList). */
    private Object firmwareVersion(JSONObject q) {
        Account a = user(q);
        if (q.getString("device_id") != null) return ok(mine(a, q.getString("device_id")).mcu);
        JSONObject f = firmware("mcu");
        f.remove("checkCode");
        return ok("urlList", new JSONArray().fluentAdd(f));
    }

    private Object version3518(JSONObject q) {
        Device d = mine(user(q), need(q, "device_id"));
        JSONObject f = firmware("e3518"), x = new JSONObject(true);
        x.put("version", d.e3518);
        x.put("newversion", f.getString("version"));
        x.put("url", f.getString("url"));
        x.put("checkCode", f.getString("checkCode"));
        return ok("urlList", new JSONArray().fluentAdd(x));
    }

    private Object isUpdate(JSONObject q) {
        Device d = devices.get(need(q, "device_id"));
        if (d == null) throw no("02", "设备不存在");
        if (d.e3518.equals(data.getJSONObject("firmware").getJSONObject("e3518").getString("version"))) throw no("02", "已是最新版本");
        return reply("01", "发现新版本", null);
    }

    /** The cloud tells the device to update its 3518E firmware; it then runs the newest version. */
    private Object updateControl(JSONObject q) {
        isUpdate(q);
        devices.get(q.getString("device_id")).e3518 = data.getJSONObject("firmware").getJSONObject("e3518").getString("version");
        return reply("01", "设备正在升级", null);
    }

    private Object pushToken(JSONObject q) {
        Account a = user(q);
        for (String k : new String[]{"device_token", "xg_token", "devicetoken"}) if (q.getString(k) != null) a.pushToken = q.getString(k);
        return reply("01", "成功", null);
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks (the shop's and the device's side, and reads for asserts) ----

    /** The last SMS code sent to phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Creates the account (no SMS) if missing and returns a fresh token. */
    public synchronized String newAccount(String phone, String password) {
        if (!accounts.containsKey(phone)) accounts.put(phone, new Account(phone, password));
        return login(phone, password);
    }

    /** A fresh token, or null for a wrong phone or password. */
    public synchronized String login(String phone, String password) {
        Account a = accounts.get(phone);
        return a == null || !a.password.equals(password) ? null : newToken(a);
    }

    /** Every token of the account answers "03" from now on. */
    public synchronized void expireTokens(String phone) {
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(phone)) live.remove(e.getKey());
    }

    public synchronized void bindWechat(String phone, String openid) {
        accounts.get(phone).openid = openid;
    }

    /** Binds mac to phone as its admin (as the add-device pages do, pet store id included). */
    public synchronized void bind(String phone, String mac) {
        Device d = device(mac);
        d.activated = true;
        take(accounts.get(phone), d);
    }

    /** The device's shares: phone -> confirmed. */
    public synchronized Map<String, Boolean> shares(String mac) {
        return new LinkedHashMap<>(device(mac).shares);
    }

    /** The device reports an alarm (now, unread); returns its equipment_alarm_id. A push goes to each account it is bound to. */
    public synchronized String addAlarm(String mac, boolean video) {
        Device d = device(mac);
        String id = nextId(), date = now(), file = date.replaceAll("[^0-9]", "");
        JSONObject x = new JSONObject(true);
        x.put("equipment_alarm_id", id);
        x.put("equipment_alarm_status", 0);
        x.put("image_url", "alarm/" + mac + "/" + file + "_" + id + ".jpg");
        x.put("HDimage_url", "/mnt/sdcard/alarm/" + file + "_" + id + ".jpg");
        x.put("video_url", video ? "/mnt/sdcard/alarm/" + file + "_" + id + ".mp4" : "");
        x.put("date_added", date);
        d.alarms.add(x);
        for (Account a : accounts.values()) {
            if (sees(a, d)) a.pushes.add(new JSONObject(true).fluentPut("type", "0").fluentPut("device_mac", mac)
                    .fluentPut("image_url", x.getString("image_url")).fluentPut("HDimage_url", x.getString("HDimage_url")));
        }
        return id;
    }

    public synchronized void setPads(String mac, int rest, int total) {
        Device d = device(mac);
        d.rest = rest;
        d.total = total;
    }

    public synchronized void setOnline(String mac, boolean online) {
        device(mac).online = online;
    }

    public synchronized void setVersions(String mac, String mcu, String e3518) {
        Device d = device(mac);
        d.mcu = mcu;
        d.e3518 = e3518;
    }

    /** The shop ships a paid order (2 to post -> 3 to receive) with the first express company. */
    public synchronized void shipOrder(String orderId, String expressNum) {
        JSONObject o = orders.get(orderId);
        if (o == null || o.getIntValue("order_status_id") != 2) throw new IllegalStateException("order not to post: " + orderId);
        o.put("express_num", expressNum);
        o.put("express_company_name", data.getJSONArray("express_companies").getJSONObject(0).getString("express_company_name"));
        orderStatus(o, 3);
    }

    /** The shop handles a return: 1 -> 5 (approved, ship back); 2 -> 6 (exchange sent) or 3 (refunded, order 6). */
    public synchronized void moveReturnOn(String returnId) {
        JSONObject r = returns.get(returnId);
        String s = r == null ? "" : r.getString("return_status_id");
        if (s.equals("1")) {
            returnStatus(r, "5", "请将商品寄回售后服务中心");
        } else if (s.equals("2") && "0".equals(r.getString("returned"))) {
            returnStatus(r, "6", "换货商品已发出");
        } else if (s.equals("2")) {
            returnStatus(r, "3", "退款已完成");
            if (orders.containsKey(r.getString("order_id"))) orderStatus(orders.get(r.getString("order_id")), 6);
        } else {
            throw new IllegalStateException("return cannot move on: " + returnId);
        }
    }

    /** The account's state for asserts: phone, name, openid, pushToken, addresses, cart, pushes (copies). */
    public synchronized JSONObject account(String phone) {
        Account a = accounts.get(phone);
        if (a == null) return null;
        JSONObject x = new JSONObject(true).fluentPut("phone", a.phone).fluentPut("name", a.name).fluentPut("password", a.password)
                .fluentPut("openid", a.openid).fluentPut("pushToken", a.pushToken).fluentPut("addresses", a.addresses)
                .fluentPut("cart", a.cart).fluentPut("pushes", a.pushes);
        return JSON.parseObject(x.toJSONString());
    }

    /** An order (copy) or null: order_id, order_status_id, product_info, order_total, express_num, comments, ... */
    public synchronized JSONObject order(String orderId) {
        JSONObject o = orders.get(orderId);
        return o == null ? null : JSON.parseObject(o.toJSONString());
    }

    /** The account's orders, newest first (copies). */
    public synchronized List<JSONObject> orders(String phone) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : newestFirst(new ArrayList<>(orders.values()))) if (o.getString("customer").equals(phone)) list.add(order(o.getString("order_id")));
        return list;
    }

    /** A return (copy) or null. */
    public synchronized JSONObject returnOf(String returnId) {
        JSONObject r = returns.get(returnId);
        return r == null ? null : JSON.parseObject(r.toJSONString());
    }

    /** The device's state for asserts (copy): admin, shares, alarms, rest, total, stock, startup, push, mcu, e3518, ... */
    public synchronized JSONObject deviceState(String mac) {
        Device d = device(mac);
        JSONObject x = new JSONObject(true).fluentPut("mac", d.mac).fluentPut("admin", d.admin).fluentPut("shares", d.shares)
                .fluentPut("alarms", d.alarms).fluentPut("rest", d.rest).fluentPut("total", d.total).fluentPut("stock", d.stock)
                .fluentPut("startup", d.startup).fluentPut("push", d.push).fluentPut("online", d.online).fluentPut("size", d.size)
                .fluentPut("mcu", d.mcu).fluentPut("e3518", d.e3518).fluentPut("settings", d.settings);
        return JSON.parseObject(x.toJSONString());
    }
}
