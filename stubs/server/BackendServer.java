/*
 * Stands in for the app's backend: the host behind DomainHelper.getDomain(..) + R.string.api_*
 * (lists, search, station info, account and support calls, the subscription answer), plus the
 * image host and the station stream hosts that the seed's URLs name. The real ones can't be had
 * here, so this is a small working replacement on http://localhost:8765/ (loopback only).
 *
 * Answers are computed from seed.json (next to this file, on the class path) by the request's
 * parameters; what the app posts is kept in memory for as long as the server runs.
 * The subscription answer is the billing part: it always answers unpaid.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.BackendServer
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    /** Bytes of one silent MPEG-1 Layer III frame at 128 kbit/s, 44.1 kHz. */
    private static final int STREAM_FRAME = 417;

    /** The order of the 20 fields of a '#' station line. */
    private static final String[] STATION_FIELDS = {"id", "name", "logo", "web", "short", "genre", "lang_code", "lang",
            "callsign", "freq", "city", "state", "country", "cc", "plays", "favs", "stream", "type", "bitrate", "more"};

    /** The HttpServer is a JDK class, so a server started from another class loader (another test sandbox) is found here. */
    private static final String RUNNING_KEY = "server.BackendServer.running";

    private static BackendServer sInstance;
    private static int sPageSize = 100;

    private final HttpServer mHttp;
    private final JSONObject mConfig;
    private final List<JSONObject> mCountries, mRegions, mGenres, mLanguages, mPodcasts, mStations;

    private final Map<String, JSONObject> mAnonymousUsers = new LinkedHashMap<>();
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final List<JSONObject> mCommunications = new ArrayList<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    private final List<JSONObject> mSessions = new ArrayList<>();
    private final List<JSONObject> mProblemReports = new ArrayList<>();
    private final List<JSONObject> mExtraStations = new ArrayList<>();
    private int mNextId = 1;

    public static synchronized BackendServer start() throws Exception {
        if (sInstance == null) {
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof HttpServer) {
                ((HttpServer) other).stop(0);
            }
            sInstance = new BackendServer();
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mHttp.stop(0);
            System.getProperties().remove(RUNNING_KEY);
            sInstance = null;
        }
    }

    /** Test hook: the number of stations on a first page (`_1`); the second page (`_2`) has the rest. */
    public static synchronized void setPageSize(int size) {
        sPageSize = size;
    }

    /**
     * Test hook: stations served besides the seed's, in the seed's form, for lists longer than a page
     * (the app asks for a second page only after a full first one); null removes them.
     */
    public static synchronized void setExtraStations(JSONArray stations) throws Exception {
        BackendServer server = start();
        synchronized (server) {
            server.mStations.removeAll(server.mExtraStations);
            server.mExtraStations.clear();
            if (stations != null) {
                server.mExtraStations.addAll(list(stations));
            }
            server.mStations.addAll(server.mExtraStations);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on " + BASE_URL + " and http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private BackendServer() throws Exception {
        JSONObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        mConfig = seed.getJSONObject("config");
        mCountries = list(seed.getJSONArray("countries"));
        mRegions = list(seed.getJSONArray("regions"));
        mGenres = list(seed.getJSONArray("genres"));
        mLanguages = list(seed.getJSONArray("languages"));
        mPodcasts = list(seed.getJSONArray("podcasts"));
        mStations = list(seed.getJSONArray("stations"));

        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        mHttp.createContext("/", this::handle);
        mHttp.start();
        System.getProperties().put(RUNNING_KEY, mHttp);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/stream/")) {
                sendStream(ex, path.substring("/stream/".length()).split("/")[0]);
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", placeholderPng());
            } else if (path.startsWith("/page/")) {
                String html;
                synchronized (this) {
                    html = page(path);
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", bytes(html == null ? "Not found" : html));
            } else {
                JSONObject p = params(ex);
                Object reply;
                synchronized (this) {
                    reply = api(path, p, ex.getRemoteAddress().getAddress().getHostAddress());
                }
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("Not found"));
                } else if (reply instanceof JSONObject) {
                    send(ex, 200, "application/json; charset=utf-8", bytes(reply.toString()));
                } else {
                    send(ex, 200, "text/plain; charset=utf-8", bytes(reply.toString()));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", bytes("Server error: " + e));
        }
    }

    /** Query parameters, then the form or JSON body, as one object of strings (JSON values keep their type). */
    private static JSONObject params(HttpExchange ex) throws Exception {
        JSONObject p = new JSONObject();
        addForm(p, ex.getRequestURI().getRawQuery());
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (String key : keys(json)) {
                p.put(key, json.get(key));
            }
        } else {
            addForm(p, body);
        }
        return p;
    }

    private static void addForm(JSONObject p, String form) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private Object api(String path, JSONObject p, String remoteIp) throws Exception {
        switch (path) {
            case "/api/config":
                return config();
            case "/api/countries":
                return countries();
            case "/api/country/stations":
                return lines(page(stationsOf(p.optString("cc")), p), false);
            case "/api/country/regions":
                return countryRegions(p.optString("cc"), p.optString("type"));
            case "/api/region/stations":
                return lines(regionStations(p.optString("cc"), p.optString("cs"), p.optString("type")), false);
            case "/api/featured":
                return lines(featured(p.optString("cc")), false);
            case "/api/recent":
                return lines(recent(p.optString("cc"), p.optString("order")), false);
            case "/api/genres":
                return genres();
            case "/api/genre/stations":
                return lines(page(genreStations(p.optString("gen_id")), p), false);
            case "/api/languages":
                return languages();
            case "/api/language/stations":
                return lines(page(languageStations(p.optString("lang_code")), p), true);
            case "/api/recommended":
                return recommended(p, remoteIp);
            case "/api/search":
                return search(p);
            case "/api/search/locations":
                return searchLocations(p.optString("s"));
            // The picker fetches the whole list once, when it opens (its "s" is then "null"),
            // keeps it for a week and filters it itself: these lists answer in full.
            case "/api/search/genres":
                return searchGenres("");
            case "/api/search/callsigns":
                return searchCallSigns("");
            case "/api/station/not_working":
                return stationNotWorking(p);
            case "/api/station/info":
                return stationInfo(p.has("sid") ? p.optString("sid") : p.optString("st_id"));
            case "/api/user/anonymous":
                return anonymousId(p);
            case "/api/user/session":
                return sessionDetails(p);
            case "/api/user/signin":
                return signIn(p);
            case "/api/user/report":
                return userReport(p);
            case "/api/support/list":
                return supportList(p.optString("user_id"));
            case "/api/support/messages":
                return supportMessages(p.optString("com_id"));
            case "/api/support/seen":
                return supportSeen(p.optString("com_id"));
            case "/api/support/post":
                return supportPost(p);
            case "/api/support/rate":
                return supportRate(p);
            case "/api/podcasts/recommended":
                return podcasts(p.optString("cc"));
            case "/api/subscribe":
                return subscribe(p);
            case "/api/subscribe/check":
                return subscribeCheck(p.optString("user_email"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- '#' text answers

    private String config() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("CVCONF#").append(mConfig.getString("new_version")).append('\n');
        sb.append("ADCONF#").append(mConfig.getString("adconf")).append('\n');
        sb.append("DEF_ST#").append(stationLine(station(mConfig.getString("default_station")), false)).append('\n');
        sb.append("IB#").append(mConfig.getString("ib")).append('\n');
        sb.append("LOGO_BASEURL#").append(mConfig.getString("logo_baseurl")).append('\n');
        return sb.toString();
    }

    private String countries() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject c : mCountries) {
            sb.append(c.optString("name")).append('#').append(stationsOf(c.optString("iso")).size()).append('#')
                    .append(c.optString("iso")).append('#').append(c.optString("flag")).append('#')
                    .append(c.optInt("api_type")).append('#').append(c.optString("english")).append('#')
                    .append(c.optString("alias")).append('\n');
        }
        return sb.toString();
    }

    /** HEAD#100: the country's most played stations; HEAD#101: its states, cities or provinces. */
    private String countryRegions(String cc, String type) {
        List<JSONObject> popular = stationsOf(cc);
        StringBuilder sb = new StringBuilder("HEAD#100\n");
        sb.append(lines(popular.subList(0, Math.min(10, popular.size())), false));
        sb.append("HEAD#101\n");
        for (JSONObject r : mRegions) {
            if (r.optString("cc").equalsIgnoreCase(cc)) {
                sb.append(r.optString("id")).append('#').append(r.optString("name")).append('#')
                        .append(regionStations(cc, r.optString("id"), type).size()).append('#')
                        .append(r.optString("flag")).append('\n');
            }
        }
        return sb.toString();
    }

    private String genres() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject g : mGenres) {
            sb.append(g.optString("id")).append('#').append(g.optString("title")).append('#')
                    .append(genreStations(g.optString("id")).size()).append('#').append(g.optString("image")).append('\n');
        }
        return sb.toString();
    }

    private String languages() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject l : mLanguages) {
            sb.append(l.optString("name")).append('#').append(l.optString("code")).append('#')
                    .append(languageStations(l.optString("code")).size()).append('#').append(l.optString("image")).append('\n');
        }
        return sb.toString();
    }

    /** Line 1 is the geo header ignored#ip#ipcc#city#state; then the stations of that country, its state/city first. */
    private String recommended(JSONObject p, String remoteIp) {
        String cc = p.optString("ipcc").isEmpty() ? p.optString("cc") : p.optString("ipcc");
        List<JSONObject> list = stationsOf(cc);
        if (list.isEmpty()) {
            list = sorted(mStations, "plays");
        }
        String city = p.optString("city").isEmpty() ? list.get(0).optString("city") : p.optString("city");
        String state = p.optString("state").isEmpty() ? list.get(0).optString("state") : p.optString("state");
        List<JSONObject> near = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        for (JSONObject s : list) {
            (s.optString("city").equals(city) || s.optString("state").equals(state) ? near : rest).add(s);
        }
        near.addAll(rest);
        return "GEO#" + remoteIp + "#" + list.get(0).optString("cc") + "#" + city + "#" + state + "\n" + lines(near, true);
    }

    private String search(JSONObject p) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : sorted(mStations, "plays")) {
            if (matchesTerm(s, p.optString("srch").trim())
                    && (p.optString("srch_cc").isEmpty() || s.optString("cc").equalsIgnoreCase(p.optString("srch_cc")))
                    && (p.optString("callsign").isEmpty() || s.optString("callsign").equalsIgnoreCase(p.optString("callsign").trim()))
                    && s.optString("freq").startsWith(p.optString("freq").trim())
                    // srch_genre: a genre screen sends its genre's title, a language screen its language's name.
                    && hasGenre(s, p.optString("genre"))
                    && (hasGenre(s, p.optString("srch_genre")) || s.optString("lang").equalsIgnoreCase(p.optString("srch_genre").trim()))
                    && inLocation(s, p.optString("loc").trim(), p.optString("loc_cc").trim())) {
                hits.add(s);
            }
        }
        return hits.isEmpty() ? "-3#-3\n" : lines(hits, false);
    }

    /** name#code#country#type, type 1 country, 2 region (province), 3 city, 4 state. */
    private String searchLocations(String term) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject c : mCountries) {
            if (contains(c.optString("name"), term)) {
                sb.append(c.optString("name")).append('#').append(c.optString("iso")).append('#').append(c.optString("name")).append("#1\n");
            }
        }
        for (JSONObject r : mRegions) {
            JSONObject c = country(r.optString("cc"));
            if (contains(r.optString("name"), term)) {
                String type = c.optInt("api_type") == 2 ? "3" : c.optInt("api_type") == 3 ? "2" : "4";
                sb.append(r.optString("name")).append('#').append(r.optString("id")).append('#').append(c.optString("name"))
                        .append('#').append(type).append('\n');
            }
        }
        return sb.length() == 0 ? "-3#-3\n" : sb.toString();
    }

    private String searchGenres(String term) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject g : mGenres) {
            if (contains(g.optString("title"), term)) {
                sb.append(g.optString("id")).append('#').append(g.optString("title")).append('\n');
            }
        }
        return sb.length() == 0 ? "-3#-3\n" : sb.toString();
    }

    private String searchCallSigns(String term) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject s : mStations) {
            if (!s.optString("callsign").equals("~") && contains(s.optString("callsign"), term)) {
                sb.append(s.optString("id")).append('#').append(s.optString("callsign")).append('\n');
            }
        }
        return sb.length() == 0 ? "-3#-3\n" : sb.toString();
    }

    private String stationNotWorking(JSONObject p) {
        JSONObject s = station(p.optString("st_id_problem"));
        mProblemReports.add(p);
        return "1#Thank you. We will check " + (s == null ? "this station" : s.optString("name")) + " soon.\n";
    }

    // ---------------------------------------------------------------- JSON answers

    private JSONObject stationInfo(String id) throws Exception {
        JSONObject s = station(id);
        if (s == null) {
            return new JSONObject().put("data", new JSONObject().put("ErrorCode", 1)
                    .put("ErrorMessage", "Station not found").put("Data", new JSONArray()));
        }
        JSONObject stream = new JSONObject().put("stream_link", s.optString("stream"))
                .put("stream_bitrate", s.optString("bitrate")).put("stream_type", s.optString("type"));
        JSONObject info = new JSONObject().put("st_id", s.optString("id")).put("st_name", s.optString("name"))
                .put("st_logo", logoUrl(s)).put("st_genre", s.optString("genre")).put("st_city", s.optString("city"))
                .put("st_country", s.optString("country")).put("st_play_cnt", s.optString("plays"))
                .put("st_fav_cnt", s.optString("favs"))
                .put("streams", new JSONObject().put("count", 1).put("data", new JSONArray().put(stream)));
        return new JSONObject().put("data", new JSONObject().put("ErrorCode", 0).put("ErrorMessage", "")
                .put("Data", new JSONArray().put(info)));
    }

    private JSONObject anonymousId(JSONObject p) throws Exception {
        String id = p.optString("a_id");
        if (!mAnonymousUsers.containsKey(id)) {
            id = "anon-" + mNextId++;
        }
        mAnonymousUsers.put(id, p.put("a_id", id));
        return new JSONObject().put("a_id", id);
    }

    /** Keeps the session and counts one play for each station in st_id_details. */
    private JSONObject sessionDetails(JSONObject p) throws Exception {
        mSessions.add(p);
        for (String id : p.optString("st_id_details").split("#")) {
            JSONObject s = station(id.trim());
            if (s != null) {
                s.put("plays", String.valueOf(Long.parseLong(s.optString("plays")) + 1));
            }
        }
        return envelope(1, "Session saved", new JSONObject().put("sessions", mSessions.size()));
    }

    /** ErrorCode 0 for a new user, -1 for one signed in before (same login type and social id, or e-mail). */
    private JSONObject signIn(JSONObject p) throws Exception {
        String key = p.optString("login_type") + ":" + (p.optString("social_id").isEmpty() ? p.optString("user_email") : p.optString("social_id"));
        JSONObject user = mUsers.get(key);
        int code = user == null ? 0 : -1;
        String userId = user == null ? "u" + mNextId++ : user.optString("user_id");
        mUsers.put(key, p.put("user_id", userId));
        return envelope(code, code == 0 ? "Signed in" : "Welcome back", new JSONObject().put("user_id", userId)
                .put("user_name", p.optString("user_name")).put("user_email", p.optString("user_email")));
    }

    /** A feedback or station request opens a support conversation; the support desk acknowledges it at once. */
    private JSONObject userReport(JSONObject p) throws Exception {
        // Numeric: the push service uses a conversation id as a notification id (Integer.parseInt).
        String comId = String.valueOf(mNextId++);
        String now = now();
        String mobileDate = p.optString("mobile_date", now);
        mCommunications.add(new JSONObject().put("com_id", comId).put("user_id", p.optString("user_id"))
                .put("message", p.optString("message")).put("problem_type", p.optString("problem_type"))
                .put("mobile_date", mobileDate).put("added_date", now).put("status", "Answered").put("seen", "0"));
        JSONObject s = station(p.optString("st_id"));
        addMessage(comId, p.optString("user_id"), "user", mobileDate, p.optString("message"), "", null);
        addMessage(comId, "0", "admin", now, "Thank you for writing to us about \"" + p.optString("problem_type")
                + "\". We have looked into it. Did this answer help you?", "Yes", s);
        return envelope(3, "Thank you. Your message has been sent.", new JSONObject().put("com_id", comId));
    }

    private JSONObject supportList(String userId) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = mCommunications.size() - 1; i >= 0; i--) {
            JSONObject c = mCommunications.get(i);
            if (c.optString("user_id").equals(userId)) {
                list.put(c);
            }
        }
        return envelope(1, "", list);
    }

    private JSONObject supportMessages(String comId) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : mMessages) {
            if (m.optString("com_id").equals(comId)) {
                list.put(m);
            }
        }
        return list.length() == 0 ? envelope(-1, "No messages found", list) : envelope(1, "", list);
    }

    private JSONObject supportSeen(String comId) throws Exception {
        JSONObject c = communication(comId);
        if (c == null) {
            return envelope(-1, "Conversation not found", new JSONObject().put("message", "Conversation not found"));
        }
        c.put("seen", "1");
        return envelope(1, "", new JSONObject().put("message", "Marked as seen"));
    }

    private JSONObject supportPost(JSONObject p) throws Exception {
        JSONObject c = communication(p.optString("com_id"));
        if (c == null) {
            return envelope(0, "Conversation not found", new JSONObject());
        }
        addMessage(c.optString("com_id"), p.optString("user_id"), "user", p.optString("mobile_date", now()), p.optString("message"), "", null);
        c.put("status", "Open").put("seen", "1");
        return envelope(3, "Your message has been sent.", new JSONObject());
    }

    /** value 4 = satisfied (closes the conversation), 3 = not satisfied (reopens it). */
    private JSONObject supportRate(JSONObject p) throws Exception {
        JSONObject c = communication(p.optString("com_id"));
        JSONObject msg = null;
        for (JSONObject m : mMessages) {
            if (m.optString("msg_id").equals(p.optString("msg_id")) && m.optString("com_id").equals(p.optString("com_id"))) {
                msg = m;
            }
        }
        if (c == null || msg == null) {
            return envelope(0, "Message not found", new JSONObject());
        }
        boolean satisfied = p.optString("value").equals("4");
        msg.put("value", satisfied ? "Satisfied" : "Not Satisfied");
        c.put("status", satisfied ? "Closed" : "Open");
        return envelope(3, "Thank you for your feedback.", new JSONObject());
    }

    /** All podcasts, those of the country first. */
    private JSONObject podcasts(String cc) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject pod : mPodcasts) {
            if (pod.optString("cc").equalsIgnoreCase(cc)) {
                list.put(pod);
            }
        }
        for (JSONObject pod : mPodcasts) {
            if (!pod.optString("cc").equalsIgnoreCase(cc)) {
                list.put(pod);
            }
        }
        return envelope(0, "", new JSONObject().put("heading", mConfig.getString("podcast_heading")).put("list", list));
    }

    /** Billing: always unpaid (-33, no active subscription). */
    private JSONObject subscribe(JSONObject p) throws Exception {
        String email = p.optString("user_email").trim().toLowerCase(Locale.US);
        JSONObject data = new JSONObject().put("source", "web");
        return new JSONObject().put("data", new JSONObject().put("ErrorCode", -33)
                .put("ErrorMessage", "No active subscription was found for " + email + ".").put("Data", data));
    }

    /** ErrorCode 0 and yesterday as the validity date (no one is paid, so ads come back). */
    private JSONObject subscribeCheck(String email) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("ErrorCode", 0).put("ErrorMessage", "")
                .put("Data", new JSONObject().put("user_email", email).put("validity_upto", day(-1))));
    }

    // ---------------------------------------------------------------- pages, images, streams

    private String page(String path) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Radio World</title></head><body>");
        if (path.equals("/page/genres")) {
            sb.append("<h1>Radio genres</h1><ul>");
            for (JSONObject g : mGenres) {
                sb.append("<li>").append(g.optString("title")).append(" (").append(genreStations(g.optString("id")).size())
                        .append(" stations)</li>");
            }
            sb.append("</ul>");
        } else if (path.startsWith("/page/station/") && station(path.substring("/page/station/".length())) != null) {
            JSONObject s = station(path.substring("/page/station/".length()));
            sb.append("<h1>").append(s.optString("name")).append("</h1><p>").append(s.optString("genre")).append(", ")
                    .append(s.optString("city")).append(", ").append(s.optString("country")).append("</p>");
        } else {
            return null;
        }
        return sb.append("</body></html>").toString();
    }

    /**
     * A live stream, bounded: ICY headers, then silent MPEG frames paced at about 130 kbit/s for at most five
     * minutes, with a StreamTitle block after every block of audio when the client asks for ICY metadata.
     * A "broken" station answers 404.
     */
    private void sendStream(HttpExchange ex, String id) throws IOException {
        JSONObject s;
        synchronized (this) {
            s = station(id);
        }
        if (s == null || s.optBoolean("broken")) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("Stream not available"));
            return;
        }
        byte[] audio = new byte[STREAM_FRAME * 20];
        for (int i = 0; i < audio.length; i += STREAM_FRAME) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0x64;
        }
        byte[] title = bytes("StreamTitle='Live on " + s.optString("name") + "';");
        byte[] metadata = new byte[1 + (title.length + 15) / 16 * 16];
        metadata[0] = (byte) ((title.length + 15) / 16);
        System.arraycopy(title, 0, metadata, 1, title.length);
        boolean withTitles = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));

        ex.getResponseHeaders().set("Content-Type", s.optString("type").equalsIgnoreCase("AAC") ? "audio/aacp" : "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", s.optString("name"));
        ex.getResponseHeaders().set("icy-genre", s.optString("genre"));
        ex.getResponseHeaders().set("icy-br", s.optString("bitrate"));
        ex.getResponseHeaders().set("icy-url", s.optString("web"));
        if (withTitles) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(audio.length));
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < 600; i++) {
                out.write(audio);
                if (withTitles) {
                    out.write(metadata);
                }
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /** A 16x16 grey PNG. */
    private static byte[] placeholderPng() throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (size + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 1; x <= size; x++) {
                raw[y * (size + 1) + x] = (byte) 0xC0;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 0, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---------------------------------------------------------------- data helpers

    private List<JSONObject> stationsOf(String cc) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : sorted(mStations, "plays")) {
            if (s.optString("cc").equalsIgnoreCase(cc)) {
                out.add(s);
            }
        }
        return out;
    }

    /** cs is a region id; a city region matches the station's city, a state or province its state. */
    private List<JSONObject> regionStations(String cc, String cs, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : mRegions) {
            if (r.optString("id").equals(cs)) {
                for (JSONObject s : stationsOf(cc)) {
                    if (s.optString(type.equals("city") ? "city" : "state").equals(r.optString("name"))) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    private List<JSONObject> featured(String cc) {
        List<JSONObject> all = new ArrayList<>();
        List<JSONObject> local = new ArrayList<>();
        for (JSONObject s : sorted(mStations, "plays")) {
            if (s.optBoolean("featured")) {
                all.add(s);
                if (s.optString("cc").equalsIgnoreCase(cc)) {
                    local.add(s);
                }
            }
        }
        return local.isEmpty() ? all : local;
    }

    private List<JSONObject> recent(String cc, String order) {
        List<JSONObject> list = stationsOf(cc);
        return sorted(list.isEmpty() ? mStations : list, order.equals("updated") ? "updated" : "added");
    }

    private List<JSONObject> genreStations(String genreId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : mGenres) {
            if (g.optString("id").equals(genreId)) {
                for (JSONObject s : sorted(mStations, "plays")) {
                    if (hasGenre(s, g.optString("title"))) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    private List<JSONObject> languageStations(String code) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : sorted(mStations, "plays")) {
            if (s.optString("lang_code").equalsIgnoreCase(code)) {
                out.add(s);
            }
        }
        return out;
    }

    /** page=1: the first page; page=2: everything after it. */
    private static List<JSONObject> page(List<JSONObject> list, JSONObject p) {
        int size = Math.min(sPageSize, list.size());
        return p.optString("page").equals("2") ? list.subList(size, list.size()) : list.subList(0, size);
    }

    private static boolean hasGenre(JSONObject s, String genre) {
        if (genre.trim().isEmpty()) {
            return true;
        }
        for (String g : s.optString("genre").split(",")) {
            if (g.trim().equalsIgnoreCase(genre.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Every word of the term appears in the station's name, call sign, frequency, genre, place or language. */
    private static boolean matchesTerm(JSONObject s, String term) {
        String text = (s.optString("name") + " " + s.optString("callsign") + " " + s.optString("freq") + " " + s.optString("genre")
                + " " + s.optString("city") + " " + s.optString("state") + " " + s.optString("country") + " "
                + s.optString("lang")).toLowerCase(Locale.ROOT);
        for (String word : term.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inLocation(JSONObject s, String loc, String locCode) {
        return loc.isEmpty() || s.optString("cc").equalsIgnoreCase(locCode)
                || s.optString("city").equalsIgnoreCase(loc) || s.optString("state").equalsIgnoreCase(loc);
    }

    private static boolean contains(String text, String term) {
        return text.toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT));
    }

    private static List<JSONObject> sorted(List<JSONObject> list, String key) {
        List<JSONObject> out = new ArrayList<>(list);
        Comparator<JSONObject> byKey = key.equals("plays")
                ? Comparator.comparingLong(s -> Long.parseLong(s.optString("plays")))
                : Comparator.comparing(s -> s.optString(key));
        out.sort(byKey.reversed());
        return out;
    }

    /** Station lines: the 20 fields; the logo as a path, or as a full URL where the app's parser takes it as given. */
    private String lines(List<JSONObject> stations, boolean fullLogo) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject s : stations) {
            sb.append(stationLine(s, fullLogo)).append('\n');
        }
        return sb.toString();
    }

    private String stationLine(JSONObject s, boolean fullLogo) {
        StringBuilder sb = new StringBuilder();
        for (String field : STATION_FIELDS) {
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(field.equals("logo") && fullLogo ? logoUrl(s) : s.optString(field));
        }
        return sb.toString();
    }

    private String logoUrl(JSONObject s) {
        return mConfig.optString("logo_baseurl") + s.optString("logo");
    }

    private JSONObject station(String id) {
        for (JSONObject s : mStations) {
            if (s.optString("id").equals(id)) {
                return s;
            }
        }
        return null;
    }

    private JSONObject country(String cc) {
        for (JSONObject c : mCountries) {
            if (c.optString("iso").equalsIgnoreCase(cc)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject communication(String comId) {
        for (JSONObject c : mCommunications) {
            if (c.optString("com_id").equals(comId)) {
                return c;
            }
        }
        return null;
    }

    private void addMessage(String comId, String userId, String postedBy, String mobileDate, String text, String action,
                            JSONObject station) throws Exception {
        JSONObject user = null;
        for (JSONObject u : mUsers.values()) {
            if (u.optString("user_id").equals(userId)) {
                user = u;
            }
        }
        mMessages.add(new JSONObject().put("msg_id", "m" + mNextId++).put("com_id", comId).put("user_id", userId)
                .put("user_name", postedBy.equals("admin") ? "Radio World Support" : user == null ? "You" : user.optString("user_name"))
                .put("user_image", user == null ? "" : user.optString("user_image")).put("posted_by", postedBy)
                .put("mobile_date", mobileDate).put("added_date", now()).put("action", action).put("value", "")
                .put("message", text).put("st_id", station == null ? "" : station.optString("id"))
                .put("st_name", station == null ? "" : station.optString("name"))
                .put("st_logo", station == null ? "" : logoUrl(station)));
    }

    private static JSONObject envelope(int code, String message, Object data) throws Exception {
        return new JSONObject().put("http_response_code", 200)
                .put("data", new JSONObject().put("ErrorCode", code).put("ErrorMessage", message).put("Data", data));
    }

    /** Server times are written in the zone the app reads them in (SupportMessagesAdapter: "EST"). */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("EST"));
        return format.format(new Date());
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static List<String> keys(JSONObject json) {
        List<String> out = new ArrayList<>();
        json.keys().forEachRemaining(out::add);
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
