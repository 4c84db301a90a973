/*
 * Stand-in for the app's backend server, used by tests and runs: HTTP and a WebSocket on 127.0.0.1,
 * answering as the server contract (API.md) describes, from in-memory data seeded from stubs/server/seed.json.
 */
package com.belvedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    /**
     * The fields fillOrder guarantees on every order, and the only ones orderView sends to
     * clients. A key added here appears in every order list, defaulting to an empty string unless
     * fillOrder gives it a typed default.
     */
    private static final String[] ORDER_KEYS = {"sZongjia", "sSongCanDiZhi", "sSongCanTel", "sSongCanren",
            "sSongCanDate", "yunfei", "SendTimeSE", "sOrderNumber", "sXiangXi", "Beizhu", "CanTingAddress",
            "CanTingPhone", "IsOnlinePaid", "ShouXianJinYN", "nWD", "nJD", "tb_Order_Detail"};
    /**
     * Single letters accept months and days with or without a leading zero, so this also parses
     * the date half of a STAMP value in moneyList.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
    /**
     * Zero-padded and fixed-width, so comparing two stamps as strings orders them by time;
     * moneyList sorts that way and settle matches finishtime by a date prefix.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * All data lives in these lists as raw JSON and is read or changed only under this object's
     * lock, which serve holds around routing and the socket callbacks take too. Nothing is written
     * back, so every new StubServer starts again from the seed.
     */
    private final List<JSONObject> cities = new ArrayList<JSONObject>();
    private final List<JSONObject> groups = new ArrayList<JSONObject>();
    private final List<JSONObject> riders = new ArrayList<JSONObject>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private final List<JSONObject> cashouts = new ArrayList<JSONObject>();
    private final List<JSONObject> balances = new ArrayList<JSONObject>();
    /**
     * Keys are lower-case paths without a leading slash, the form serve reduces a GET path to. It
     * holds the generated package and uploaded pictures.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Maps a user id to its connections. onOpen leaves one per user; a connection opened without a
     * userid is filed under the empty string.
     */
    private final Map<String, List<WebSocket>> sockets = new HashMap<String, List<WebSocket>>();
    /**
     * makePackage reads this only in the constructor, so the served package keeps the seed version
     * even after stub/newapp replaces it.
     */
    private String version;
    /**
     * One counter for rider ids, cash-out and balance dataIDs and the suffix of generated order
     * numbers. The constructor starts it above every seeded id: seeded riders up to 3 and a
     * cash-out with dataID 7 give 8.
     */
    private int nextId = 1;

    private HttpServer http;
    private ExecutorService pool;
    private Sockets ws;

    public StubServer() {
        this("stubs/server/seed.json");
    }

    public StubServer(String seedPath) {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            version = seed.getString("version");
            load(seed, "cities", cities);
            load(seed, "groups", groups);
            load(seed, "riders", riders);
            load(seed, "orders", orders);
            load(seed, "cashouts", cashouts);
            load(seed, "balances", balances);
            // getInt also takes numeric strings, so seeded ids may be written either way; a
            // non-numeric id makes the constructor throw.
            for (JSONObject r : riders) nextId = Math.max(nextId, r.getInt("userid") + 1);
            for (JSONObject c : cashouts) nextId = Math.max(nextId, c.getInt("dataID") + 1);
            for (JSONObject b : balances) nextId = Math.max(nextId, b.getInt("dataID") + 1);
            // Every seeded order is normalised before any request can read it.
            for (JSONObject o : orders) {
                fillOrder(o);
                // finishdays is a day offset that becomes a finishtime at noon that many days
                // before today. Seeded orders thus land in settle's today and month buckets on
                // whatever day the server runs: 0 counts as today.
                if (o.has("finishdays")) {
                    o.put("finishtime", LocalDate.now().minusDays(o.getInt("finishdays")) + " 12:00:00");
                    o.remove("finishdays");
                }
            }
            files.put("mwdfordeliver.apk", makePackage());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seedPath, e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        // Default ports are 9999 for HTTP and 8888 for the WebSocket; the first and second
        // arguments replace them.
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 9999, args.length > 1 ? Integer.parseInt(args[1]) : 8888);
        System.out.println("stub server: http 127.0.0.1:" + s.httpPort() + ", websocket 127.0.0.1:" + s.wsPort());
    }

    public void start(int httpPort, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        // Requests run on pool threads but serve serialises them on the lock, so this only keeps a
        // slow client from holding up the others.
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        ws = new Sockets(new InetSocketAddress("127.0.0.1", wsPort));
        // Lets a restarted server bind the same port while the old socket is still closing.
        ws.setReuseAddr(true);
        ws.start();
        try {
            // Blocks until onStart or a server-level onError releases the latch. If interrupted,
            // it keeps the interrupt flag and still checks failure below.
            ws.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // On failure the HTTP side, already running, is shut down too, so a failed start leaves no
        // port bound.
        if (ws.failure != null) {
            stop();
            throw new IOException("websocket port " + wsPort, ws.failure);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public void stop() {
        // Each part is checked for null, so stop works after a start that failed partway, as start
        // itself relies on.
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        try {
            if (ws != null) ws.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        // Decoded and lower-cased, with leading slashes and trailing '?' removed, so
        // "/App/Android/Deliver/Login.aspx" becomes "app/android/deliver/login.aspx" and every
        // route compares lower-case names.
        String path = decode(ex.getRequestURI().getRawPath()).toLowerCase();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("?")) path = path.substring(0, path.length() - 1);
        // The body is read before anything else uses the exchange, and kept as raw bytes because
        // an upload's body is the picture itself.
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String text = new String(body, StandardCharsets.UTF_8);
        boolean upload = path.endsWith("androidupload.ashx");
        // Query parameters go in first, then a form body, whose keys win on a clash. Uploads and
        // bodies starting with '{' are not parsed as forms; stub/order reads the JSON text itself.
        if (!upload && !text.trim().startsWith("{")) parseForm(text, p);
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            synchronized (this) {
                // Only a GET whose path exactly matches a stored file returns it; any other
                // request, or a GET with no such file, is routed.
                byte[] file = ex.getRequestMethod().equalsIgnoreCase("GET") ? files.get(path) : null;
                if (file != null) {
                    out = file;
                    // Anything not ending in .apk is served as a JPEG, whatever was uploaded.
                    type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
                } else {
                    // Only uploads get the raw body as picture bytes. A null reply means no route
                    // matched.
                    JSONObject reply = route(path, p, upload ? body : null, text);
                    if (reply == null) {
                        code = 404;
                        out = "not found".getBytes(StandardCharsets.UTF_8);
                        type = "text/plain; charset=utf-8";
                    } else {
                        out = reply.toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from routing, such as a missing JSON field or an unparsable date,
            // becomes a 500 carrying the exception text, and the data keeps whatever changes were
            // made before it.
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject route(String path, Map<String, String> p, byte[] image, String text) throws Exception {
        // "mobileapp/" is 10 characters, so mobile gets only the action name, such as
        // "acceptorder.aspx".
        if (path.startsWith("mobileapp/")) return mobile(path.substring(10), p);
        if (path.equals("deliversettle")) return settle(p.get("did"));
        // Takes the order either as a JSON body or as JSON text in the form field "order".
        if (path.equals("stub/order")) return stubOrder(new JSONObject(text.trim().startsWith("{") ? text : p.get("order")));
        if (path.equals("stub/newapp")) {
            // Clients connected afterwards get checkupdate state 1 until they report this new
            // version.
            version = p.get("version");
            broadcast(new JSONObject().put("type", "newapp").put("version", version));
            return ok();
        }
        if (path.equals("app/android/androidupload.ashx") || path.equals("app/android/deliver/androidupload.ashx")) {
            // The dot is dropped and jpg used when ext is missing or empty: id=5, type=2,
            // ext=".png" gives "/Upload/Deliver/5_2.png".
            String ext = p.containsKey("ext") && p.get("ext").length() > 0 ? p.get("ext").replace(".", "") : "jpg";
            String file = "/Upload/Deliver/" + p.get("id") + "_" + p.get("type") + "." + ext;
            // Stored under the lower-case, slash-less form of the path, so a later GET of the
            // returned identitypic matches once serve normalises it.
            files.put(file.substring(1).toLowerCase(), image);
            JSONObject r = rider("userid", p.get("id"));
            if (r != null) r.put("identitypic", file);
            return ok();
        }
        // "app/android/deliver/" is 20 characters, so the next line leaves only the page name; any
        // other path gets 404.
        if (!path.startsWith("app/android/deliver/")) return null;
        String name = path.substring(20);
        if (name.equals("login.aspx")) {
            JSONObject r = rider("username", p.get("username"));
            // An unknown user and a wrong password get the same reply, with state and userid as
            // the strings "0".
            if (r == null || !r.getString("password").equals(p.get("password"))) {
                return new JSONObject().put("state", "0").put("userid", "0").put("name", "");
            }
            JSONObject g = find(groups, "gid", r.getString("gid"));
            JSONObject c = find(cities, "cid", r.getString("cityid"));
            // A missing group or city gives an empty name, but a rider missing any field read here
            // makes the login fail with 500. Wallet is the amount still free to cash out, from
            // money.
            return new JSONObject().put("state", "1").put("userid", r.getString("userid"))
                    .put("name", r.getString("truename")).put("gid", r.getString("gid"))
                    .put("groupName", g == null ? "" : g.getString("name")).put("cityid", r.getString("cityid"))
                    .put("cityName", c == null ? "" : c.getString("cname")).put("stateID", r.getInt("stateID"))
                    .put("workstate", r.getInt("allow")).put("Bond", r.getDouble("bond"))
                    .put("Wallet", money(r.getString("userid"))[2]);
        }
        if (name.equals("setprofit.aspx")) {
            JSONObject o = find(orders, "sOrderNumber", p.get("orderid"));
            if (o == null) return fail(0, "订单不存在");
            // Adds to the tip already on the order, rounded to cents: 2.5 plus "1.25" gives 3.75.
            // An unparsable profit adds 0, and togoremark is replaced each time.
            o.put("profit", round(o.optDouble("profit", 0) + dbl(p.get("profit"), 0)));
            o.put("togoremark", str(p.get("togoremark")));
            return ok();
        }
        if (name.equals("getorderlistbyuserid.aspx") || name.equals("getdeliverconfinetoorderlist.aspx")) {
            // The confine variant lists city-wide orders, gid "0", filtered by cityid; the other
            // lists the given group's orders from any city.
            final String gid = name.startsWith("getdeliverconfine") ? "0" : str(p.get("gid"));
            final double lat = dbl(p.get("lat"), 0), lng = dbl(p.get("lng"), 0);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject o : orders) {
                // Only unclaimed orders appear: status 0 with no rider.
                if (o.getInt("status") == 0 && o.getString("riderid").isEmpty() && o.getString("gid").equals(gid)
                        && (!gid.equals("0") || o.getString("cityid").equals(str(p.get("cityid"))))) list.add(o);
            }
            // Nearest to the caller's lat and lng comes first; orders without coordinates sort
            // last. Sorting happens before paging, so pages follow distance order.
            Collections.sort(list, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                }
            });
            List<JSONObject> view = new ArrayList<JSONObject>();
            for (JSONObject o : list) view.add(orderView(o, false));
            return page(view, p, "orderlist");
        }
        // Any difference, including a missing version parameter, gives state 1.
        if (name.equals("checkupdate.aspx")) return new JSONObject().put("state", version.equals(p.get("version")) ? 0 : 1);
        if (name.equals("getcitylist.aspx")) return dataList(cities, "cid", "cname", null);
        // Groups are filtered by their cityid; getcitylist passes null to get every city.
        if (name.equals("getdelivergrouplist.aspx")) return dataList(groups, "gid", "name", str(p.get("cid")));
        if (name.equals("changegroup.aspx")) {
            JSONObject r = rider("userid", p.get("userid"));
            if (r == null) return fail(0, "配送员不存在");
            // Moving to a different group sets check to 10; asking for the current group changes
            // nothing.
            if (!r.getString("gid").equals(str(p.get("gid")))) r.put("gid", str(p.get("gid"))).put("check", 10);
            return ok();
        }
        if (name.equals("deliverlist.aspx")) {
            JSONArray a = new JSONArray();
            for (JSONObject r : riders) {
                // The GpsIMEI parameter is compared with each rider's gid.
                if (!r.getString("gid").equals(p.get("GpsIMEI"))) continue;
                List<WebSocket> open = sockets.get(r.getString("userid"));
                // Status is 1 only while the rider has an open WebSocket. The list is never paged.
                a.put(new JSONObject().put("DataId", r.getString("userid")).put("Name", r.getString("truename"))
                        .put("Phone", r.getString("phone")).put("reveint2", 0).put("reveint3", r.getInt("check"))
                        .put("Status", open != null && !open.isEmpty() ? 1 : 0));
            }
            return new JSONObject().put("page", 1).put("total", 1).put("orderlist", a);
        }
        if (name.equals("updategrouptype.aspx")) {
            JSONObject r = rider("userid", p.get("DataId"));
            if (r == null) return fail(0, "配送员不存在");
            // The type is parsed as a number and truncated: "2.9" gives 2 and unparsable text
            // gives 0.
            r.put("check", (int) dbl(p.get("type"), 0));
            return ok();
        }
        if (name.equals("cashoutmoney.aspx")) {
            double[] m = money(str(p.get("shopid")));
            return new JSONObject().put("AllMoney", m[0]).put("nousemoney", m[1]).put("usemoney", m[2]);
        }
        if (name.equals("startcashout.aspx")) {
            JSONObject r = rider("userid", p.get("shopid"));
            double amount = dbl(p.get("wantmoney"), 0);
            int type = (int) dbl(p.get("type"), 0);
            if (r == null) return fail(0, "配送员不存在");
            // Type 0 is limited by the free balance from money, type 1 by the bond, and any other
            // type by 0, so it is always refused. Earlier bond requests do not lower the bond
            // limit.
            double limit = type == 0 ? money(r.getString("userid"))[2] : type == 1 ? r.getDouble("bond") : 0;
            // The tiny margin lets an amount equal to the rounded limit pass. With 10 in the
            // balance log and 3 pending, 7 passes and 7.01 is refused.
            if (amount <= 0 || amount > limit + 1e-9) return fail(0, "提现金额超出可提现范围");
            // A new request starts in state 0, which money counts as pending for type 0 until its
            // state changes.
            cashouts.add(new JSONObject().put("dataID", String.valueOf(nextId++)).put("userid", r.getString("userid"))
                    .put("wantmoney", round(amount)).put("type", type).put("addtime", LocalDateTime.now().format(STAMP))
                    .put("state", 0).put("remark", type == 0 ? "余额提现" : "保证金提现"));
            return ok();
        }
        if (name.equals("cancelcashout.aspx")) {
            JSONObject c = find(cashouts, "dataID", p.get("cid"));
            // Only a request still in state 0 can be cancelled; it moves to state 3, which money
            // counts neither as pending nor as paid.
            if (c == null || c.getInt("state") != 0) return fail(0, "该申请不能取消");
            c.put("state", 3);
            return ok();
        }
        if (name.equals("getcashoutlist.aspx")) return moneyList(cashouts, p);
        if (name.equals("getbalanceslog.aspx")) return moneyList(balances, p);
        if (name.equals("saveuserinfo.aspx")) {
            JSONObject r = rider("userid", p.get("userid"));
            if (r == null) return new JSONObject().put("state", "-1");
            JSONObject other = rider("username", p.get("username"));
            // A rider keeping their own username passes, since the lookup returns the same object.
            if (other != null && other != r) return new JSONObject().put("state", "0");
            // Only fields present in the request are changed; a field sent empty is set to empty.
            for (String k : new String[] {"username", "truename", "qq", "email", "phone"}) {
                if (p.containsKey(k)) r.put(k, p.get(k));
            }
            return new JSONObject().put("state", "1");
        }
        if (name.equals("regedit.aspx")) {
            // An empty or taken username is refused with state "0".
            if (str(p.get("username")).isEmpty() || rider("username", p.get("username")) != null) {
                return new JSONObject().put("state", "0");
            }
            // New riders start outside any group (gid "0"), with allow, check, stateID and bond at
            // 0.
            riders.add(new JSONObject().put("userid", String.valueOf(nextId++)).put("username", p.get("username"))
                    .put("password", str(p.get("password"))).put("truename", str(p.get("truename")))
                    .put("email", "").put("qq", "").put("phone", str(p.get("phone"))).put("gid", "0")
                    .put("stateID", 0).put("cityid", str(p.get("cityid"))).put("allow", 0).put("check", 0)
                    .put("bond", 0).put("identitypic", "").put("lat", 0).put("lng", 0));
            return new JSONObject().put("state", "1");
        }
        if (name.equals("resetpassword.aspx")) {
            JSONObject r = rider("userid", p.get("userid"));
            if (r == null || !r.getString("password").equals(p.get("oldpassword"))) return fail(0, "原密码错误");
            r.put("password", str(p.get("newpassword")));
            return ok();
        }
        return null;
    }

    private JSONObject mobile(String name, Map<String, String> p) throws Exception {
        JSONObject r = rider("username", p.get("mobilenumber"));
        // Credentials come as mobilenumber, matched against username, plus password; a wrong
        // password is treated like an unknown user.
        if (r != null && !r.getString("password").equals(p.get("password"))) r = null;
        String uid = r == null ? null : r.getString("userid");
        // This action, like the three order lists below, answers bad credentials with state -1;
        // the state-changing actions answer 0.
        if (name.equals("getallowreceiveorder.aspx")) {
            if (r == null) return fail(-1, "用户名或密码错误");
            JSONObject o = new JSONObject().put("state", r.getInt("allow"));
            for (String k : new String[] {"truename", "username", "qq", "email", "phone", "identitypic"}) {
                o.put(k, r.getString(k));
            }
            return o;
        }
        if (name.equals("getorderlist.aspx") || name.equals("getacceptorderlist.aspx") || name.equals("getfinishorderlist.aspx")) {
            if (r == null) return fail(-1, "用户名或密码错误");
            String did = str(p.get("did"));
            // did lets a caller see another rider's orders only when the caller has stateID 1 and
            // both share a group; otherwise the caller's own orders are listed.
            if (!did.isEmpty() && !did.equals(uid)) {
                JSONObject t = rider("userid", did);
                if (t == null || r.getInt("stateID") != 1 || !t.getString("gid").equals(r.getString("gid"))) {
                    return fail(0, "无权查看该配送员的订单");
                }
                uid = did;
            }
            JSONArray a = new JSONArray();
            for (JSONObject o : orders) {
                int s = o.getInt("status");
                // Only orders already assigned to the rider count. Unclaimed orders are listed by
                // the deliver-side list endpoints instead.
                if (!o.getString("riderid").equals(uid)) continue;
                // Each list takes its own statuses: 0 for getorderlist, 6 or 7 with OrderStatus
                // added for getacceptorderlist, and 9 for getfinishorderlist.
                if (name.equals("getorderlist.aspx") && s == 0) a.put(orderView(o, false));
                if (name.equals("getacceptorderlist.aspx") && (s == 6 || s == 7)) a.put(orderView(o, true));
                if (name.equals("getfinishorderlist.aspx") && s == 9) a.put(orderView(o, false));
            }
            return new JSONObject().put("state", 1).put("tb_Order", a);
        }
        // An unknown action is a 404 even without credentials; a known one with bad credentials is
        // refused.
        if (!isMobileAction(name)) return null;
        if (r == null) return fail(0, "用户名或密码错误");
        if (name.equals("allowreceiveorder.aspx")) {
            // AllowYN is truncated like other numeric parameters, and unparsable text gives 0.
            r.put("allow", (int) dbl(p.get("AllowYN"), 0));
            return ok();
        }
        JSONObject o = find(orders, "sOrderNumber", p.get("ordernumber"));
        if (o == null) return fail(0, "订单不存在");
        int s = o.getInt("status");
        // An order is open to a rider when it has no rider and either matches the rider's group
        // or, with gid "0", the rider's city.
        boolean mine = o.getString("riderid").equals(uid);
        boolean open = o.getString("riderid").isEmpty() && (o.getString("gid").equals("0")
                ? o.getString("cityid").equals(r.getString("cityid")) : o.getString("gid").equals(r.getString("gid")));
        // Allowed moves: accept 0 to 6 (own or open order), refuse 0 to 5 or 6 to 10, start 6 to
        // 7, finish 7 to 9, finishordererror 7 to 10. Everything else fails with no change.
        int to = -1;
        if (name.equals("acceptorder.aspx") && s == 0 && (mine || open)) to = 6;
        if (name.equals("refuseorder.aspx") && mine && s == 0) to = 5;
        if (name.equals("refuseorder.aspx") && mine && s == 6) to = 10;
        if (name.equals("startorder.aspx") && mine && s == 6) to = 7;
        if (name.equals("finishorder.aspx") && mine && s == 7) to = 9;
        if (name.equals("finishordererror.aspx") && mine && s == 7) to = 10;
        if (to < 0) return fail(0, "订单当前状态不能进行此操作");
        // Accepting an open order claims it here. As the lock is held, a second rider accepting
        // the same order sees status 6 and is refused.
        o.put("status", to).put("riderid", uid);
        if (p.containsKey("remark")) o.put("remark", p.get("remark"));
        // Finishing records the paid amounts and time, then credits the rider's balance log.
        if (to == 9) {
            String now = LocalDateTime.now().format(STAMP);
            o.put("money", dbl(p.get("money"), 0)).put("zhifumoney", dbl(p.get("zhifumoney"), 0)).put("finishtime", now);
            String no = o.getString("sOrderNumber");
            // The fee is credited in state 0 and a positive tip as a separate entry in state 2.
            // money sums entries of every state, so yunfei 5 and profit 2 raise the balance by 7.
            balances.add(new JSONObject().put("dataID", String.valueOf(nextId++)).put("userid", uid)
                    .put("wantmoney", o.getDouble("yunfei")).put("addtime", now).put("state", 0).put("remark", "配送费 " + no));
            if (o.optDouble("profit", 0) > 0) {
                balances.add(new JSONObject().put("dataID", String.valueOf(nextId++)).put("userid", uid)
                        .put("wantmoney", o.getDouble("profit")).put("addtime", now).put("state", 2).put("remark", "小费 " + no));
            }
        }
        return ok();
    }

    /**
     * Only names listed here reach the credential check and the status changes; a new action
     * missing from this list answers 404.
     */
    private static boolean isMobileAction(String name) {
        return name.equals("allowreceiveorder.aspx") || name.equals("acceptorder.aspx") || name.equals("refuseorder.aspx")
                || name.equals("startorder.aspx") || name.equals("finishorder.aspx") || name.equals("finishordererror.aspx");
    }

    private JSONObject stubOrder(JSONObject o) throws Exception {
        String riderid = o.optString("riderid", "");
        JSONObject r = riderid.isEmpty() ? null : rider("userid", riderid);
        // Missing gid and cityid are copied from the assigned rider, or default to "0" and "" for
        // an unassigned order.
        if (!o.has("gid")) o.put("gid", r == null ? "0" : r.getString("gid"));
        if (!o.has("cityid")) o.put("cityid", r == null ? "" : r.getString("cityid"));
        // Injected orders always start unclaimed-status 0, whatever status the JSON carried.
        o.put("riderid", riderid).put("status", 0);
        if (o.optString("sOrderNumber", "").isEmpty()) {
            // Seconds-precision time plus the shared counter, so two orders made in the same
            // second still get different numbers.
            o.put("sOrderNumber", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (nextId++));
        }
        if (o.optString("sSongCanDate", "").isEmpty()) o.put("sSongCanDate", LocalDateTime.now().format(STAMP));
        fillOrder(o);
        orders.add(o);
        String no = o.getString("sOrderNumber");
        // An assigned order notifies only its rider. An unassigned one notifies the group's
        // riders, or the city's riders when gid is "0". Riders without an open socket get nothing
        // and must poll.
        if (!riderid.isEmpty()) {
            push(riderid, new JSONObject().put("type", "neworder").put("orderid", no));
        } else {
            String gid = o.getString("gid");
            for (JSONObject x : riders) {
                if (x.getString("gid").equals(gid) && (!gid.equals("0") || x.getString("cityid").equals(o.getString("cityid")))) {
                    push(x.getString("userid"), new JSONObject().put("type", "grouporder").put("orderid", no));
                }
            }
        }
        return ok();
    }

    private JSONObject settle(String did) throws Exception {
        JSONObject r = rider("userid", did);
        String name = r == null ? "" : r.getString("truename");
        String today = LocalDate.now().toString();
        // Buckets match finishtime by prefix: the full ISO date for today, its first 7 characters
        // for the month, and "" for everything, since every string starts with it.
        String[] prefixes = {today, today.substring(0, 7), ""};
        String[] labels = {"今日", "本月", "全部"};
        JSONArray data = new JSONArray();
        for (int i = 0; i < 3; i++) {
            double base = 0, profit = 0, price = 0, web = 0;
            int count = 0;
            for (JSONObject o : orders) {
                // Only finished orders (status 9) of the given rider count. An unknown did still
                // gets three rows, with an empty name and zeros.
                if (o.getInt("status") != 9 || !o.getString("riderid").equals(did)) continue;
                if (!o.optString("finishtime", "").startsWith(prefixes[i])) continue;
                count++;
                base += o.getDouble("yunfei");
                profit += o.optDouble("profit", 0);
                price += o.getDouble("sZongjia");
                // deliverpayweb sums the fee, not the order total, of orders paid online.
                if (o.getInt("IsOnlinePaid") != 0) web += o.getDouble("yunfei");
            }
            // Two finished orders today with yunfei 5 and 6 and one tip of 1 give allwage 12,
            // basewage 11, percentagewage 1 and allcount 2.
            data.put(new JSONObject().put("LinkMan", name + "(" + labels[i] + ")").put("allwage", round(base + profit))
                    .put("allprice", String.valueOf(round(price))).put("allcount", count)
                    .put("deliverpayweb", round(web)).put("basewage", round(base)).put("percentagewage", round(profit)));
        }
        return new JSONObject().put("data", data);
    }

    /** total of the balance log, pending cash-outs, and what is left to cash out (balance cash-outs only). */
    private double[] money(String uid) throws Exception {
        // Balance entries of 5 and 2, a pending cash-out of 3 and a paid one of 1 give {7, 3, 3}.
        double all = 0, pending = 0, paid = 0;
        for (JSONObject b : balances) {
            if (b.getString("userid").equals(uid)) all += b.getDouble("wantmoney");
        }
        for (JSONObject c : cashouts) {
            // Bond cash-outs, type 1, never touch the balance.
            if (!c.getString("userid").equals(uid) || c.getInt("type") != 0) continue;
            if (c.getInt("state") == 0) pending += c.getDouble("wantmoney");
            if (c.getInt("state") == 1) paid += c.getDouble("wantmoney");
        }
        // Each figure is rounded separately, so the third is rounded from the raw sums, not from
        // the first two.
        return new double[] {round(all), round(pending), round(all - pending - paid)};
    }

    private JSONObject moneyList(List<JSONObject> source, Map<String, String> p) throws Exception {
        String did = str(p.get("did"));
        String from = str(p.get("starttime")), to = str(p.get("endtime"));
        // Either bound may be empty, leaving that side open; text that does not parse with DAY
        // fails the request with 500.
        LocalDate start = from.isEmpty() ? null : LocalDate.parse(from, DAY);
        LocalDate end = to.isEmpty() ? null : LocalDate.parse(to, DAY);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject x : source) {
            if (!x.getString("userid").equals(did)) continue;
            // Both bounds are inclusive and compared on the date part of addtime only.
            LocalDate day = LocalDate.parse(x.getString("addtime").split(" ")[0], DAY);
            if ((start != null && day.isBefore(start)) || (end != null && day.isAfter(end))) continue;
            list.add(x);
        }
        // Newest first by comparing addtime strings. Entries in the same second put the larger
        // dataID first, which puts the fee entry before the tip entry added after it.
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = b.optString("addtime").compareTo(a.optString("addtime"));
                return c != 0 ? c : b.optInt("dataID") - a.optInt("dataID");
            }
        });
        List<JSONObject> view = new ArrayList<JSONObject>();
        for (JSONObject x : list) {
            JSONObject v = new JSONObject();
            // Only these five fields are sent; userid and a cash-out's type stay hidden.
            for (String k : new String[] {"addtime", "wantmoney", "dataID", "remark", "state"}) v.put(k, x.get(k));
            view.add(v);
        }
        return page(view, p, "orderlist");
    }

    private JSONObject page(List<JSONObject> all, Map<String, String> p, String key) throws Exception {
        // Sizes and indexes are parsed as numbers, truncated and raised to at least 1, so "0" or
        // garbage gives page 1 of 10 items.
        int size = Math.max(1, (int) dbl(p.get("pagesize"), 10));
        int index = Math.max(1, (int) dbl(p.get("pageindex"), 1));
        JSONArray a = new JSONArray();
        // Page indexes start at 1. A page past the end gives an empty array but still reports the
        // real total.
        for (int i = (index - 1) * size; i < Math.min(all.size(), index * size); i++) a.put(all.get(i));
        // Ceiling division, but at least 1: 23 items at 10 a page give 3, and none give 1.
        int pages = Math.max(1, (all.size() + size - 1) / size);
        return new JSONObject().put("page", String.valueOf(index)).put("total", String.valueOf(pages)).put(key, a);
    }

    private JSONObject dataList(List<JSONObject> source, String id, String name, String city) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject x : source) {
            // The reply always uses cid and cname as keys, whatever the source fields are called.
            if (city == null || x.getString("cityid").equals(city)) {
                a.put(new JSONObject().put("cid", x.getString(id)).put("cname", x.getString(name)));
            }
        }
        return new JSONObject().put("page", "1").put("total", "1").put("datalist", a);
    }

    // ---- orders ----

    private static void fillOrder(JSONObject o) throws Exception {
        // Values already present are coerced to the listed type: a string "12.5" yunfei becomes
        // 12.5 and a numeric nWD becomes text. Running this twice changes nothing, so seeding and
        // stubOrder can both call it.
        for (String k : ORDER_KEYS) {
            if (k.equals("sZongjia") || k.equals("yunfei")) o.put(k, o.optDouble(k, 0));
            else if (k.equals("IsOnlinePaid") || k.equals("ShouXianJinYN")) o.put(k, o.optInt(k, 0));
            else if (k.equals("tb_Order_Detail")) o.put(k, o.has(k) ? o.getJSONArray(k) : new JSONArray());
            else o.put(k, o.optString(k, ""));
        }
        // Fields used only for routing and matching; orderView never sends them.
        for (String k : new String[] {"riderid", "gid", "cityid", "remark"}) o.put(k, o.optString(k, ""));
        o.put("status", o.optInt("status", 0)).put("profit", o.optDouble("profit", 0));
    }

    private static JSONObject orderView(JSONObject o, boolean withStatus) throws Exception {
        JSONObject v = new JSONObject();
        for (String k : ORDER_KEYS) v.put(k, o.get(k));
        // Status is exposed only as OrderStatus, and only when asked for.
        if (withStatus) v.put("OrderStatus", o.getInt("status"));
        return v;
    }

    private static double distance(JSONObject o, double lat, double lng) {
        // The coordinates are stored as text by fillOrder; empty or unparsable text becomes NaN,
        // and such an order sorts after all others.
        double la = dbl(o.optString("nWD"), Double.NaN), ln = dbl(o.optString("nJD"), Double.NaN);
        if (Double.isNaN(la) || Double.isNaN(ln)) return Double.MAX_VALUE;
        // Squared distance in degrees, with the longitude gap scaled by the cosine of the caller's
        // latitude. It is used only to order orders, so no root or units are needed.
        double dx = (ln - lng) * Math.cos(Math.toRadians(lat)), dy = la - lat;
        return dx * dx + dy * dy;
    }

    // ---- WebSocket ----

    private class Sockets extends WebSocketServer {
        /**
         * Released by onStart, or by a server-level error, so start always stops waiting once the
         * bind has succeeded or failed.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Written on the socket server's thread and read by start's thread after the latch.
         */
        volatile Exception failure;

        Sockets(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The userid comes from the connection URL's query; no password is checked.
            String query = handshake.getResourceDescriptor();
            Map<String, String> p = new HashMap<String, String>();
            parseForm(query.contains("?") ? query.substring(query.indexOf('?') + 1) : "", p);
            String uid = str(p.get("userid"));
            // The id is attached so onClose and onMessage can find the rider without parsing the
            // URL again.
            conn.setAttachment(uid);
            synchronized (StubServer.this) {
                List<WebSocket> list = sockets.get(uid);
                if (list == null) sockets.put(uid, list = new ArrayList<WebSocket>());
                // A new connection replaces every earlier one for the same id; old ones are told
                // "kick" if still open, then closed. Looping over a copy keeps the loop clear of
                // removals onClose makes from the live list.
                List<WebSocket> old = new ArrayList<WebSocket>(list);
                list.clear();
                list.add(conn);
                for (WebSocket w : old) {
                    if (w.isOpen()) w.send("{\"type\":\"kick\"}");
                    w.close();
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (StubServer.this) {
                // A connection already replaced in onOpen is no longer in the list, so removing it
                // does nothing.
                List<WebSocket> list = sockets.get(conn.<String>getAttachment());
                if (list != null) list.remove(conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (StubServer.this) {
                try {
                    JSONObject m = new JSONObject(message);
                    JSONObject r = rider("userid", conn.<String>getAttachment());
                    // Only {"type":"location"} messages from a known rider change anything,
                    // storing lat and lng on the rider; anything else is dropped.
                    if (r != null && m.optString("type").equals("location")) {
                        r.put("lat", m.getDouble("lat")).put("lng", m.getDouble("lng"));
                    }
                } catch (Exception ignored) {
                    // a message that is not a location update changes nothing
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // A null connection marks a server-wide error such as a port already in use. Errors on
            // single connections are ignored.
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }
    }

    /**
     * Called with the lock held, from route. A user without a list, or only closed connections,
     * receives nothing.
     */
    private void push(String uid, JSONObject message) {
        List<WebSocket> list = sockets.get(uid);
        if (list == null) return;
        for (WebSocket w : list) {
            if (w.isOpen()) w.send(message.toString());
        }
    }

    private void broadcast(JSONObject message) {
        // Sends to every user that ever connected, including ids whose lists are now empty.
        for (String uid : sockets.keySet()) push(uid, message);
    }

    // ---- helpers ----

    private JSONObject rider(String key, String value) throws Exception {
        return find(riders, key, value);
    }

    /**
     * Returns the first match, so duplicate keys resolve to the earliest entry; a null value
     * matches nothing.
     */
    private static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        if (value == null) return null;
        for (JSONObject x : list) {
            if (x.has(key) && x.getString(key).equals(value)) return x;
        }
        return null;
    }

    /**
     * A seed missing this key makes the constructor fail.
     */
    private static void load(JSONObject seed, String key, List<JSONObject> into) throws Exception {
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) into.add(a.getJSONObject(i));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("state", 1);
    }

    private static JSONObject fail(int state, String msg) throws Exception {
        return new JSONObject().put("state", state).put("msg", msg);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        // Splits on '&' and '?', so a leading '?' is harmless. A pair without '=' maps to an empty
        // string: "a=1&b" gives a="1", b="". A later duplicate replaces an earlier one.
        for (String pair : s.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            // Also turns '+' into a space, as in form encoding.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The whole body is read into memory, with no size limit.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * A zip with the version in version.txt and 4096 bytes under classes.dex.
     */
    private byte[] makePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(version.getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        byte[] filler = new byte[4096];
        // Seeded from the version's hash, so the same version yields identical package bytes on
        // every run.
        new java.util.Random(version.hashCode()).nextBytes(filler);
        zip.write(filler);
        zip.close();
        return bytes.toByteArray();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null, blank or unparsable text gives the default; surrounding spaces are trimmed, so " 2.5 "
     * gives 2.5.
     */
    private static double dbl(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Rounds to cents, half up: 7.456 becomes 745.6, then 746, then 7.46.
     */
    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
