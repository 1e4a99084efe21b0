// A stand-in for the Facebook Graph API server: an HTTPS server on 127.0.0.1 that computes its answers
// from stubs/graph-data.json (a page, its posts, comments, replies and users, and other small pages), and serves stubs/img/*.png
// and stubs/config.json. Runs point the Facebook SDK at it with FacebookSdk.setFacebookDomain("localhost:" + port()).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GraphServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final String JSON = "application/json; charset=UTF-8";
    private static GraphServer instance;

    private final File dir = new File(System.getProperty("stubs.dir"));
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final String appToken;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();
    // each page's posts, newest first, by page id
    private final Map<String, List<Map<String, Object>>> feeds = new HashMap<>();
    // posts, comments and replies by id
    private final Map<String, Map<String, Object>> objects = new HashMap<>();
    // the pages, users and other people by id
    private final Map<String, Map<String, Object>> people = new HashMap<>();
    private final HttpsServer server;

    /** Starts the one server of this JVM (class loader) on its first call; later calls return it. */
    public static synchronized GraphServer start() {
        if (instance == null) {
            try {
                instance = new GraphServer();
            } catch (Exception e) {
                throw new IllegalStateException("GraphServer did not start", e);
            }
        }
        return instance;
    }

    private GraphServer() throws Exception {
        Map<String, Object> data = map(new Parser(new String(Files.readAllBytes(new File(dir, "graph-data.json").toPath()), UTF_8)).value());
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> page = map(data.get("page"));
        appToken = (String) map(data.get("app")).get("token");
        people.put((String) page.get("id"), page);
        for (Object o : list(data.get("users"))) {
            users.add(map(o));
            people.put((String) map(o).get("id"), map(o));
        }
        for (Object o : list(data.get("people"))) {
            people.put((String) map(o).get("id"), map(o));
        }
        feed(page, data.get("posts"), posts, now);
        for (Object o : list(data.get("other_pages"))) {
            people.put((String) map(o).get("id"), map(o));
            feed(map(o), map(o).get("posts"), new ArrayList<>(), now);
        }

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.serverKeystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    private void feed(Map<String, Object> owner, Object data, List<Map<String, Object>> feed, long now) {
        for (Object o : list(data)) {
            Map<String, Object> post = map(o);
            post.put("id", owner.get("id") + "_" + post.get("n"));
            post.put("created", now - Math.round(((Number) post.get("age_hours")).doubleValue() * 3600));
            feed.add(post);
            objects.put((String) post.get("id"), post);
            index(post.get("comments"), now);
        }
        feed.sort(Comparator.comparingLong(GraphServer::created).reversed());
        feeds.put((String) owner.get("id"), feed);
    }

    private void index(Object comments, long now) {
        for (Object o : list(comments)) {
            Map<String, Object> c = map(o);
            c.put("created", now - ((Number) c.get("age_minutes")).longValue() * 60);
            objects.put((String) c.get("id"), c);
            index(c.get("replies"), now);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "https://graph.localhost:" + port(); }

    /** Every request as received, "METHOD /path?query", oldest first (a synchronized list). */
    public List<String> requests() { return requests; }

    /** The users of the data: id, name, token, picture. */
    public List<Map<String, Object>> users() { return Collections.unmodifiableList(users); }

    /** The posts of the data, newest first, with their Graph "id" and "created" (unix seconds) added. */
    public List<Map<String, Object>> posts() { return Collections.unmodifiableList(posts); }

    private void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(params(new String(body, UTF_8)));
            }
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+(?=/)", "");
            File file = new File(dir, path);
            if (path.matches("/img/[\\w-]+\\.png") && file.isFile()) {
                write(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else if (path.equals("/config.json")) {
                write(ex, 200, JSON, Files.readAllBytes(file.toPath()));
            } else if (path.startsWith("/img/") || path.startsWith("/video/")) {
                write(ex, 404, "text/plain", new byte[0]);
            } else {
                graph(ex, path.substring(1).split("/"), p);
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("(#100) " + e, "GraphMethodException", 100));
        }
    }

    private void graph(HttpExchange ex, String[] seg, Map<String, String> p) throws IOException {
        String id = seg[0], edge = seg.length > 1 ? seg[1] : null, token = p.get("access_token"), fields = p.get("fields");
        Map<String, Object> user = null;
        for (Map<String, Object> u : users) {
            if (u.get("token").equals(token)) user = u;
        }
        if (user == null && !appToken.equals(token)) {
            send(ex, 400, error("Invalid OAuth access token.", "OAuthException", 190));
            return;
        }
        if (id.equals("me") && user == null) {
            send(ex, 400, error("An active access token must be used to query information about the current user.", "OAuthException", 2500));
            return;
        }
        Map<String, Object> obj = id.equals("me") ? user : feeds.containsKey(id) ? people.get(id) : objects.get(id);
        Object answer = null;
        // Only GET is answered. A POST or DELETE, for instance to comment or like, gets the
        // code-100 error in this stub, unlike the Graph API, which supports those writes.
        if (obj != null && seg.length <= 2 && ex.getRequestMethod().equals("GET")) {
            if (edge == null) {
                // With no edge, only a page or "me" is answered here; a post or comment id gets
                // the error, unlike the Graph API, which returns the object.
                answer = obj == user || feeds.containsKey(id) ? profile(obj, fields) : null;
            } else if (feeds.containsKey(id) && edge.equals("posts")) {
                answer = posts(id, feeds.get(id), p);
            } else if (edge.equals("comments") && objects.containsKey(id)) {
                answer = comments(id, list(obj.get(obj.containsKey("n") ? "comments" : "replies")), p);
            }
        }
        if (answer != null) {
            send(ex, 200, answer);
        } else {
            send(ex, 400, error("Unsupported " + ex.getRequestMethod().toLowerCase() + " request. Object with ID '" + id
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.", "GraphMethodException", 100));
        }
    }

    private Map<String, Object> profile(Map<String, Object> o, String f) {
        // The picture field holds only a url here, while the Graph API's picture data also gives
        // height, width and is_silhouette.
        Map<String, Object> out = obj("id", o.get("id"));
        if (want(f, "name")) out.put("name", o.get("name"));
        if (want(f, "picture")) out.put("picture", obj("data", obj("url", o.get("picture"))));
        return out;
    }

    private Map<String, Object> posts(String pageId, List<Map<String, Object>> posts, Map<String, String> p) {
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        long until = p.containsKey("until") ? Long.parseLong(p.get("until")) : Long.MAX_VALUE;
        long since = p.containsKey("since") ? Long.parseLong(p.get("since")) : Long.MIN_VALUE;
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> post : posts) {
            if (created(post) <= until && created(post) > since) hits.add(post);
        }
        // a "since" (previous) page holds the posts closest above since, still newest first
        hits = p.containsKey("since") ? hits.subList(Math.max(0, hits.size() - limit), hits.size()) : hits.subList(0, Math.min(limit, hits.size()));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> post : hits) data.add(post(post, p.get("fields")));
        Map<String, Object> out = obj("data", data);
        if (!hits.isEmpty()) {
            String path = pageId + "/posts";
            long oldest = created(hits.get(hits.size() - 1));
            Map<String, Object> paging = obj("previous", link(p, path, "since", String.valueOf(created(hits.get(0))), "__previous", "1"));
            if (created(posts.get(posts.size() - 1)) < oldest) paging.put("next", link(p, path, "until", String.valueOf(oldest - 1)));
            out.put("paging", paging);
        }
        return out;
    }

    private Map<String, Object> post(Map<String, Object> o, String f) {
        Map<String, Object> out = obj("id", o.get("id"));
        if (want(f, "created_time")) out.put("created_time", TIME.format(Instant.ofEpochSecond(created(o))));
        for (String k : new String[] {"type", "message", "story", "link", "caption", "description", "source", "permalink_url"}) {
            if (want(f, k) && o.containsKey(k)) out.put(k, o.get(k));
        }
        List<Object> images = list(o.get("images"));
        if (want(f, "full_picture") && !images.isEmpty()) out.put("full_picture", map(images.get(0)).get("src"));
        if (want(f, "attachments") && !images.isEmpty()) {
            String type = (String) o.get("type");
            Map<String, Object> a = obj("type", type.equals("link") ? "share" : type.equals("video") ? "video_inline" : images.size() > 1 ? "album" : "photo",
                    "media", media(images.get(0)));
            if (o.containsKey("title")) a.put("title", o.get("title"));
            if (images.size() > 1) {
                List<Object> subs = new ArrayList<>();
                for (Object image : images) subs.add(obj("type", "photo", "media", media(image)));
                a.put("subattachments", obj("data", subs));
            }
            out.put("attachments", obj("data", Collections.singletonList(a)));
        }
        // Likes and comments always come with empty data and a total_count summary, whatever limit
        // or summary modifier was asked. The Graph API instead lists the items and adds the
        // summary only for summary(true).
        if (want(f, "likes")) out.put("likes", obj("data", new ArrayList<>(), "summary", obj("total_count", list(o.get("likers")).size())));
        if (want(f, "comments")) out.put("comments", obj("data", new ArrayList<>(), "summary", obj("total_count", list(o.get("comments")).size())));
        long shares = ((Number) o.get("shares")).longValue();
        if (want(f, "shares") && shares > 0) out.put("shares", obj("count", shares));
        return out;
    }

    private static Map<String, Object> media(Object image) {
        Map<String, Object> i = map(image);
        return obj("image", obj("height", i.get("height"), "width", i.get("width"), "src", i.get("src")));
    }

    private Map<String, Object> comments(String id, List<Object> all, Map<String, String> p) {
        List<Map<String, Object>> sorted = new ArrayList<>();
        for (Object o : all) sorted.add(map(o));
        sorted.sort(Comparator.comparingLong(GraphServer::created));
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        int start = p.containsKey("after") ? Integer.parseInt(p.get("after")) + 1 : 0;
        int end = Math.min(sorted.size(), start + limit);
        List<Object> data = new ArrayList<>();
        for (int i = start; i < end; i++) data.add(comment(sorted.get(i), p.get("fields")));
        Map<String, Object> out = obj("data", data);
        if (start < end) {
            // a cursor is the comment's index, oldest first
            Map<String, Object> paging = obj("cursors", obj("before", String.valueOf(start), "after", String.valueOf(end - 1)));
            // These index cursors differ from the Graph API's, which are opaque strings; only the
            // after cursor is read back, through the next link.
            if (end < sorted.size()) paging.put("next", link(p, id + "/comments", "after", String.valueOf(end - 1)));
            out.put("paging", paging);
        }
        return out;
    }

    private Map<String, Object> comment(Map<String, Object> c, String f) {
        Map<String, Object> out = obj("id", c.get("id"));
        if (want(f, "message")) out.put("message", c.get("message"));
        if (want(f, "created_time")) out.put("created_time", TIME.format(Instant.ofEpochSecond(created(c))));
        if (want(f, "from")) out.put("from", obj("id", c.get("from"), "name", people.get(c.get("from")).get("name")));
        if (want(f, "like_count")) out.put("like_count", c.get("like_count"));
        if (want(f, "comment_count")) out.put("comment_count", list(c.get("replies")).size());
        return out;
    }

    private String link(Map<String, String> p, String path, String... extra) {
        StringBuilder b = new StringBuilder(baseUrl()).append("/v2.8/").append(path);
        char sep = '?';
        for (String k : new String[] {"fields", "limit", "access_token"}) {
            if (p.containsKey(k)) {
                b.append(sep).append(k).append('=').append(URLEncoder.encode(p.get(k), UTF_8));
                sep = '&';
            }
        }
        for (int i = 0; i < extra.length; i += 2) {
            b.append(sep).append(extra[i]).append('=').append(URLEncoder.encode(extra[i + 1], UTF_8));
            sep = '&';
        }
        return b.toString();
    }

    private Map<String, Object> error(String message, String type, int code) {
        return obj("error", obj("message", message, "type", type, "code", code, "fbtrace_id", "GraphServer" + requests.size()));
    }

    private void send(HttpExchange ex, int code, Object answer) throws IOException {
        StringBuilder b = new StringBuilder();
        json(b, answer);
        write(ex, code, JSON, b.toString().getBytes(UTF_8));
    }

    private static void write(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Writes maps, lists, strings (with "{base}" made the base URL), numbers, booleans and null as JSON. */
    private void json(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(sep);
                sep = ",";
                if (isMap) {
                    json(b, ((Map.Entry<?, ?>) o).getKey());
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                json(b, o);
            }
            b.append(isMap ? '}' : ']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).replace("{base}", baseUrl()).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    private static boolean want(String fields, String key) {
        // With no fields parameter every known field is returned. In a fields list only the name
        // before any '.', '{' or '(' counts, so nested limits and modifiers are ignored. The Graph
        // API instead returns a small default set when fields is absent, and applies those
        // modifiers.
        if (fields == null) return true;
        for (String f : fields.split(",")) {
            if (f.replaceFirst("[.{(].*", "").trim().equals(key)) return true;
        }
        return false;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        if (query == null) return p;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return p;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static long created(Map<String, Object> o) { return (Long) o.get("created"); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o == null ? Collections.emptyList() : (List<Object>) o; }

    /** A small recursive-descent JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next('}')) return m;
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (next(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next(']')) return l;
                do l.add(value()); while (next(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /** Skips white space, then the char c if it comes next. */
        private boolean next(char c) {
            skip();
            boolean found = i < s.length() && s.charAt(i) == c;
            if (found) i++;
            return found;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }
    }
}
