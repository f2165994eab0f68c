/*
 * Stand-in for the maker's cloud, which cannot be reached here: the OAuth sign-in server
 * (CommonServerAPI.postLogin, ScioLoginActivity's web page, logout), the samples API of the app
 * (CommonServerAPI, ServerAPI) with its "lab" variant, and the SDK's API (ScioInternalCloud). A plain
 * HTTP server on the loopback address and a free port, started in-process by tests and by runs.
 */
package com.jalvotec.stubs.cloud;

import android.content.Context;

import com.jalvotec.android.config.Config;
import com.jalvotec.common.utils.ServerPrefs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * The cloud stand-in: keeps everything in memory and computes every answer from what it holds and
 * what it was sent; sign-in and the analysis models are plain stand-ins.
 * <p>
 * Bases: auth {@code <root>/oauth}, samples {@code <root>/api} (the app makes the lab one by
 * replacing "api" with "lab", also served), SDK {@code <root>/api/v} + version. Any /v1, /v2
 * call but forgot-password and activate-account needs a token it issued, else 401.
 * <pre>
 * CloudStandIn cloud = CloudStandIn.start();     // also points the SDK (Config) at it
 * cloud.pointAppAt(context);                     // ServerPrefs bases in "server.prefs"
 * cloud.addUser("ann@example.com", "secret");
 * ...
 * cloud.stop();
 * </pre>
 */
public final class CloudStandIn {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String root;
    private final String previousAuthUrl;
    private final String previousApiUrl;
    private final CollectionsApi collectionsApi = new CollectionsApi(this);

    // ---- what the cloud keeps; guarded by this ----
    final Map<String, CloudData.User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    final Map<String, Boolean> rolloutFlags = new LinkedHashMap<>();
    private String lastReleased;
    private String minSupported;
    private String upgradePromotion = "";
    final Map<String, CloudData.Collection> collections = new LinkedHashMap<>();
    final Map<String, CloudData.EnumList> enums = new LinkedHashMap<>();
    final Map<String, List<String>> numericUnits = new LinkedHashMap<>();
    final List<String> attributeTypes = new ArrayList<>(Arrays.asList("String", "Numeric", "Enumeration", "Boolean", "Date", "Datetime"));
    final Map<String, CloudData.Record> records = new LinkedHashMap<>();
    final List<CloudData.Deleted> deletedRecords = new ArrayList<>();
    long changeSeq;
    final Map<String, CloudData.Model> models = new LinkedHashMap<>();
    final Map<String, String> jobs = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final Map<String, CloudData.Device> devices = new LinkedHashMap<>();
    private CloudData.Firmware firmware;
    private final List<String> feedbackFeelings = new ArrayList<>(Arrays.asList("Happy", "Neutral", "Unhappy"));
    private final List<String> feedbackTypes = new ArrayList<>(Arrays.asList("Question", "Problem", "Suggestion"));
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<String> passwordResetRequests = new ArrayList<>();

    private CloudStandIn() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        root = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();

        rolloutFlags.put("calibration_validation", false);
        rolloutFlags.put("use_external_light", false);
        rolloutFlags.put("use_gcp_service_endpoints", false);
        numericUnits.put("Weight", new ArrayList<>(Arrays.asList("mg", "g", "kg")));
        numericUnits.put("Length", new ArrayList<>(Arrays.asList("mm", "cm", "m")));
        numericUnits.put("Percentage", new ArrayList<>(Arrays.asList("%")));
        numericUnits.put("Temperature", new ArrayList<>(Arrays.asList("C", "F")));

        previousAuthUrl = Config.BASE_AUTH_URL[0];
        previousApiUrl = Config.BASE_API_URL[0];
    }

    /** Starts the server on a free loopback port and points the SDK (Config) at it. */
    public static CloudStandIn start() throws IOException {
        CloudStandIn cloud = new CloudStandIn();
        cloud.server.start();
        Config.BASE_AUTH_URL[0] = cloud.getAuthBase();
        Config.BASE_API_URL[0] = cloud.getSamplesBase() + "/v";
        return cloud;
    }

    /** Stops the server and gives the SDK its own URLs back. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        Config.BASE_AUTH_URL[0] = previousAuthUrl;
        Config.BASE_API_URL[0] = previousApiUrl;
    }

    public String getBaseUrl() {
        return root;
    }

    public String getAuthBase() {
        return root + "/oauth";
    }

    public String getSamplesBase() {
        return root + "/api";
    }

    /** Points the app at this server: the stored bases of ServerPrefs win over its resources. */
    public void pointAppAt(Context context) {
        context.getApplicationContext().getSharedPreferences("server.prefs", Context.MODE_PRIVATE).edit()
                .putString(ServerPrefs.Keys.AUTH_SERVER_BASE, getAuthBase())
                .putString(ServerPrefs.Keys.SAMPLES_SERVER_BASE, getSamplesBase())
                .commit();
    }

    // =========================================================================================
    // Seeding and inspection by the run or a test
    // =========================================================================================

    public synchronized CloudData.User addUser(String email, String password) {
        CloudData.User user = new CloudData.User(email, password);
        users.put(email.toLowerCase(), user);
        return user;
    }

    public synchronized CloudData.User user(String email) {
        return users.get(email.toLowerCase());
    }

    /** A token as a sign-in would issue it, for runs that start signed in. */
    public synchronized String tokenFor(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user(email).email);
        return token;
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.containsKey(token);
    }

    /** The user's sessions end (tokens expire): every later call with one of them gets 401. */
    public synchronized void expireTokens(String email) {
        tokens.values().removeIf(e -> e.equalsIgnoreCase(email));
    }

    public synchronized void setRolloutFlag(String name, boolean on) {
        rolloutFlags.put(name, on);
    }

    /**
     * The app's version status is computed from the version it sends: it needs an upgrade when
     * older than lastReleased, and is supported unless older than minSupported (null: no limit).
     */
    public synchronized void setVersionStatus(String lastReleased, String minSupported, String upgradePromotion) {
        this.lastReleased = lastReleased;
        this.minSupported = minSupported;
        this.upgradePromotion = upgradePromotion == null ? "" : upgradePromotion;
    }

    public synchronized CloudData.Collection addCollection(String ownerEmail, String name, String scioVersion) {
        CloudData.Collection c = new CloudData.Collection(user(ownerEmail).email, name, now());
        c.scioVersion = scioVersion;
        collections.put(c.id, c);
        return c;
    }

    /** The collection and its scans are gone, as when its owner deletes it on another phone. */
    public synchronized void removeCollection(String collectionId) {
        collections.remove(collectionId);
        records.values().removeIf(r -> r.collectionId.equals(collectionId));
    }

    public synchronized void shareCollection(String collectionId, String email) {
        collections.get(collectionId).sharedWith.add(user(email).email);
    }

    public synchronized CloudData.Collection collection(String id) {
        return collections.get(id);
    }

    /** type as the app stores it: String, Numeric, Enumeration, Boolean, Date, Datetime. */
    public synchronized CloudData.Attribute addAttribute(String collectionId, String name, String type) {
        CloudData.Attribute a = new CloudData.Attribute();
        a.name = name;
        a.type = type;
        collections.get(collectionId).attributes.put(a.id, a);
        return a;
    }

    /** A predefined list, offered to every user by GET /v1/enums. */
    public synchronized CloudData.EnumList addEnum(String name, String... values) {
        CloudData.EnumList e = new CloudData.EnumList();
        e.name = name;
        e.predefined = true;
        e.setValues(Arrays.asList(values));
        enums.put(e.id, e);
        return e;
    }

    public synchronized void setUnits(String category, String... units) {
        numericUnits.put(category, new ArrayList<>(Arrays.asList(units)));
    }

    public synchronized List<CloudData.Record> records(String collectionId) {
        List<CloudData.Record> list = new ArrayList<>();
        for (CloudData.Record r : records.values()) {
            if (r.collectionId.equals(collectionId)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * A scan already in the collection, as an earlier upload would have left it: the reflectance
     * at each nanometre of 740-1070 and its sample's values by attribute name.
     */
    public synchronized CloudData.Record addRecord(String collectionId, String sampleName,
            java.util.function.DoubleUnaryOperator reflectanceAtNm, Map<String, Object> valuesByName) {
        CloudData.Collection c = collections.get(collectionId);
        CloudData.Record r = new CloudData.Record(c.id, UUID.randomUUID().toString(), now());
        r.sampleName = sampleName;
        r.sampledAt = r.createdAt;
        for (CloudData.Record other : records(c.id)) {
            r.sampleIndex = Math.max(r.sampleIndex, other.sampleIndex);
        }
        r.sampleIndex++;
        r.reflectance = new double[Spectra.WL_COUNT];
        for (int i = 0; i < r.reflectance.length; i++) {
            r.reflectance[i] = reflectanceAtNm.applyAsDouble(Spectra.WL_START + i);
        }
        r.temperature = 25;
        for (Map.Entry<String, Object> e : valuesByName.entrySet()) {
            r.attributes.put(c.attributeNamed(e.getKey()).id, e.getValue());
        }
        r.changeSeq = ++changeSeq;
        records.put(r.id, r);
        return r;
    }

    /** One more scan of the sample of an earlier record: same batch, name and values. */
    public synchronized CloudData.Record addScan(CloudData.Record ofSample, java.util.function.DoubleUnaryOperator reflectanceAtNm) {
        CloudData.Record r = new CloudData.Record(ofSample.collectionId, ofSample.batchId, now());
        r.sampleName = ofSample.sampleName;
        r.sampleIndex = ofSample.sampleIndex;
        r.sampledAt = r.createdAt;
        r.reflectance = new double[Spectra.WL_COUNT];
        for (int i = 0; i < r.reflectance.length; i++) {
            r.reflectance[i] = reflectanceAtNm.applyAsDouble(Spectra.WL_START + i);
        }
        r.temperature = 25;
        r.attributes.putAll(ofSample.attributes);
        r.changeSeq = ++changeSeq;
        records.put(r.id, r);
        return r;
    }

    public synchronized CloudData.Model addModel(String collectionId, String targetAttributeId, String name, int minScans) {
        CloudData.Model m = new CloudData.Model(collectionId, targetAttributeId);
        m.name = name;
        m.minScans = minScans;
        models.put(m.id, m);
        return m;
    }

    /** The device with this id, created as the cloud would on first mention. */
    public synchronized CloudData.Device device(String id) {
        CloudData.Device d = devices.get(id);
        if (d == null) {
            d = new CloudData.Device(id);
            devices.put(id, d);
        }
        return d;
    }

    public synchronized void setFirmware(CloudData.Firmware firmware) {
        this.firmware = firmware;
    }

    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    // =========================================================================================
    // HTTP
    // =========================================================================================

    /** One request as the handlers see it. */
    static final class Req {
        String method;
        List<String> path;
        Map<String, String> query = new HashMap<>();
        String contentType;
        String body;
        String token;
        /** From X-SCiO-Client-Version: "Android 2.5" is read as "2.5". */
        String clientVersion = "";
        CloudData.User user;
        private JSONObject json;

        JSONObject json() throws JSONException {
            if (json == null) {
                json = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            }
            return json;
        }

        String at(int i) {
            return i < path.size() ? path.get(i) : null;
        }
    }

    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        String location;
        String message;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Resp(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Resp ok(JSONObject json) {
        return new Resp(200, "application/json; charset=utf-8", JsonText.write(json));
    }

    static Resp error(int status, String type, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("error_type", type);
            json.put("message", message);
            json.put("http_status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Resp resp = new Resp(status, "application/json; charset=utf-8", JsonText.write(json));
        resp.message = message;
        return resp;
    }

    private static Resp redirect(String location) {
        Resp resp = new Resp(302, "text/plain; charset=utf-8", "");
        resp.location = location;
        return resp;
    }

    static JSONObject typed(String type) throws JSONException {
        return new JSONObject().put("_type", type);
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = read(exchange);
            synchronized (this) {
                resp = route(req);
            }
        } catch (JSONException | IllegalArgumentException e) {
            resp = error(400, "InvalidRequest", String.valueOf(e));
        } catch (Exception e) {
            resp = error(500, "InternalServerError", String.valueOf(e));
        }
        byte[] bytes = resp.body;
        exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        if (resp.location != null) {
            exchange.getResponseHeaders().set("Location", resp.location);
        }
        exchange.sendResponseHeaders(resp.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                req.path.add(decode(segment.replace("+", "%2B")));
            }
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            req.query = parseForm(rawQuery);
        }
        req.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        req.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        String client = exchange.getRequestHeaders().getFirst("X-SCiO-Client-Version");
        if (client != null) {
            req.clientVersion = client.replaceFirst("^\\D+", "").trim();
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            req.token = authorization.substring("Bearer ".length()).trim();
        }
        return req;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private Resp route(Req req) throws Exception {
        String top = req.at(0);
        if ("oauth".equals(top)) {
            return routeAuth(req);
        }
        if ("files".equals(top) && "GET".equals(req.method) && req.path.size() == 3) {
            return photo(req.at(2));
        }
        if (("api".equals(top) || "lab".equals(top)) && req.path.size() >= 3) {
            String version = req.at(1);
            List<String> p = req.path.subList(2, req.path.size());
            String key = req.method + " " + String.join("/", p);
            if (key.equals("POST user/forgot-password")) {
                return forgotPassword(req);
            }
            if (key.equals("POST user/activate-account")) {
                return activateAccount(req);
            }
            String email = req.token == null ? null : tokens.get(req.token);
            if (email == null) {
                return error(401, "Unauthorized", req.token == null ? "No access token was sent." : "The access token is not valid.");
            }
            req.user = users.get(email.toLowerCase());
            Resp resp = routeUser(req, key);
            return resp != null ? resp : collectionsApi.route(req, version, p);
        }
        return error(404, "NotFound", "No such resource: " + String.join("/", req.path));
    }

    // =========================================================================================
    // Sign-in (OAuth implicit flow) and logout
    // =========================================================================================

    private Resp routeAuth(Req req) throws Exception {
        String what = req.at(1);
        if ("login".equals(what) && "GET".equals(req.method)) {
            return loginPage(req, null);
        }
        if ("login".equals(what) && "POST".equals(req.method)) {
            return login(req);
        }
        if ("authorize".equals(what) && "GET".equals(req.method)) {
            String email = sessions.remove(req.query.get("session"));
            if (email == null) {
                return error(401, "InvalidSession", "The sign-in session is not valid.");
            }
            return redirect(tokenRedirect(req, email));
        }
        if ("logout".equals(what) && "POST".equals(req.method)) {
            if (req.token == null || tokens.remove(req.token) == null) {
                return error(401, "Unauthorized", "The access token is not valid.");
            }
            return ok(new JSONObject());
        }
        return error(404, "NotFound", "No such resource: " + String.join("/", req.path));
    }

    /**
     * The app posts JSON and follows one redirect by hand, so it goes through authorize (302 to
     * its redirect_uri with the token); the web page posts a form and is sent straight to the
     * redirect_uri, which the WebView client catches.
     */
    private Resp login(Req req) throws Exception {
        boolean form = req.contentType != null && req.contentType.startsWith("application/x-www-form-urlencoded");
        String email;
        String password;
        if (form) {
            Map<String, String> fields = parseForm(req.body);
            email = fields.get("username");
            password = fields.get("password");
        } else {
            JSONObject json = req.json();
            email = json.optString("username", null);
            password = json.optString("password", null);
        }
        if (req.query.get("redirect_uri") == null || req.query.get("client_id") == null) {
            return error(400, "InvalidRequest", "client_id and redirect_uri are required.");
        }
        CloudData.User user = email == null ? null : users.get(email.trim().toLowerCase());
        Resp failure = null;
        if (user == null || password == null || !password.equals(user.password)) {
            failure = error(401, "InvalidCredentials", "The email or password you entered is incorrect.");
        } else if (!user.access) {
            failure = error(404, "NoAccessPermission", "This account has no access to this application.");
        } else if ("pending_activation".equals(user.status)) {
            failure = error(403, "AccountNotActivated", "This account has not been activated yet.");
        }
        if (failure != null) {
            return form ? loginPage(req, failure.message) : failure;
        }
        if (form) {
            return redirect(tokenRedirect(req, user.email));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.email);
        StringBuilder location = new StringBuilder(getAuthBase()).append("/authorize?");
        for (Map.Entry<String, String> e : req.query.entrySet()) {
            location.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
        }
        location.append("session=").append(session);
        return redirect(location.toString());
    }

    private String tokenRedirect(Req req, String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return req.query.get("redirect_uri") + "#access_token=" + token + "&token_type=Bearer&scope="
                + encode(req.query.getOrDefault("scope", ""));
    }

    private Resp loginPage(Req req, String message) {
        StringBuilder action = new StringBuilder(getAuthBase()).append("/login?");
        for (Map.Entry<String, String> e : req.query.entrySet()) {
            action.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
        }
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in</title></head><body><h1>Sign in</h1>"
                + (message == null ? "" : "<p class=\"error\">" + escape(message) + "</p>")
                + "<form method=\"post\" action=\"" + escape(action.toString()) + "\">"
                + "<label>Email <input type=\"email\" name=\"username\"></label><br>"
                + "<label>Password <input type=\"password\" name=\"password\"></label><br>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // =========================================================================================
    // Account, rollout, version, feedback
    // =========================================================================================

    private Resp forgotPassword(Req req) throws JSONException {
        CloudData.User user = users.get(req.json().optString("username").trim().toLowerCase());
        if (user == null) {
            return error(404, "UserNotFound", "No account uses this email.");
        }
        passwordResetRequests.add(user.email);
        return ok(new JSONObject());
    }

    /** Stands for the activation mail and its link: a pending account becomes active. */
    private Resp activateAccount(Req req) throws JSONException {
        CloudData.User user = users.get(req.json().optString("username").trim().toLowerCase());
        if (user == null) {
            return error(404, "UserNotFound", "No account uses this email.");
        }
        if ("pending_activation".equals(user.status)) {
            user.status = "active";
        }
        return ok(new JSONObject());
    }

    private Resp routeUser(Req req, String key) throws Exception {
        CloudData.User user = req.user;
        switch (key) {
            case "GET rollout_config": {
                JSONObject flags = new JSONObject();
                for (Map.Entry<String, Boolean> e : rolloutFlags.entrySet()) {
                    flags.put(e.getKey(), e.getValue().booleanValue());
                }
                return ok(typed("GET resourcerolloutconfig").put("rollout_flags", flags));
            }
            case "GET client_version_status":
                return versionStatus(req);
            case "GET user/me":
                return ok(userResponse("GET getuser", user));
            case "PATCH user": {
                JSONObject json = req.json();
                user.firstName = json.optString("first_name", user.firstName);
                user.lastName = json.optString("last_name", user.lastName);
                user.birthday = json.optString("birthday", user.birthday);
                user.gender = json.optString("gender", user.gender);
                return ok(userResponse("PATCH registernewuser", user));
            }
            case "POST user/change_pass": {
                JSONObject json = req.json();
                if (!json.optString("old_pass").equals(user.password)) {
                    return error(400, "WrongPassword", "The current password is incorrect.");
                }
                String newPass = json.optString("new_pass");
                if (newPass.trim().isEmpty() || newPass.equals(user.password)) {
                    return error(400, "InvalidNewPassword", "Choose a new password that differs from the current one.");
                }
                user.password = newPass;
                user.needToChangePassword = false;
                return ok(new JSONObject());
            }
            case "POST user/sign-terms": {
                String version = req.json().optString("terms_version", "");
                if (version.isEmpty()) {
                    return error(400, "MissingTermsVersion", "terms_version is required.");
                }
                user.termsVersion = version;
                if ("sign_pending".equals(user.status)) {
                    user.status = "active";
                }
                return ok(new JSONObject());
            }
            case "POST user/sign-dev-terms":
                user.signedDevTerms = true;
                return ok(new JSONObject());
            case "GET user/feedback":
                return ok(new JSONObject().put("feelings", new JSONArray(feedbackFeelings)).put("types", new JSONArray(feedbackTypes)));
            case "POST user/feedback": {
                JSONObject json = req.json();
                if (!feedbackFeelings.contains(json.optString("feeling")) || !feedbackTypes.contains(json.optString("type"))) {
                    return error(400, "InvalidFeedback", "feeling and type must be among the offered choices.");
                }
                feedback.add(new JSONObject(json.toString()).put("user", user.email).put("created_at", now()));
                return ok(new JSONObject());
            }
            default:
                return routeDevice(req, key);
        }
    }

    private Resp versionStatus(Req req) throws JSONException {
        String client = req.clientVersion;
        // a client that sends no version number is taken as up to date
        boolean known = client.matches(".*\\d.*");
        boolean needToUpgrade = known && lastReleased != null && compareVersions(client, lastReleased) < 0;
        boolean supported = !known || minSupported == null || compareVersions(client, minSupported) >= 0;
        return ok(typed("GET resourceclientversionstatus")
                .put("need_to_upgrade", needToUpgrade || !supported)
                .put("is_supported", supported)
                .put("upgrade_promotion", upgradePromotion)
                .put("last_released", lastReleased == null ? client : lastReleased));
    }

    private JSONObject userResponse(String type, CloudData.User user) throws JSONException {
        JSONObject u = typed("User")
                .put("id", user.id)
                .put("email", user.email)
                .put("username", user.email)
                .put("first_name", user.firstName)
                .put("last_name", user.lastName)
                .put("status", user.status)
                .put("need_to_change_password", user.needToChangePassword)
                .put("password_expiration", user.passwordExpiration != null ? user.passwordExpiration
                        : OffsetDateTime.now(ZoneOffset.UTC).plusYears(1).format(ISO))
                .put("is_kickstarter", user.kickstarter)
                .put("is_internal_user", user.internal)
                .put("type", user.type)
                .put("signed_dev_terms", user.signedDevTerms)
                .put("terms_version", user.termsVersion == null ? JSONObject.NULL : user.termsVersion)
                .put("locations", new JSONArray());
        if (user.organization != null) {
            u.put("main_org", user.organization);
            u.put("main_org_internal_name", user.organizationInternalName);
        }
        if (user.birthday != null) {
            u.put("birthday", user.birthday);
        }
        if (user.gender != null) {
            u.put("gender", user.gender);
        }
        JSONObject response = typed(type).put("user", u);
        if (user.organization != null) {
            response.put("organization", typed("Organization")
                    .put("id", "org-" + user.organizationInternalName)
                    .put("name", user.organization)
                    .put("internal_name", user.organizationInternalName)
                    .put("site_url", JSONObject.NULL));
        }
        return response;
    }

    // =========================================================================================
    // Devices and firmware
    // =========================================================================================

    private Resp routeDevice(Req req, String key) throws Exception {
        List<String> p = new ArrayList<>(Arrays.asList(key.substring(key.indexOf(' ') + 1).split("/")));
        String method = req.method;
        if (method.equals("GET") && key.equals("GET device/calibration_thresholds")) {
            String id = req.query.get("device_id");
            if (id == null || id.isEmpty()) {
                return error(400, "MissingDeviceId", "device_id is required.");
            }
            CloudData.Device d = device(id);
            return ok(new JSONObject().put("thresholds", new JSONObject()
                    .put("scan_diff", d.scanDiff)
                    .put("time_diff", d.timeDiff)
                    .put("temp_diff", d.tempDiff)
                    .put("min_scans_for_new_batch", d.minScansForNewBatch)));
        }
        if (p.size() == 4 && method.equals("GET") && p.get(0).equals("sdk") && p.get(1).equals("device") && p.get(3).equals("scio_version")) {
            return ok(typed("GET resourcedevicescioversion").put("scio_version", device(p.get(2)).scioVersion));
        }
        if (p.size() != 3 || !p.get(0).equals("device")) {
            return null;
        }
        CloudData.Device d = device(p.get(1));
        String what = method + " " + p.get(2);
        switch (what) {
            case "POST user_calibration": {
                JSONObject json = req.json();
                boolean valid = d.calibrationValid != null ? d.calibrationValid
                        : Spectra.isValidWhite(json.optString("sample_white", null), json.optString("sample_white_dark", null));
                if (valid) {
                    d.lastCalibrationAt = json.optString("sampled_white_at", now());
                }
                return ok(typed("POST deviceusercalibration").put("calibration", new JSONObject()
                        .put("is_valid", valid)
                        .put("device_id", d.id)));
            }
            case "GET accessories":
                return ok(typed("GET deviceaccessories").put("accessories", new JSONObject()
                        .put("cover_serial_num", d.coverSerial)
                        .put("device_serial_num", d.deviceSerial)
                        .put("solids_holder_serial_num", d.solidsHolderSerial)));
            case "GET firmware-upgrade": {
                JSONObject response = typed("GET firmwareupgrade");
                if (firmware == null || !bringsNewFirmware(firmware, req.query.get("versions"))) {
                    return ok(response.put("new_version", JSONObject.NULL));
                }
                JSONObject files = new JSONObject();
                for (Map.Entry<String, byte[]> e : firmware.files.entrySet()) {
                    files.put(e.getKey(), java.util.Base64.getEncoder().encodeToString(withChecksum(e.getValue())));
                }
                return ok(response.put("new_version", files));
            }
            case "POST firmware-params-checksum": {
                JSONObject json = req.json();
                boolean needs = false;
                String[][] params = {{"bins", "bins_checksum"}, {"centers", "centers_checksum"},
                        {"deadPixelsIndices", "dead_pixels_indices_checksum"}, {"nPixelsPerBin", "n_pixels_per_bin_checksum"}};
                for (String[] param : params) {
                    long reported;
                    try {
                        reported = Long.parseLong(json.optString(param[1]));
                    } catch (NumberFormatException e) {
                        reported = -1;
                    }
                    d.reportedChecksums.put(param[1], reported);
                    byte[] file = firmware == null ? null : firmware.files.get(param[0]);
                    if (file != null && reported != checksum(file)) {
                        needs = true;
                    }
                }
                return ok(typed("POST devicefirmwareparamschecksum").put("needs_params_upgrade", needs));
            }
            default:
                return null;
        }
    }

    /**
     * Whether the release holds a firmware file (types 57-5F, the ones a device lists) in another
     * version than the device's: versions is the device's list, [{"key":"0x59","value":"0x29"},…].
     */
    private static boolean bringsNewFirmware(CloudData.Firmware release, String versions) {
        Map<Long, Long> installed = new HashMap<>();
        try {
            JSONArray list = new JSONArray(versions);
            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.getJSONObject(i);
                installed.put(Long.decode(file.getString("key")), Long.decode(file.getString("value")));
            }
        } catch (JSONException | RuntimeException e) {
            return true;
        }
        for (byte[] image : release.files.values()) {
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(image).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            long type = header.getInt() & 0xffffffffL;
            long version = header.getInt() & 0xffffffffL;
            if (type >= 0x57 && type <= 0x5F && !Long.valueOf(version).equals(installed.get(type))) {
                return true;
            }
        }
        return false;
    }

    /** CRC-32 of the payload, as the firmware files carry it. */
    static long checksum(byte[] payload) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(payload);
        return crc.getValue();
    }

    /** The payload behind its checksum, 4 bytes little endian. */
    private static byte[] withChecksum(byte[] payload) {
        long crc = checksum(payload);
        byte[] out = new byte[payload.length + 4];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (crc >>> (8 * i));
        }
        System.arraycopy(payload, 0, out, 4, payload.length);
        return out;
    }

    private Resp photo(String name) {
        byte[] bytes = photos.get(name);
        if (bytes == null) {
            return error(404, "NotFound", "No such photo.");
        }
        return new Resp(200, "image/jpeg", bytes);
    }

    /** Keeps an uploaded photo (base64 JPEG) and gives the URL it is served from. */
    String storePhoto(String base64) {
        String name = UUID.randomUUID().toString() + ".jpg";
        photos.put(name, java.util.Base64.getMimeDecoder().decode(base64));
        return root + "/files/photos/" + name;
    }

    // ---- versions ----

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? parseInt(x[i]) : 0;
            int v = i < y.length ? parseInt(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
