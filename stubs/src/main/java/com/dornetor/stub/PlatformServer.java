// Stand-in for the Dornetor platform server: the API the SDK posts its calls to (version checks,
// install count, role, billing key, rate, player, payment page, Google Play orders, Facebook, Google
// and Naver auths), the partner hosts at fixed names (GCM user registry, push events, pubspace APK
// downloads) and the SDK jar download. Plain Java on com.sun.net.httpserver; every answer is computed
// from the request and the records are kept in memory, where a test reads them.
//
// API: {anything}/{name}/{gameCode}.do with form field sig = Base64(DESede/ECB/PKCS5Padding(json)),
// key = UTF-8 bytes of the reversed game key; the answer is a JSON object with code (1 is success)
// and message. Partner listener (port 80 by default): sig = lowercase hex MD5 of the fields joined
// by "|" with the partner secret last.
//
// Defaults (main starts it with these; they match the app's resources):
//   api port 18080 (dornetor_area_url http://localhost:18080/, country "tw", api version "v2": any
//   country/version prefix is accepted), partner port 80, game code "shushan",
//   key "ShushanDornetorKey24Chrs" (dornetor_key), partner secret "gcm-secret" (dornetor_gcm_key),
//   billing key DEFAULT_BILLING_KEY (the public half of the billing stand-in's RSA key pair, which
//   signs the purchases that a test paid), currency "TWD", rate "10".
package com.dornetor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

    public static final int DEFAULT_API_PORT = 18080;
    public static final int DEFAULT_PARTNER_PORT = 80;
    public static final String DEFAULT_GAME_CODE = "shushan";
    public static final String DEFAULT_KEY = "ShushanDornetorKey24Chrs";
    public static final String DEFAULT_GCM_KEY = "gcm-secret";
    /** Base64 of the X.509 encoding of the public half of the billing stand-in's RSA key pair. */
    public static final String DEFAULT_BILLING_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5UtdU7zpDPzq8jb48osjXzJ16v9gwlFMBqEfJVArTYhManCIiF5UoPBCjN0yE"
            + "SZHuzfsVAiAoLEDX9NdGVBUhBXRglbnw3Kz5/ZeXH8chddCuiKTixrsNCRauOojGxO3oCIEacs1IP9W7cfUbF3ekgtOflKH63XsL"
            + "nO8Ma9lEjwIDAQAB";
    public static final String DEFAULT_CURRENCY = "TWD";
    public static final String DEFAULT_RATE = "10";

    /** Code of every refusal. */
    public static final int REFUSED = -1;

    /** Form fields of each partner call, in the order its sig joins them (secret last). */
    private static final Map<String, String[]> PARTNER_SIG_FIELDS = new HashMap<String, String[]>();
    static {
        PARTNER_SIG_FIELDS.put("/m/gcmuser/v1/updateUser",
                new String[] { "client", "packagename", "gamecode", "registerId", "internalId", "timestamp" });
        PARTNER_SIG_FIELDS.put("/m/gcmuser/v1/createUser",
                new String[] { "client", "packagename", "gamecode", "registerId", "timestamp" });
        PARTNER_SIG_FIELDS.put("/api/v1/messages/updateCustomEvent",
                new String[] { "client", "message_id", "userid", "timestamp" });
    }

    /** An install counted by aic. */
    public static final class Install {
        public final String referer;
        public final String deviceId;

        Install(String referer, String deviceId) {
            this.referer = referer;
            this.deviceId = deviceId;
        }
    }

    /** A role reported by ncr. */
    public static final class Role {
        public final String internalId;
        public final String gameServerCode2;

        Role(String internalId, String gameServerCode2) {
            this.internalId = internalId;
            this.gameServerCode2 = gameServerCode2;
        }
    }

    /** A player of qplayer: one for each internalId and server. */
    public static final class Player {
        public final String internalId;
        public final String serverId;
        public final String playerId;

        Player(String internalId, String serverId, String playerId) {
            this.internalId = internalId;
            this.serverId = serverId;
            this.playerId = playerId;
        }
    }

    /** An order of gpcoe; gppde settles it once. */
    public static final class Order {
        public final String orderNo;
        public final String internalId;
        public final String gameServerCode;
        public final String itemCode;
        public final String email;
        public final String extraInfo;
        public volatile boolean settled;
        /** From gppde, null until settled. */
        public volatile String orderId;
        public volatile String purchaseToken;

        Order(String orderNo, String internalId, String gameServerCode, String itemCode, String email,
                String extraInfo) {
            this.orderNo = orderNo;
            this.internalId = internalId;
            this.gameServerCode = gameServerCode;
            this.itemCode = itemCode;
            this.email = email;
            this.extraInfo = extraInfo;
        }
    }

    /** An accepted call on the partner listener, with its form (or query) fields. */
    public static final class PartnerCall {
        public final String host;
        public final String path;
        public final Map<String, String> fields;

        PartnerCall(String host, String path, Map<String, String> fields) {
            this.host = host;
            this.path = path;
            this.fields = Collections.unmodifiableMap(fields);
        }
    }

    private final String gameCode;
    private final String key;
    private final String gcmKey;
    private final String billingKey;
    private final String currency;
    private final String rate;

    private HttpServer api;
    private HttpServer partner;

    private final List<Install> installs = new ArrayList<Install>();
    private final List<Role> roles = new ArrayList<Role>();
    private final List<Player> players = new ArrayList<Player>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<PartnerCall> partnerCalls = new ArrayList<PartnerCall>();
    /** "fbauth:{fbUserId}", "gauth:{email}", "nvauth:{id}" -> internal id. */
    private final Map<String, String> internalIds = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
    private final Map<String, byte[]> apks = new HashMap<String, byte[]>();
    /** Auth call name -> the message its next call is refused with. */
    private final Map<String, String> authRefusals = new HashMap<String, String>();
    /** The ad page that auth answers carry, "" for none. */
    private String adUrl = "";
    private byte[] sdkJar;
    private int sdkVersionCode;
    private Integer gameVersionCode;
    private int nextInternalId = 100001;
    private int nextPlayerId = 1;
    private int nextOrderNo = 1;

    public PlatformServer(String gameCode, String key, String gcmKey, String billingKey, String currency,
            String rate) {
        this.gameCode = gameCode;
        this.key = key;
        this.gcmKey = gcmKey;
        this.billingKey = billingKey;
        this.currency = currency;
        this.rate = rate;
    }

    /** The API on apiPort and the partner listener on partnerPort (80 for the fixed hosts). */
    public void start(int apiPort, int partnerPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.createContext("/", this::handleApi);
        partner = HttpServer.create(new InetSocketAddress(loopback, partnerPort), 0);
        partner.createContext("/", this::handlePartner);
        api.start();
        partner.start();
    }

    public void stop() {
        if (api != null)
            api.stop(0);
        if (partner != null)
            partner.stop(0);
        api = null;
        partner = null;
    }

    // ---- publishing

    /** pgsdkvc answers newVersion when versionCode is above the caller's x-sdk-version-code. */
    public synchronized void publishSdk(byte[] jar, int versionCode) {
        sdkJar = jar.clone();
        sdkVersionCode = versionCode;
    }

    /** vc answers newVersion when versionCode is above the caller's x-versioncode. */
    public synchronized void publishGameVersion(int versionCode) {
        gameVersionCode = versionCode;
    }

    /** Served at http://www.pubspace.tw/game/{gameCode}/apk. */
    public synchronized void publishApk(String apkGameCode, byte[] apk) {
        apks.put(apkGameCode, apk.clone());
    }

    /** The next call of that auth (fbauth, gauth or nvauth) is refused with this message. */
    public synchronized void refuseNextAuth(String name, String message) {
        authRefusals.put(name, message);
    }

    /** Auth answers carry this ad page from now on ("" for none). */
    public synchronized void setAdUrl(String url) {
        adUrl = url;
    }

    // ---- records

    public synchronized List<Install> installs() {
        return new ArrayList<Install>(installs);
    }

    public synchronized List<Role> roles() {
        return new ArrayList<Role>(roles);
    }

    public synchronized List<Player> players() {
        return new ArrayList<Player>(players);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<Order>(orders);
    }

    public synchronized List<PartnerCall> partnerCalls() {
        return new ArrayList<PartnerCall>(partnerCalls);
    }

    /** Keyed "{call}:{provider's user}": "fbauth:{fbUserId}", "gauth:{email}", "nvauth:{id}". */
    public synchronized Map<String, String> internalIds() {
        return new LinkedHashMap<String, String>(internalIds);
    }

    /** The fields of the last sig of that call name that decoded (numbers as their JSON text), or null. */
    public synchronized Map<String, String> lastRequest(String name) {
        return lastRequests.get(name);
    }

    // ---- API

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/");
            if (path.startsWith("/sdk/")) {
                byte[] jar;
                synchronized (this) {
                    jar = sdkJar != null && path.equals(sdkPath()) ? sdkJar : null;
                }
                send(ex, jar == null ? 404 : 200, "application/java-archive", jar == null ? new byte[0] : jar);
                return;
            }
            if (seg.length < 3 || !seg[seg.length - 1].endsWith(".do")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String name = seg[seg.length - 2];
            String pathGameCode = seg[seg.length - 1].substring(0, seg[seg.length - 1].length() - 3);
            if (seg.length >= 4 && "page".equals(seg[seg.length - 3])) {
                String page = "<html><body>" + name + " page of " + pathGameCode + "</body></html>";
                send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            Map<String, Object> answer = call(name, pathGameCode, seg.length > 1 ? seg[1] : "", form, ex);
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, "application/json; charset=UTF-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> call(String name, String pathGameCode, String country, Map<String, String> form,
            HttpExchange ex) {
        switch (name) {
        case "pgsdkvc": case "vc": case "aic": case "ncr": case "qgpkey": case "cr": case "qplayer": case "ep":
        case "gpcoe": case "gppde": case "fbauth": case "gauth": case "nvauth":
            break;
        default:
            return null;
        }
        if (!gameCode.equals(pathGameCode))
            return refuse("unknown game code " + pathGameCode);
        Map<String, String> req = decodeSig(form.get("sig"));
        if (req == null)
            return refuse("sig does not decode");
        if (!pathGameCode.equals(req.get("gameCode")))
            return refuse("gameCode " + req.get("gameCode") + " differs from the path's " + pathGameCode);

        Headers headers = ex.getRequestHeaders();
        synchronized (this) {
            lastRequests.put(name, Collections.unmodifiableMap(req));
            Map<String, Object> answer = ok();
            switch (name) {
            case "pgsdkvc":
                answer.put("newVersion", sdkJar != null && sdkVersionCode > headerInt(headers, "x-sdk-version-code"));
                answer.put("url", sdkJar != null ? "http://" + host(ex) + sdkPath() : "");
                return answer;
            case "vc":
                answer.put("newVersion", gameVersionCode != null && gameVersionCode > headerInt(headers, "x-versioncode"));
                return answer;
            case "aic":
                installs.add(new Install(headers.getFirst("x-referer"), headers.getFirst("x-device-id")));
                return answer;
            case "ncr":
                if (noUser(req.get("internalId")))
                    return refuse("no user signed in");
                roles.add(new Role(req.get("internalId"), req.get("gameServerCode2")));
                return answer;
            case "qgpkey":
                answer.put("googleAppId", billingKey);
                return answer;
            case "cr":
                answer.put("currency", currency);
                answer.put("rate", rate);
                return answer;
            case "qplayer":
                return qplayer(req, answer);
            case "ep":
                if (noUser(req.get("internalId")))
                    return refuse("no user signed in");
                answer.put("url", "http://" + host(ex) + "/" + country + "/page/payment/" + gameCode + ".do?internalId="
                        + urlEncode(req.get("internalId")) + "&server=" + urlEncode(req.get("gameServerCode2")));
                return answer;
            case "gpcoe":
                String orderNo = String.format("%s-%06d", gameCode, nextOrderNo++);
                orders.add(new Order(orderNo, req.get("internalId"), req.get("gameServerCode"), req.get("itemcode"),
                        req.get("email"), req.get("extraInfo")));
                answer.put("orderNo", orderNo);
                return answer;
            case "gppde":
                return gppde(req, answer);
            case "fbauth":
                return auth(name, req.get("fbUserId"), answer);
            case "gauth":
                return auth(name, req.get("email"), answer);
            default: // nvauth
                return auth(name, req.get("id"), answer);
            }
        }
    }

    private Map<String, Object> qplayer(Map<String, String> req, Map<String, Object> answer) {
        String internalId = req.get("internalId");
        String serverId = req.get("serverId");
        if (noUser(internalId))
            return refuse("no user signed in");
        Player player = null;
        for (Player p : players) {
            if (p.internalId.equals(internalId) && String.valueOf(p.serverId).equals(String.valueOf(serverId)))
                player = p;
        }
        if (player == null) {
            player = new Player(internalId, serverId, String.valueOf(nextPlayerId++));
            players.add(player);
        }
        Map<String, Object> loginInfo = new LinkedHashMap<String, Object>();
        loginInfo.put("uid", internalId);
        answer.put("playerId", player.playerId);
        answer.put("token", newToken());
        answer.put("accessKey", newToken());
        answer.put("adUrl", "");
        answer.put("loginInfo", toJson(loginInfo));
        return answer;
    }

    private Map<String, Object> gppde(Map<String, String> req, Map<String, Object> answer) {
        String orderNo = req.get("orderNo");
        Order order = null;
        for (Order o : orders) {
            if (o.orderNo.equals(orderNo))
                order = o;
        }
        if (order == null)
            return refuse("unknown order " + orderNo);
        if (!String.valueOf(order.itemCode).equals(req.get("productId")))
            return refuse("product " + req.get("productId") + " is not the order's item " + order.itemCode);
        if (!orderNo.equals(req.get("developerPayload")))
            return refuse("developer payload does not name the order");
        if (order.settled)
            return refuse("order " + orderNo + " settled before");
        order.orderId = req.get("orderId");
        order.purchaseToken = req.get("purchaseToken");
        order.settled = true;
        return answer;
    }

    private Map<String, Object> auth(String name, String user, Map<String, Object> answer) {
        if (user == null || user.isEmpty())
            return refuse("no user");
        String refusal = authRefusals.remove(name);
        if (refusal != null)
            return refuse(refusal);
        String userKey = name + ":" + user;
        String internalId = internalIds.get(userKey);
        if (internalId == null) {
            internalId = String.valueOf(nextInternalId++);
            internalIds.put(userKey, internalId);
        }
        answer.put("internalId", internalId);
        answer.put("adUrl", adUrl);
        answer.put("accessKey", newToken());
        return answer;
    }

    private static boolean noUser(String internalId) {
        return internalId == null || internalId.isEmpty() || "0".equals(internalId);
    }

    private String sdkPath() {
        return "/sdk/" + sdkVersionCode + "/dornetor_dex.jar";
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + ex.getLocalAddress().getPort();
    }

    private static int headerInt(Headers headers, String name) {
        try {
            return Integer.parseInt(headers.getFirst(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 1);
        answer.put("message", "OK");
        return answer;
    }

    private static Map<String, Object> refuse(String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", REFUSED);
        answer.put("message", message);
        return answer;
    }

    /** Base64 -> DESede/ECB/PKCS5Padding with the reversed game key -> JSON object; null when it fails. */
    private Map<String, String> decodeSig(String sig) {
        if (sig == null)
            return null;
        try {
            byte[] keyBytes = new StringBuilder(key).reverse().toString().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(sig.trim()));
            return new JsonReader(new String(plain, StandardCharsets.UTF_8)).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- partner hosts

    private void handlePartner(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/");
            if (seg.length == 4 && "game".equals(seg[1]) && "apk".equals(seg[3])) {
                byte[] apk;
                synchronized (this) {
                    apk = apks.get(seg[2]);
                    if (apk != null)
                        partnerCalls.add(new PartnerCall(ex.getRequestHeaders().getFirst("Host"), path,
                                parseForm(ex.getRequestURI().getRawQuery())));
                }
                send(ex, apk == null ? 404 : 200, "application/vnd.android.package-archive",
                        apk == null ? new byte[0] : apk);
                return;
            }
            String[] sigFields = PARTNER_SIG_FIELDS.get(path);
            if (sigFields == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            StringBuilder joined = new StringBuilder();
            for (String field : sigFields)
                joined.append(form.get(field)).append('|');
            joined.append(gcmKey);
            Map<String, Object> answer;
            if (md5(joined.toString()).equals(form.get("sig"))) {
                synchronized (this) {
                    partnerCalls.add(new PartnerCall(ex.getRequestHeaders().getFirst("Host"), path, form));
                }
                answer = ok();
            } else {
                answer = refuse("bad sig");
            }
            send(ex, 200, "application/json; charset=UTF-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP and form helpers

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A field written without "=" (a null value in the sender's list) maps to null. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (body == null || body.isEmpty())
            return form;
        for (String part : body.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            if (eq < 0)
                form.put(URLDecoder.decode(part, StandardCharsets.UTF_8), null);
            else
                form.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String urlEncode(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    // ---- JSON (flat objects: strings, numbers, booleans)

    private static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            quote(sb, e.getKey());
            sb.append(':');
            Object v = e.getValue();
            if (v instanceof String)
                quote(sb, (String) v);
            else
                sb.append(v);
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
    }

    /** Reads a JSON object into its members: strings decoded, null as null, anything else as its JSON text. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Map<String, String> readObject() {
            skipSpace();
            Map<String, String> map = new LinkedHashMap<String, String>();
            expect('{');
            skipSpace();
            if (peek() == '}') {
                i++;
            } else {
                while (true) {
                    skipSpace();
                    String name = readString();
                    skipSpace();
                    expect(':');
                    skipSpace();
                    int start = i;
                    String value;
                    if (peek() == '"') {
                        value = readString();
                    } else {
                        skipValue();
                        value = s.substring(start, i).trim();
                        if ("null".equals(value))
                            value = null;
                    }
                    map.put(name, value);
                    skipSpace();
                    char c = s.charAt(i++);
                    if (c == '}')
                        break;
                    if (c != ',')
                        throw new IllegalArgumentException("bad JSON at " + (i - 1));
                }
            }
            skipSpace();
            if (i != s.length())
                throw new IllegalArgumentException("trailing text");
            return map;
        }

        private void skipValue() {
            char c = peek();
            if (c == '"') {
                readString();
            } else if (c == '{' || c == '[') {
                i++;
                skipSpace();
                char close = c == '{' ? '}' : ']';
                if (peek() == close) {
                    i++;
                    return;
                }
                while (true) {
                    skipSpace();
                    skipValue();
                    skipSpace();
                    char d = s.charAt(i++);
                    if (d == close)
                        return;
                    if (d != ',' && d != ':')
                        throw new IllegalArgumentException("bad JSON at " + (i - 1));
                }
            } else {
                int start = i;
                while (i < s.length() && ",:}] \t\r\n".indexOf(s.charAt(i)) < 0)
                    i++;
                if (i == start)
                    throw new IllegalArgumentException("bad JSON at " + i);
            }
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                default: sb.append(e);
                }
            }
        }

        private char peek() {
            return s.charAt(i);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c)
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(DEFAULT_GAME_CODE, DEFAULT_KEY, DEFAULT_GCM_KEY,
                DEFAULT_BILLING_KEY, DEFAULT_CURRENCY, DEFAULT_RATE);
        server.start(DEFAULT_API_PORT, DEFAULT_PARTNER_PORT);
        System.out.println("Dornetor platform stand-in: API on port " + DEFAULT_API_PORT + ", partner hosts on port "
                + DEFAULT_PARTNER_PORT);
    }
}
