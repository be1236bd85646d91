/*
 * Stand-in for the back-end server of the field app 001_com: the JSON "*.do" endpoints that util.NetworkUtil /
 * util.HttpUtil build from a commMsg code (base URL = the app's server-URL setting, SharedPreferencesTools "urls" in
 * the "keys" preferences, e.g. "http://localhost:<port>/"). Plain JDK (com.sun.net.httpserver), one file.
 * It holds tables of JSON rows named as the fields of the app's RetData (operators, companys, stations, devices,
 * workSheels, configs, ...), checks the login against the operators it holds (phone + password as the app sends it,
 * i.e. VersionCodeThread.encode(password)), keeps a session per JSESSIONID cookie, stores what is posted and answers
 * the queries from what it holds. Every answer is the app's RetInfo: {"ret":..,"errorCode":..,"error":..,
 * "detail":..,"object":..}; ret codes as ZimaBaseActivity.preProcMsg reads them: 0 ok, 3 not logged in, 5 no data,
 * 6 wrong account or password, 8 wrong state.
 * Endpoints:
 *   login.do (GET phone, password, ...), login2.do (POST LoginInfo JSON)  -> the operator row without its password,
 *                                       sets the session cookie
 *   resetpwd.do (phone, email)          -> 0 when an operator has that phone and e-mail, else 5
 *   modifypwd.do (phone, oldpwd, newpwd) -> changes the stored password when the old one matches, else 6
 *   queryall.do (filter) -> RetData: digit i of filter = 1 includes section SECTIONS[i] (rows of the operator's
 *                                       company where a row names a company; work sheets of that company or operator);
 *                                       work sheets come with "lockParams", the "lockNKeys" rows of their devices' locks
 *   getcompany.do, getstation.do, getdevice.do, getoperator.do (companyNo), getworksheel.do, querysysname.do,
 *   queryconfig.do, querykey.do, querykeydist.do, queryoperatorkey.do, queryauth.do, querynkey.do, queryparam.do,
 *   querykbpwd.do, querytbinfo.do                                       -> the rows of that table
 *   querypush.do (t1, t2), querypush2.do (page, size) -> the operator's "pushLogs" by createTime range / page
 *   setnkey.do (lockId, nkey, md5, type) -> stores the lock's key in "lockNKeys" {lockId, lockNKey, md5, type}
 *   queryresetnkey.do (deviceId)        -> that lock's row of "lockNKeys" (5 when none)
 *   resetnkey.do (deviceId, nkey, md5, oldnkey) -> replaces the key when oldnkey is the held one (8 otherwise)
 *   fixnkey.do (lockId)                 -> the lock's row of "lockParams" (5 when none)
 *   queryoper.do (lockId)               -> LockOper: ret 0 and the lock's NKey ("lockNKeys") when one of the operator's
 *                                          "lockAuths" of that lock (state 1) is in force now, else ret 8
 *   binddevice.do (deviceNo, deviceId)  -> sets deviceId on the held device of that number (5 when none)
 *   getprint.do (stationNo)             -> the "printInfos" row of that station, else one made from the held
 *                                          station and its first device (5 when no station)
 *   querycentra.do                      -> {operators, workunits} of the operator's company
 *   setworksheel2.do, indosat_sheel.do (POST WorkSheel) -> stores the sheet under its uid (applicant, company and
 *                                       time from the session)
 *   setworksheelfirstauth.do, setworksheelallocat.do, setworksheelresult.do, setworksheelresult2.do,
 *   setworksheeltime.do, finishworksheel2.do (uid + fields, as params or POSTed WorkSheel)
 *                                       -> updates the held sheet (5 when no sheet has that uid), and stamps the
 *                                          first-auth / allocation / auth operator, company and time; a delay
 *                                          (setworksheeltime) sets the end and remark and resets authResult to 0
 *   delworksheel.do (uid)               -> removes the sheet (5 when none)
 *   gettime.do                          -> the server's TimeInfo (time, timestamp, timeZone, dst); the client's
 *                                          params are kept in table "clientTimes"
 *   getver.do (type, ver)               -> the held VerInfo row of that verType (5 when none)
 *   any other *.do                      -> params and the POSTed object are stored in a table named after the
 *                                          endpoint (e.g. "setlocation2", "settoken", "uploadlog"), answer "0"
 *   any *.do with a multipart POST      -> (the xUtils uploads of http.HttpUtil) each file part is kept by its file
 *                                          name and listed in the endpoint's table; answer the names (1 when none)
 *   GET /<path>/<name> (not *.do)       -> a kept file of that name (http.HttpUtil downloads), else 404
 *   GET maps/api/geocode/json (latlng)  -> stands in for the outside reverse-geocoding service GoogleMapsActivity
 *                                          asks (at the server URL): {status, results[{formatted_address}]} of the
 *                                          held "places" row {lat, lng, formatted_address} nearest to latlng
 *   GET of the base URL                 -> "key:value" lines of the "site" table (projectNo, ResetVer), read by
 *                                          the login screen's server-address check
 * Run: java stubs/backend/BackendServer.java <port> [data.json]   (data.json: {"operators":[{...}], "stations":[...]})
 * In a test: new BackendServer(0).start() gives the port; put(table, json) adds rows; rows(table) reads them back.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class BackendServer {
    /** Sections of queryall.do, in the order of the digits of its filter (the login asks for the first 19). */
    public static final String[] SECTIONS = {"configs", "companys", "operators", "sysNames", "keyboardPwds",
            "workTypes", "inspectItems", "troubleItems", "devices", "stations", "workSheels", "lockAuths",
            "lockNKeys", "keys", "keyDists", "operatorKeys", "deviceTypes", "carriers", "operDist", "holidays",
            "lockParams"};

    private static final Map<String, String> TABLE_OF = new LinkedHashMap<>();

    static {
        TABLE_OF.put("getcompany", "companys");
        TABLE_OF.put("getstation", "stations");
        TABLE_OF.put("getdevice", "devices");
        TABLE_OF.put("getoperator", "operators");
        TABLE_OF.put("getworksheel", "workSheels");
        TABLE_OF.put("querysysname", "sysNames");
        TABLE_OF.put("queryconfig", "configs");
        TABLE_OF.put("querykey", "keys");
        TABLE_OF.put("querykeydist", "keyDists");
        TABLE_OF.put("queryoperatorkey", "operatorKeys");
        TABLE_OF.put("queryauth", "lockAuths");
        TABLE_OF.put("querynkey", "lockNKeys");
        TABLE_OF.put("queryparam", "lockParams");
        TABLE_OF.put("querykbpwd", "keyboardPwds");
        TABLE_OF.put("querytbinfo", "tableInfos");
    }

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /** JSESSIONID -> operator row. */
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    /** Files posted to an upload endpoint, by name; served back at /<any path>/<name>. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds one row (a JSON object) or several (a JSON array) to a table. */
    public synchronized void put(String table, String json) {
        Object value = Json.parse(json);
        List<Object> list = value instanceof List ? (List<Object>) value : List.of(value);
        for (Object o : list) {
            table(table).add((Map<String, Object>) o);
        }
    }

    /** The rows a table holds now, as JSON. */
    public synchronized String rows(String table) {
        return Json.write(table(table));
    }

    /** Loads {"table":[rows], ...}. */
    public synchronized void load(String json) {
        Map<String, Object> all = (Map<String, Object>) Json.parse(json);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            put(e.getKey(), Json.write(e.getValue()));
        }
    }

    private List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/maps/api/geocode/json")) {
            String places;
            synchronized (this) {
                places = nearestPlace(parseQuery(exchange.getRequestURI().getRawQuery()).get("latlng"));
            }
            sendBytes(exchange, 200, places.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!name.endsWith(".do")) {
            byte[] file;
            synchronized (this) {
                file = name.isEmpty() ? sitePage() : files.get(name);
            }
            sendBytes(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        name = name.substring(0, name.length() - 3);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, Object> body = null;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
            List<String> names = new ArrayList<>();
            byte[] all = readAll(exchange.getRequestBody());
            synchronized (this) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
                String raw = new String(all, StandardCharsets.ISO_8859_1);
                for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                    int head = part.indexOf("\r\n\r\n");
                    int fn = part.indexOf("filename=\"");
                    if (head < 0 || fn < 0 || fn > head) {
                        continue;
                    }
                    String fileName = part.substring(fn + 10, part.indexOf('"', fn + 10));
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    String content = part.substring(head + 4);
                    if (content.endsWith("\r\n")) {
                        content = content.substring(0, content.length() - 2);
                    }
                    files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
                    names.add(fileName);
                    Map<String, Object> row = new LinkedHashMap<>(params);
                    row.put("filename", fileName);
                    row.put("size", (long) content.length());
                    row.put("receivedAt", now());
                    table(name).add(row);
                }
            }
            send(exchange, 200, names.isEmpty() ? ret(1, "no file", null) : ret(0, "", String.join(",", names)), null);
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!text.trim().isEmpty()) {
                Object parsed = Json.parse(text);
                if (parsed instanceof Map) {
                    body = (Map<String, Object>) parsed;
                }
            }
        }
        String answer;
        String cookie = null;
        synchronized (this) {
            if (name.equals("login") || name.equals("login2")) {
                String phone = body != null ? str(body.get("phone")) : params.get("phone");
                String password = body != null ? str(body.get("password")) : params.get("password");
                Map<String, Object> op = findOperator(phone);
                if (op == null || password == null || !password.equals(str(op.get("pwd")))) {
                    answer = ret(6, "wrong account or password", null);
                } else {
                    cookie = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(cookie, op);
                    answer = ret(0, "", withoutPassword(op));
                }
            } else if (name.equals("resetpwd")) {
                Map<String, Object> op = findOperator(params.get("phone"));
                boolean ok = op != null && str(op.get("email")).equalsIgnoreCase(nz(params.get("email")));
                answer = ok ? ret(0, "", "") : ret(5, "no such account", null);
            } else if (name.equals("tel_qcode")) {
                // verify code asked for at the login screen: kept for the account
                table(name).add(new LinkedHashMap<>(params));
                answer = findOperator(params.get("phone")) == null ? ret(5, "no such account", null) : ret(0, "", "");
            } else {
                Map<String, Object> op = sessions.get(sessionOf(exchange));
                if (op == null) {
                    answer = ret(3, "not logged in", null);
                } else {
                    answer = serve(name, params, body, op);
                }
            }
        }
        send(exchange, 200, answer, cookie);
    }

    private String serve(String name, Map<String, String> params, Map<String, Object> body, Map<String, Object> op) {
        String company = str(op.get("companyNo"));
        switch (name) {
            case "modifypwd": {
                if (!nz(params.get("oldpwd")).equals(str(op.get("pwd")))) {
                    return ret(6, "wrong password", null);
                }
                op.put("pwd", params.get("newpwd"));
                op.put("pwdState", 0);
                return ret(0, "", "");
            }
            case "queryall": {
                String filter = nz(params.get("filter"));
                Map<String, Object> data = new LinkedHashMap<>();
                for (int i = 0; i < SECTIONS.length && i < filter.length(); i++) {
                    if (filter.charAt(i) == '1') {
                        data.put(SECTIONS[i], visible(SECTIONS[i], op));
                    }
                }
                if (data.containsKey("workSheels") && !data.containsKey("lockParams")) {
                    // the sheets come with the NKeys of their locks ("lockNKeys" of the sheet's device)
                    List<Map<String, Object>> keys = new ArrayList<>();
                    for (Map<String, Object> sheet : (List<Map<String, Object>>) data.get("workSheels")) {
                        Map<String, Object> device = findRow("devices", "deviceNo", str(sheet.get("deviceNo")));
                        Map<String, Object> nkey = device == null ? null : findRow("lockNKeys", "lockId", str(device.get("deviceId")));
                        if (nkey != null) {
                            keys.add(Map.of("lockId", str(nkey.get("lockId")), "lockNKey", str(nkey.get("lockNKey"))));
                        }
                    }
                    data.put("lockParams", keys);
                }
                return ret(0, "", data);
            }
            case "indosat_sheel":
            case "setworksheel2": {
                if (body == null || str(body.get("uid")).isEmpty()) {
                    return ret(1, "no work sheet", null);
                }
                Map<String, Object> sheet = new LinkedHashMap<>(body);
                if (str(sheet.get("applyOperNo")).isEmpty()) {
                    sheet.put("applyOperNo", op.get("operatorNo"));
                }
                if (str(sheet.get("applyComNo")).isEmpty()) {
                    sheet.put("applyComNo", company);
                }
                if (str(sheet.get("companyNo")).isEmpty()) {
                    sheet.put("companyNo", company);
                }
                sheet.put("applyTime", now());
                if (sheet.get("state") == null) {
                    sheet.put("state", 0);
                }
                table("workSheels").removeIf(r -> str(r.get("uid")).equals(str(sheet.get("uid"))));
                table("workSheels").add(sheet);
                return ret(0, "", str(sheet.get("uid")));
            }
            case "setworksheelfirstauth":
            case "setworksheelallocat":
            case "setworksheelresult":
            case "setworksheelresult2":
            case "setworksheeltime":
            case "finishworksheel2": {
                String uid = body != null ? str(body.get("uid")) : nz(params.get("uid"));
                Map<String, Object> sheet = findRow("workSheels", "uid", uid);
                if (sheet == null) {
                    return ret(5, "no such work sheet", null);
                }
                if (body != null) {
                    for (Map.Entry<String, Object> e : body.entrySet()) {
                        if (e.getValue() != null) {
                            sheet.put(e.getKey(), e.getValue());
                        }
                    }
                }
                String prefix = name.equals("setworksheelfirstauth") ? "firstAuth"
                        : name.equals("setworksheelallocat") ? "allocat"
                        : name.startsWith("setworksheelresult") ? "auth" : null;
                if (name.equals("setworksheelresult") && params.containsKey("result")) {
                    sheet.put("authResult", Integer.parseInt(params.get("result")));
                }
                if (name.equals("setworksheeltime")) {
                    sheet.put("endtime", params.get("endTime"));
                    sheet.put("remark", params.get("remark"));
                    sheet.put("authResult", 0); // as the app records the delay (TaskActivity, procMsg 30)
                }
                if (prefix != null) {
                    sheet.put(prefix + "OperNo", op.get("operatorNo"));
                    sheet.put(prefix + "ComNo", company);
                    sheet.put(prefix + "Time", now());
                }
                return ret(0, "", uid);
            }
            case "delworksheel": {
                boolean removed = table("workSheels").removeIf(r -> str(r.get("uid")).equals(nz(params.get("uid"))));
                return removed ? ret(0, "", "") : ret(5, "no such work sheet", null);
            }
            case "setnkey": {
                Map<String, Object> row = findRow("lockNKeys", "lockId", nz(params.get("lockId")));
                if (row == null) {
                    row = new LinkedHashMap<>();
                    row.put("lockId", params.get("lockId"));
                    table("lockNKeys").add(row);
                }
                row.put("lockNKey", params.get("nkey"));
                row.put("md5", params.get("md5"));
                row.put("type", params.get("type"));
                return ret(0, "", "");
            }
            case "queryresetnkey": {
                Map<String, Object> row = findRow("lockNKeys", "lockId", nz(params.get("deviceId")));
                return row == null ? ret(5, "no key of that lock", null) : ret(0, "", row);
            }
            case "resetnkey": {
                Map<String, Object> row = findRow("lockNKeys", "lockId", nz(params.get("deviceId")));
                if (row == null) {
                    return ret(5, "no key of that lock", null);
                }
                if (!str(row.get("lockNKey")).equals(nz(params.get("oldnkey")))) {
                    return ret(8, "old key does not match", null);
                }
                row.put("lockNKey", params.get("nkey"));
                row.put("md5", params.get("md5"));
                return ret(0, "", "");
            }
            case "fixnkey": {
                Map<String, Object> row = findRow("lockParams", "lockId", nz(params.get("lockId")));
                return row == null ? ret(5, "no parameters of that lock", null) : ret(0, "", row);
            }
            case "queryoper": {
                // the NKey of the lock when an authorisation of the operator is in force now; ret 8 in the LockOper if none
                String lockId = nz(params.get("lockId"));
                Map<String, Object> oper = new LinkedHashMap<>();
                oper.put("lockId", lockId);
                oper.put("ret", 8);
                long nowMillis = System.currentTimeMillis();
                Map<String, Object> nkey = findRow("lockNKeys", "lockId", lockId);
                for (Map<String, Object> auth : table("lockAuths")) {
                    if (nkey != null && lockId.equals(str(auth.get("lockId"))) && "1".equals(str(auth.get("state")))
                            && str(op.get("operatorNo")).equals(str(auth.get("operId")))
                            && seconds(auth.get("authValue1")) * 1000 <= nowMillis && nowMillis <= seconds(auth.get("authValue2")) * 1000) {
                        oper.put("ret", 0);
                        oper.put("lockNo", auth.get("lockNo"));
                        oper.put("lockNKey", nkey.get("lockNKey"));
                    }
                }
                return ret(0, "", oper);
            }
            case "binddevice": {
                Map<String, Object> device = findRow("devices", "deviceNo", nz(params.get("deviceNo")));
                if (device == null) {
                    return ret(5, "no such device", null);
                }
                device.put("deviceId", params.get("deviceId"));
                return ret(0, "", "");
            }
            case "getprint": {
                String stationNo = nz(params.get("stationNo"));
                Map<String, Object> held = findRow("printInfos", "stationId", stationNo);
                if (held != null) {
                    return ret(0, "", held);
                }
                Map<String, Object> station = findRow("stations", "stationNo", stationNo);
                if (station == null) {
                    return ret(5, "no such station", null);
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("stationName", station.get("stationName"));
                info.put("stationId", stationNo);
                Map<String, Object> device = findRow("devices", "stationNo", stationNo);
                if (device != null) {
                    info.put("deviceName", device.get("devicename"));
                    info.put("deviceNo", device.get("deviceNo"));
                    info.put("deviceId", device.get("deviceId"));
                }
                return ret(0, "", info);
            }
            case "querycentra": {
                Map<String, Object> centra = new LinkedHashMap<>();
                centra.put("operators", visible("operators", op));
                centra.put("workunits", visible("workunits", op));
                return ret(0, "", centra);
            }
            case "querypush":
            case "querypush2": {
                List<Map<String, Object>> logs = new ArrayList<>();
                for (Map<String, Object> r : visible("pushLogs", op)) {
                    String time = str(r.get("createTime"));
                    String t1 = nz(params.get("t1"));
                    String t2 = nz(params.get("t2"));
                    boolean mine = str(r.get("operatorNo")).isEmpty() || str(r.get("operatorNo")).equals(str(op.get("operatorNo")));
                    if (mine && (t1.isEmpty() || time.compareTo(t1) >= 0) && (t2.isEmpty() || time.compareTo(t2) <= 0)) {
                        logs.add(r);
                    }
                }
                if (name.equals("querypush2")) {
                    int size = Integer.parseInt(params.getOrDefault("size", "20"));
                    int from = Math.min(logs.size(), Integer.parseInt(params.getOrDefault("page", "0")) * size);
                    logs = new ArrayList<>(logs.subList(from, Math.min(logs.size(), from + size)));
                }
                return ret(0, "", logs);
            }
            case "gettime": {
                Map<String, Object> client = new LinkedHashMap<>(params);
                client.put("operatorNo", op.get("operatorNo"));
                table("clientTimes").add(client);
                Date date = new Date();
                TimeZone tz = TimeZone.getDefault();
                Map<String, Object> time = new LinkedHashMap<>();
                time.put("timestamp", date.getTime());
                time.put("time", now());
                time.put("timeZone", tz.getRawOffset() / 60000);
                time.put("dst", tz.inDaylightTime(date) ? 1 : 0);
                return ret(0, "", time);
            }
            case "getver": {
                Map<String, Object> ver = findRow("verInfos", "verType", nz(params.get("type")));
                return ver == null ? ret(5, "no version", null) : ret(0, "", ver);
            }
            default: {
                String table = TABLE_OF.get(name);
                if (table != null) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    String wanted = params.get("companyNo");
                    for (Map<String, Object> r : visible(table, op)) {
                        if (wanted == null || wanted.isEmpty() || !r.containsKey("companyNo")
                                || wanted.equals(str(r.get("companyNo")))) {
                            rows.add(r);
                        }
                    }
                    return ret(0, "", rows);
                }
                Map<String, Object> row = new LinkedHashMap<>(params);
                if (body != null) {
                    row.putAll(body);
                }
                row.put("sessionOperatorNo", op.get("operatorNo"));
                row.put("receivedAt", now());
                table(name).add(row);
                return ret(0, "", "0");
            }
        }
    }

    /** A reverse-geocoding answer as the app parses it (AddressData): the held place nearest to "lat,lng". */
    private String nearestPlace(String latlng) {
        String[] at = nz(latlng).split(",");
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> place : table("places")) {
            double d = Math.hypot(Double.parseDouble(str(place.get("lat"))) - Double.parseDouble(at[0]),
                    Double.parseDouble(str(place.get("lng"))) - Double.parseDouble(at[1]));
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", nearest == null ? "ZERO_RESULTS" : "OK");
        answer.put("results", nearest == null ? List.of() : List.of(Map.of("formatted_address", str(nearest.get("formatted_address")))));
        return Json.write(answer);
    }

    /** Rows of a section the operator may see: rows naming another company are left out. */
    private List<Map<String, Object>> visible(String table, Map<String, Object> op) {
        String company = str(op.get("companyNo"));
        String operNo = str(op.get("operatorNo"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(table)) {
            Object rowCompany = r.containsKey("companyNo") ? r.get("companyNo") : r.get("companyno");
            boolean own = rowCompany == null || str(rowCompany).isEmpty() || company.isEmpty()
                    || company.equals(str(rowCompany)) || operNo.equals(str(r.get("applyOperNo")));
            if (own) {
                out.add(table.equals("operators") ? withoutPassword(r) : r);
            }
        }
        return out;
    }

    private Map<String, Object> findOperator(String phone) {
        return phone == null ? null : findRow("operators", "phone", phone);
    }

    private Map<String, Object> findRow(String table, String key, String value) {
        for (Map<String, Object> r : table(table)) {
            if (str(r.get(key)).equals(value)) {
                return r;
            }
        }
        return null;
    }

    private static Map<String, Object> withoutPassword(Map<String, Object> op) {
        Map<String, Object> copy = new LinkedHashMap<>(op);
        copy.remove("pwd");
        return copy;
    }

    private static String ret(int ret, String error, Object object) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ret", ret);
        r.put("errorCode", ret);
        r.put("error", error);
        r.put("detail", error);
        r.put("object", object);
        return Json.write(r);
    }

    /** An authorisation's time as the app reads it: seconds since 1970, or "yyyy-MM-dd HH:mm:ss". */
    private static long seconds(Object time) {
        String text = str(time);
        try {
            return text.matches("\\d+") ? Long.parseLong(text)
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("JSESSIONID=")) {
                        return p.substring("JSESSIONID=".length());
                    }
                }
            }
        }
        return "";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The server's own page (GET of the base URL): "key:value" lines of the "site" table, e.g. projectNo, ResetVer. */
    private byte[] sitePage() {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> row : table("site")) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                b.append(e.getKey()).append(':').append(str(e.getValue())).append('\n');
            }
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Adds a file as if it had been uploaded (e.g. a work sheet's PDF for the download screens). */
    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** A file held under that name, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    private static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String text, String cookie) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + cookie + "; Path=/");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            s.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("backend on http://localhost:" + s.start() + "/");
    }

    /** Minimal JSON reader/writer: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) {
                throw new IllegalArgumentException("trailing text at " + j.i);
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            if (num.contains(".") || num.contains("e") || num.contains("E")) {
                return Double.parseDouble(num);
            }
            return Long.parseLong(num);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(v, b);
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                quote(String.valueOf(o), b);
            }
        }

        private static void quote(String v, StringBuilder b) {
            b.append('"');
            for (char c : v.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            b.append(String.format("\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}
