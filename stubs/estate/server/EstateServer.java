/*
 * Stand-in for the app's server and for the weather service that the mine tab asks: it serves
 * exactly the calls of EnterApiHandle, UserApiHandle (see com.selrelio.estate.api.EstateApi) and
 * MineFragment.getWheather, on data kept in memory and seeded from seed.json beside this file.
 * Replies come in the errCode/result/errMess/data envelope. Start it alone with
 * `java -cp target/classes:<class path> estate.server.EstateServer [port]` (see README.md).
 */
package estate.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class EstateServer {

    public static final File HOME = new File("stubs/estate/server");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter COMPACT_DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private JSONObject seed;
    final Map<Integer, JSONObject> projects = new LinkedHashMap<>();
    final Map<Integer, JSONObject> houses = new LinkedHashMap<>();
    final Map<Integer, JSONObject> owners = new LinkedHashMap<>();
    final List<JSONObject> records = new ArrayList<>();
    /** "owId:houId:adId:day" of each ad an owner has watched for a house. */
    final Set<String> watched = new HashSet<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /** The last SMS code sent to each phone: what the owner reads on the phone. */
    private final Map<String, String> inbox = new HashMap<>();

    public EstateServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new EstateServer(port).start();
        System.out.println("estate stand-in server on http://127.0.0.1:" + port);
    }

    public EstateServer start() {
        server.start();
        return this;
    }

    public synchronized String lastSms(String phone) {
        return inbox.get(phone);
    }

    public synchronized JSONObject owner(String phone) {
        return ownerByPhone(phone);
    }

    /**
     * Back to the seeded data: all sessions, codes, watches and later changes are dropped.
     */
    public synchronized void reset() throws IOException {
        seed = JSON.parseObject(new String(Files.readAllBytes(new File(HOME, "seed.json").toPath()), StandardCharsets.UTF_8));
        projects.clear();
        houses.clear();
        owners.clear();
        records.clear();
        watched.clear();
        sessions.clear();
        codes.clear();
        inbox.clear();
        for (JSONObject p : objects("projects")) projects.put(p.getIntValue("proId"), p);
        for (JSONObject h : objects("houses")) houses.put(h.getIntValue("houId"), h);
        for (JSONObject o : objects("owners")) owners.put(o.getIntValue("owId"), o);
        for (JSONObject r : objects("records")) {
            r.put("date", LocalDate.now().minusDays(r.getIntValue("daysAgo")).format(DAY));
            records.add(r);
        }
    }

    private List<JSONObject> objects(String key) {
        return seed.getJSONArray(key).toJavaList(JSONObject.class);
    }

    /** A failing call: the app shows errMess. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(new File(HOME, "media"), new File(path.substring(7)).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            // Only the now call of the weather service is served, and it is answered from the
            // seeded cities whatever key comes with it; the public weather service checks its key
            // and answers a bad one with an error status instead of a report.
            if (path.equals("/s6/weather/now")) {
                send(exchange, 200, weather(query(exchange.getRequestURI().getRawQuery()).get("location")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object data;
            synchronized (this) {
                data = path.startsWith("/api/enter/") && !path.equals("/api/enter/dycNum")
                        && !path.equals("/api/enter/updatePassword") || path.equals("/api/notice/detail")
                        ? open(path, query(body))
                        : signed(path, exchange.getRequestHeaders().getFirst("Authorization"), body,
                        "http://" + exchange.getRequestHeaders().getFirst("Host"));
            }
            envelope(exchange, 0, true, "", data);
        } catch (Refused e) {
            envelope(exchange, e.code, false, e.getMessage(), "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope(exchange, 500, false, "服务器内部错误", "");
        }
    }

    private void envelope(HttpExchange exchange, int code, boolean result, String message, Object data) throws IOException {
        JSONObject reply = new JSONObject(true);
        reply.put("errCode", code);
        reply.put("result", result);
        reply.put("errMess", message);
        reply.put("data", data);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Calls without a token: their arguments come as a form. */
    private Object open(String path, Map<String, String> p) {
        switch (path) {
            case "/api/enter/login": {
                JSONObject owner = ownerByPhone(p.get("phone"));
                boolean ok = owner != null && ("2".equals(p.get("loginType"))
                        ? codeMatches(p.get("phone"), "login", p.get("pwd"))
                        : owner.getString("pwd").equals(p.get("pwd")));
                if (!ok) throw new Refused(401, "2".equals(p.get("loginType")) ? "验证码错误" : "手机号或密码错误");
                String token = UUID.randomUUID().toString().replace("-", "");
                JSONObject session = new JSONObject();
                session.put("owId", owner.getIntValue("owId"));
                session.put("randomKey", Long.toHexString(random.nextLong()));
                sessions.put(token, session);
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("randomKey", session.getString("randomKey"));
                data.put("userInfo", userInfo(owner));
                return data;
            }
            case "/api/enter/loginDycNum":
                if (ownerByPhone(p.get("phone")) == null) throw new Refused(404, "该手机号未注册");
                return newCode(p.get("phone"), "login");
            case "/api/enter/regDycNum":
                if (ownerByPhone(p.get("phone")) != null) throw new Refused(409, "该手机号已注册");
                return newCode(p.get("phone"), "register");
            case "/api/enter/proList": {
                JSONArray list = new JSONArray();
                for (JSONObject project : projects.values()) {
                    JSONObject item = new JSONObject();
                    item.put("proId", project.get("proId"));
                    item.put("proName", project.get("proName"));
                    item.put("proBuiName", project.get("proBuiName"));
                    list.add(item);
                }
                return listOf(list);
            }
            case "/api/enter/dyInfoList": {
                Set<String> units = new TreeSet<>();
                for (JSONObject house : housesOf(intParam(p, "proId"))) {
                    String no = house.getString("houNo");
                    units.add(no.substring(0, no.lastIndexOf('-')));
                }
                return listOf(new JSONArray(new ArrayList<Object>(units)));
            }
            case "/api/enter/houseList": {
                JSONArray list = new JSONArray();
                for (JSONObject house : housesOf(intParam(p, "proId"))) {
                    if (house.getString("houNo").startsWith(p.get("dyName") + "-")) {
                        JSONObject item = new JSONObject();
                        item.put("houId", house.get("houId"));
                        item.put("houNo", house.get("houNo"));
                        list.add(item);
                    }
                }
                return listOf(list);
            }
            case "/api/enter/register": {
                if (ownerByPhone(p.get("phone")) != null) throw new Refused(409, "该手机号已注册");
                JSONObject house = house(intParam(p, "houId"));
                checkInviteCode(house, p.get("invitateCode"));
                JSONObject owner = new JSONObject();
                owner.put("owId", owners.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
                owner.put("owName", p.get("owName"));
                owner.put("owPhone", p.get("phone"));
                owner.put("pwd", p.get("pwd"));
                owner.put("owIdCard", p.get("owIdCard"));
                owner.put("owBirDate", p.get("owBirDate"));
                owner.put("owSex", intParam(p, "owSex"));
                owner.put("houses", new JSONArray(new ArrayList<Object>(List.of(house.getIntValue("houId")))));
                owners.put(owner.getIntValue("owId"), owner);
                return "";
            }
            case "/api/notice/detail": {
                for (JSONObject notice : objects("notices")) {
                    if (notice.getIntValue("noticeId") == intParam(p, "noticeId")) {
                        JSONObject data = new JSONObject();
                        data.put("data", notice(notice));
                        return data;
                    }
                }
                throw new Refused(404, "通知不存在");
            }
            default:
                throw new Refused(404, "接口不存在");
        }
    }

    /** Calls with a token: a signed BaseTransferEntity whose object is the Base64 of the JSON. */
    private Object signed(String path, String authorization, String body, String host) {
        JSONObject session = authorization == null ? null
                : sessions.get(authorization.trim().replaceFirst("^Bearer\\s+", ""));
        if (session == null) throw new Refused(401, "登录已失效，请重新登录");
        JSONObject entity = JSON.parseObject(body);
        String object = entity == null ? null : entity.getString("object");
        if (object == null || !md5(object + session.getString("randomKey")).equals(entity.getString("sign"))) {
            throw new Refused(403, "签名错误");
        }
        JSONObject p = JSON.parseObject(new String(Base64.getDecoder().decode(object), StandardCharsets.UTF_8));
        JSONObject me = owners.get(session.getIntValue("owId"));
        switch (path) {
            case "/api/enter/dycNum":
                return newCode(me.getString("owPhone"), "m" + p.getIntValue("messType"));
            case "/api/enter/updatePassword":
                if (!codeMatches(me.getString("owPhone"), "m3", p.getString("verCode"))) throw new Refused(400, "验证码错误");
                me.put("pwd", p.getString("newPwd"));
                sessions.values().removeIf(s -> s.getIntValue("owId") == me.getIntValue("owId"));
                return "";
            case "/api/user/info":
                return userInfo(me);
            case "/api/user/update":
                me.put("owName", p.getString("owName"));
                me.put("owBirDate", p.getString("owBirDate"));
                me.put("owIdCard", p.getString("owIdCard"));
                me.put("owSex", p.getIntValue("owSex"));
                return "";
            case "/api/house/list": {
                JSONArray list = new JSONArray();
                for (Object id : me.getJSONArray("houses")) {
                    JSONObject house = house((Integer) id);
                    JSONObject project = projects.get(house.getIntValue("proId"));
                    JSONObject item = new JSONObject();
                    item.put("houId", house.get("houId"));
                    item.put("houNo", house.get("houNo"));
                    item.put("houArea", house.get("houArea"));
                    item.put("houCharge", house.get("houCharge"));
                    item.put("houJdCount", house.get("jdCount"));
                    item.put("owId", me.get("owId"));
                    item.put("proId", project.get("proId"));
                    item.put("proName", project.get("proName"));
                    item.put("proBuiName", project.get("proBuiName"));
                    item.put("proAddress", project.get("proAddress"));
                    list.add(item);
                }
                return listOf(list);
            }
            case "/api/house/add": {
                JSONObject house = house(p.getIntValue("houId"));
                checkInviteCode(house, p.getString("invitateCode"));
                if (me.getJSONArray("houses").contains(house.getIntValue("houId"))) throw new Refused(409, "该房屋已绑定");
                me.getJSONArray("houses").add(house.getIntValue("houId"));
                return "";
            }
            case "/api/house/delete":
                if (!me.getJSONArray("houses").remove(Integer.valueOf(p.getIntValue("houId")))) throw new Refused(404, "未绑定该房屋");
                return "";
            case "/api/house/family": {
                JSONObject house = myHouse(me, p.getIntValue("houId"));
                JSONArray list = new JSONArray();
                for (JSONObject owner : owners.values()) {
                    if (owner.getJSONArray("houses").contains(house.getIntValue("houId"))) {
                        JSONObject item = new JSONObject();
                        item.put("ow_id", owner.get("owId"));
                        item.put("ow_name", owner.get("owName"));
                        item.put("ow_phone", owner.get("owPhone"));
                        item.put("ow_sex", owner.get("owSex"));
                        item.put("ow_bir_date", owner.get("owBirDate"));
                        item.put("ow_id_card", owner.get("owIdCard"));
                        item.put("invitate_code", house.get("inviteCode"));
                        list.add(item);
                    }
                }
                return listOf(list);
            }
            case "/api/house/jdCount":
                return field("jdCount", myHouse(me, p.getIntValue("houId")).getIntValue("jdCount"));
            case "/api/house/unpaidCount":
                return field("unpaidCount", myHouse(me, p.getIntValue("houId")).getIntValue("unpaidCount"));
            case "/api/house/jdHistory": {
                int houId = myHouse(me, p.getIntValue("houId")).getIntValue("houId");
                LocalDate from = LocalDate.parse(p.getString("startDate"), COMPACT_DAY);
                LocalDate to = LocalDate.parse(p.getString("endDate"), COMPACT_DAY);
                JSONArray list = new JSONArray();
                for (JSONObject record : records) {
                    LocalDate day = LocalDate.parse(record.getString("date"), DAY);
                    if (record.getIntValue("houId") == houId && !day.isBefore(from) && !day.isAfter(to)) {
                        JSONObject item = new JSONObject();
                        item.put("houId", houId);
                        item.put("count", record.get("count"));
                        item.put("type", record.get("type"));
                        item.put("date", record.get("date"));
                        list.add(item);
                    }
                }
                return listOf(list);
            }
            case "/api/pro/background": {
                JSONObject project = projects.get(p.getIntValue("proId"));
                if (project == null) throw new Refused(404, "小区不存在");
                String file = project.getString("background");
                return field("data", field("proFilePath", file.isEmpty() ? "" : host + "/files/" + file));
            }
            case "/api/ad/needList": {
                JSONObject house = myHouse(me, p.getIntValue("houId"));
                JSONArray list = new JSONArray();
                for (JSONObject ad : objects("ads")) {
                    if (ad.getIntValue("proId") == house.getIntValue("proId")) {
                        JSONObject item = new JSONObject();
                        item.put("adId", ad.get("adId"));
                        item.put("adType", ad.get("adType"));
                        item.put("adName", ad.get("adName"));
                        item.put("adFilePath", host + "/files/" + ad.getString("file"));
                        item.put("adDetailUrl", ad.get("adDetailUrl"));
                        item.put("houId", house.get("houId"));
                        item.put("owId", watched.contains(watchKey(me, house.getIntValue("houId"), ad.getIntValue("adId")))
                                ? me.get("owId") : null);
                        list.add(item);
                    }
                }
                return listOf(list);
            }
            case "/api/ad/click": {
                JSONObject house = myHouse(me, p.getIntValue("houId"));
                if (watched.add(watchKey(me, house.getIntValue("houId"), p.getIntValue("adId")))) {
                    int beans = seed.getIntValue("adBeans");
                    house.put("jdCount", house.getIntValue("jdCount") + beans);
                    JSONObject record = new JSONObject();
                    record.put("houId", house.get("houId"));
                    record.put("count", beans);
                    record.put("type", "获得");
                    record.put("date", LocalDate.now().format(DAY));
                    records.add(record);
                }
                return "";
            }
            case "/api/notice/list": {
                JSONArray list = new JSONArray();
                for (JSONObject notice : objects("notices")) {
                    if (notice.getIntValue("proId") == p.getIntValue("proId")) list.add(notice(notice));
                }
                return listOf(list);
            }
            default:
                throw new Refused(404, "接口不存在");
        }
    }

    private String weather(String location) {
        // Only a location made of two comma-separated numbers is read. A missing location or a
        // city name ends in an exception, so the caller gets the 500 envelope rather than a
        // weather reply. The public service also accepts city names and ids.
        String[] at = location == null ? new String[0] : location.split(",");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject city : objects("cities")) {
            double d = Math.hypot(city.getDoubleValue("lat") - Double.parseDouble(at[0]), city.getDoubleValue("lon") - Double.parseDouble(at[1]));
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        // The report carries only parent_city, tmp, cond_code, cond_txt and status, fewer fields
        // than the public service gives for the current weather, such as humidity and wind.
        JSONObject report = new JSONObject();
        report.put("basic", field("parent_city", nearest.get("city")));
        JSONObject now = new JSONObject();
        now.put("tmp", nearest.get("tmp"));
        now.put("cond_code", nearest.get("cond_code"));
        now.put("cond_txt", nearest.get("cond_txt"));
        report.put("now", now);
        report.put("status", "ok");
        return field("HeWeather6", new JSONArray(List.of(report))).toJSONString();
    }

    private JSONObject notice(JSONObject seedNotice) {
        JSONObject notice = new JSONObject();
        String day = LocalDate.now().minusDays(seedNotice.getIntValue("daysAgo")).format(DAY);
        notice.put("noticeId", seedNotice.get("noticeId"));
        notice.put("proId", seedNotice.get("proId"));
        notice.put("noticeName", seedNotice.get("noticeName"));
        notice.put("content", seedNotice.get("content"));
        notice.put("createUser", seedNotice.get("createUser"));
        notice.put("createTime", day);
        notice.put("pushTime", day);
        notice.put("expireTime", LocalDate.now().plusDays(30).format(DAY));
        return notice;
    }

    private static JSONObject userInfo(JSONObject owner) {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"owId", "owName", "owPhone", "owIdCard", "owBirDate", "owSex"}) {
            info.put(key, owner.get(key));
        }
        return info;
    }

    private JSONObject newCode(String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "|" + purpose, code);
        inbox.put(phone, code);
        // Only registration, whose first step checks the code before the owner exists, gets it back;
        // login and the password change send it to be checked here.
        return "register".equals(purpose) ? field("verCode", code) : new JSONObject();
    }

    private boolean codeMatches(String phone, String purpose, String code) {
        return code != null && code.equals(codes.get(phone + "|" + purpose));
    }

    private static void checkInviteCode(JSONObject house, String code) {
        if (code != null && !code.isEmpty() && !code.equals(house.getString("inviteCode"))) {
            throw new Refused(400, "邀请码错误");
        }
    }

    private JSONObject ownerByPhone(String phone) {
        for (JSONObject owner : owners.values()) {
            if (owner.getString("owPhone").equals(phone)) return owner;
        }
        return null;
    }

    private List<JSONObject> housesOf(int proId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject house : houses.values()) {
            if (house.getIntValue("proId") == proId) list.add(house);
        }
        return list;
    }

    public synchronized JSONObject house(int houId) {
        JSONObject house = houses.get(houId);
        if (house == null) throw new Refused(404, "房屋不存在");
        return house;
    }

    private JSONObject myHouse(JSONObject me, int houId) {
        if (!me.getJSONArray("houses").contains(houId)) throw new Refused(403, "无权查看该房屋");
        return house(houId);
    }

    private static String watchKey(JSONObject me, int houId, int adId) {
        return me.getIntValue("owId") + ":" + houId + ":" + adId + ":" + LocalDate.now();
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (RuntimeException e) {
            throw new Refused(400, "参数错误：" + key);
        }
    }

    private static JSONObject listOf(JSONArray list) {
        JSONObject data = field("list", list);
        data.put("total", list.size());
        return data;
    }

    private static JSONObject field(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
