/*
 * Stand-in for the game SDK's servers, which can't be reached from here: one small HTTP server on
 * 127.0.0.1 that answers from what it is sent. It serves the app config per environment and game
 * id (from backend/config.json, with {base} replaced by its own address), collects BI and RUM
 * events so a run can read them, rates devices for the device-level query, and verifies each
 * store's purchases against what that store's stand-in (store.StoreStandIn) recorded as paid, and
 * keeps the orders uploaded at each buy with their cargo. It
 * registers push tokens (checking the "s" digest made with the push helper's salt), and serves the
 * game's links under /link: the share server's short links with the sender's code, the shortening
 * that the dynamic-link stand-in asks for, and the resolving of a short link to its long link. It
 * is the survey host too: a survey's page (/r/<collector>) posts its Done form to its end page,
 * whose sdk_token URL gives a respondent token, to a POST as to a GET (410 for a collector whose
 * name starts "closed"), and the respondents API answers the respondent of a token. Its upload endpoint answers a multipart
 * POST with the fields and files it received. Its /passport is the account server (Passport). Requests are checked
 * against the signatures the SDK makes with the game key and the BI key.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import store.StoreStandIn;

public class BackendStandIn {

    /** The port the app's settings point at. */
    public static final int PORT = 8620;

    private final HttpServer server;
    /** The passport: accounts, sessions, SMS codes. */
    public final Passport passport;
    private final JSONObject games;
    private final String base;
    public final List<JSONObject> biEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> rumEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The orders the game uploaded before each buy: appid, uid, product_id, through_cargo, provider_id. */
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The push token registered for each user. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Each respondent token and its respondent. */
    private final Map<String, JSONObject> respondents = new ConcurrentHashMap<>();
    private static final String SURVEY_API_KEY = "local-survey-key";
    /** Each short link's code and its long link. */
    private final Map<String, String> links = new ConcurrentHashMap<>();

    public BackendStandIn(int port) throws IOException, JSONException {
        this(port, "backend/config.json");
    }

    /**
     * A server on the port (0 picks a free one) serving the configs of the given class-path file.
     */
    public BackendStandIn(int port, String configResource) throws IOException, JSONException {
        InputStream in = BackendStandIn.class.getClassLoader().getResourceAsStream(configResource);
        games = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        passport = new Passport(new String(readAll(BackendStandIn.class.getClassLoader().getResourceAsStream("backend/country-calling-codes.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/production/config", exchange -> answer(exchange, config(exchange, "production")));
        server.createContext("/sandbox/config", exchange -> answer(exchange, config(exchange, "sandbox")));
        server.createContext("/bi", exchange -> answer(exchange, collectBi(exchange)));
        server.createContext("/rum", exchange -> answer(exchange, collect(exchange, rumEvents)));
        server.createContext("/device_level", exchange -> answer(exchange, deviceLevel(exchange)));
        server.createContext("/passport", exchange -> answer(exchange, passport(exchange), 200));
        server.createContext("/push/register", exchange -> answer(exchange, registerPush(exchange)));
        server.createContext("/link", exchange -> answer(exchange, link(exchange)));
        server.createContext("/r/", this::survey);
        server.createContext("/upload", exchange -> answer(exchange, upload(exchange)));
        server.createContext("/sdk/v1/respondents", exchange -> answer(exchange, respondent(exchange)));
        server.createContext("/payment/provider_order/service/", exchange -> answer(exchange, keepOrder(exchange)));
        server.createContext("/callback/googleplayiap/", exchange -> answer(exchange, verify(exchange, StoreStandIn.GOOGLE_PLAY), 200));
        server.createContext("/callback/huaweiiap/", exchange -> answer(exchange, verify(exchange, StoreStandIn.HUAWEI), 200));
        server.createContext("/callback/amazoniap/", exchange -> answer(exchange, verify(exchange, StoreStandIn.AMAZON), 200));
        server.createContext("/callback/mycard/", exchange -> answer(exchange, verify(exchange, StoreStandIn.MYCARD), 200));
        server.start();
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject failure(String reason) throws JSONException {
        return new JSONObject().put("status", 0).put("error", reason);
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        answer(exchange, body, body.optInt("status", 1) == 1 ? 200 : 400);
    }

    /** A refusal that the SDK reads from the body goes with the HTTP code given. */
    private static void answer(HttpExchange exchange, JSONObject body, int code) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /**
     * The form parameters of a signed request, or null when the Authorization header is not the
     * signature of those parameters with the key of the game it names.
     */
    private Map<String, String> signedForm(HttpExchange exchange) throws Exception {
        Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String gameId = auth.startsWith("FP ") && auth.indexOf(':') > 0 ? auth.substring(3, auth.indexOf(':')) : "";
        JSONObject game = games.optJSONObject(gameId);
        if (game == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(game.getString("game_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = "FP " + gameId + ":" + hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? form : null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject config(HttpExchange exchange, String environment) throws IOException {
        try {
            Map<String, String> form = signedForm(exchange);
            if (form == null) {
                return failure("unknown game or bad signature");
            }
            String text = games.getJSONObject(form.get("game_id")).getJSONObject(environment).toString();
            JSONObject config = new JSONObject(text.replace("{base}", base));
            config.put("client_ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            return success(config);
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    private static JSONObject failureOf(Exception e) throws IOException {
        try {
            return failure(String.valueOf(e));
        } catch (JSONException j) {
            throw new IOException(j);
        }
    }

    /**
     * Keeps a BI event whose signature is md5(tag + timestamp + BI key of that tag).
     */
    private JSONObject collectBi(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String tag = query.get("tag");
            String key = biKey(tag);
            String expected = key == null ? null : hex(MessageDigest.getInstance("MD5")
                    .digest((tag + query.get("timestamp") + key).getBytes(StandardCharsets.UTF_8)));
            if (expected == null || !expected.equals(query.get("signature"))) {
                return failure("bad signature");
            }
            return collect(exchange, biEvents);
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    private String biKey(String tag) throws JSONException {
        for (Iterator<String> ids = games.keys(); ids.hasNext(); ) {
            JSONObject game = games.getJSONObject(ids.next());
            for (String environment : new String[]{"production", "sandbox"}) {
                JSONObject bi = game.getJSONObject(environment).getJSONObject("bi");
                if (bi.getString("app_tag").equals(tag)) {
                    return bi.getString("app_key");
                }
            }
        }
        return null;
    }

    private static JSONObject collect(HttpExchange exchange, List<JSONObject> events) throws IOException {
        try {
            JSONObject event = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            events.add(event);
            return success(events.size());
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    /**
     * Rates the device from the memory (MB) and processor count the game read: 3 from 6 GB and 8
     * cores, 2 from 3 GB and 4 cores, else 1.
     */
    private JSONObject deviceLevel(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = signedForm(exchange);
            if (form == null) {
                return failure("unknown game or bad signature");
            }
            JSONObject device = new JSONObject(form.get("device_info"));
            int memory = device.getInt("systemMemorySize");
            int cores = device.getInt("processorCount");
            int level = memory >= 6144 && cores >= 8 ? 3 : memory >= 3072 && cores >= 4 ? 2 : 1;
            return success(new JSONObject().put("game_name", form.get("game_name")).put("level", level)
                    .put("device_name", device.optString("device_name")));
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    /**
     * Accepts a signed verification request for a purchase that the store recorded as paid, for
     * the product the request names: one the store signed (signed_data, signature), or one named
     * by its receipt id. Refuses any other.
     */
    private JSONObject verify(HttpExchange exchange, StoreStandIn store) throws IOException {
        try {
            Map<String, String> form = signedForm(exchange);
            if (form == null) {
                return failure("unknown game or bad signature");
            }
            String signedData = form.get("signed_data");
            JSONObject paid = signedData == null ? store.paid(form.get("receipt_id"))
                    : store.signed(signedData, form.get("signature")) ? store.paid(new JSONObject(signedData).getString("purchaseToken")) : null;
            if (paid == null || !paid.getString("productId").equals(form.get("product_id"))) {
                return failure("purchase not paid").put("data", new JSONObject().put("cg_request_id", form.get("cg_request_id")));
            }
            return success(new JSONObject().put("cg_request_id", form.get("cg_request_id")).put("is_test", 0));
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    /** Keeps an order of a signed upload. */
    private JSONObject keepOrder(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = signedForm(exchange);
            if (form == null) {
                return failure("unknown game or bad signature");
            }
            orders.add(form);
            return success(orders.size());
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    /**
     * Keeps a user's push token when the "s" digest checks out: md5 of the other values sorted by
     * key and the salt, joined with '#'.
     */
    private JSONObject registerPush(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (String key : new TreeMap<>(toMap(body)).keySet()) {
                if (!key.equals("s")) {
                    text.append(body.getString(key)).append('#');
                }
            }
            String expected = hex(MessageDigest.getInstance("MD5").digest((text + "YOUR_SALT_HERE").getBytes(StandardCharsets.UTF_8)));
            if (!games.has(body.optString("game_id")) || !expected.equals(body.optString("s"))) {
                return failure("unknown game or bad digest");
            }
            pushTokens.put(body.getString("funplus_id"), body.getString("push_token"));
            return success(pushTokens.size());
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    /**
     * /link/share (signed form): a short link to the deep link with the payload, the sender and
     * the link's code. /link/shorten: a short link to the long link given. /link/<code>: the long
     * link of a short link.
     */
    private JSONObject link(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String code = UUID.randomUUID().toString().substring(0, 8);
            if (path.endsWith("/share")) {
                Map<String, String> form = signedForm(exchange);
                if (form == null) {
                    return failure("unknown game or bad signature");
                }
                String deepLink = form.get("deep_link") + "/?payload=" + encode(form.getOrDefault("payload", ""))
                        + "&sender_id=" + encode(form.get("sender_id")) + "&code=" + code;
                links.put(code, form.get("host") + "/?link=" + encode(deepLink) + "&apn=" + encode(form.get("package_name")));
                return new JSONObject().put("status", 1).put("shortlink", form.get("host") + "/" + code);
            }
            if (path.endsWith("/shorten")) {
                String longLink = parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).get("long_link");
                links.put(code, longLink);
                return new JSONObject().put("status", 1).put("shortLink", longLink.substring(0, longLink.indexOf("/?")) + "/" + code);
            }
            String longLink = links.get(path.substring(path.lastIndexOf('/') + 1));
            return longLink == null ? failure("no such link") : new JSONObject().put("status", 1).put("link", longLink);
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }

    /** A survey's page, or its end page's respondent token. */
    private void survey(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/r/embed/sdk_token")) {
            String collector = path.substring(3);
            byte[] page = ("<html><body><p>How do you like Puzzle Hero?</p><form method=\"post\" action=\"" + base
                    + "/r/embed/sdk_token?collector=" + encode(collector) + "\"><button type=\"submit\">Done</button></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        try {
            String collector = parseQuery(exchange.getRequestURI().getRawQuery()).get("collector");
            if (collector == null || collector.startsWith("closed")) {
                answer(exchange, failure("collector closed"), 410);
                return;
            }
            String token = UUID.randomUUID().toString();
            respondents.put(token, new JSONObject().put("id", token.substring(0, 8)).put("collector", collector).put("status", "completed"));
            answer(exchange, new JSONObject().put("respondent_token", token).put("mashery_api_key", SURVEY_API_KEY));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The respondent of the bearer token, for the survey API key. */
    private JSONObject respondent(HttpExchange exchange) throws IOException {
        try {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject respondent = respondents.get(auth.replaceFirst("^bearer ", ""));
            if (!SURVEY_API_KEY.equals(parseQuery(exchange.getRequestURI().getRawQuery()).get("api_key")) || respondent == null) {
                return failure("unknown key or token");
            }
            return new JSONObject().put("data", respondent);
        } catch (JSONException e) {
            return failureOf(e);
        }
    }

    /** The fields (name: text) and files (name: filename and size) of a multipart POST. */
    private static JSONObject upload(HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^;\"]+).*", "$1");
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            JSONObject fields = new JSONObject();
            JSONObject files = new JSONObject();
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                String content = part.substring(headersEnd + 4, part.length() - 2);
                String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    files.put(name, new JSONObject().put("filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"))
                            .put("size", content.length()));
                } else {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            return success(new JSONObject().put("fields", fields).put("files", files));
        } catch (Exception e) {
            return failureOf(e);
        }
    }

    private JSONObject passport(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = signedForm(exchange);
            return form == null ? failure("unknown game or bad signature") : passport.answer(form);
        } catch (Exception e) {
            return failureOf(e);
        }
    }
}
