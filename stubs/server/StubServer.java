// Stand-in for the app's web servers, which can't be had here (the hosts in the app's URLs are
// placeholders and stubs/hosts maps them all to 127.0.0.1). It answers each request the app makes
// from the data set in stubs/data, filtered by the request's parameters, keeps what the app writes
// (talk posts, QR replies, uploads, event entries) for later reads, and serves the placeholder files
// in stubs/files. Port 80 serves HTTP; port 443 serves HTTPS with the keystore named by the first
// argument. Run: java stubs/server/StubServer.java target/stub-keystore.p12
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class StubServer {

    static final Path DATA = Paths.get("stubs/data");
    static final Path FILES = Paths.get("stubs/files");
    static final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        try (var names = Files.list(DATA)) {
            for (Path file : (Iterable<Path>) names::iterator) {
                tables.put(file.getFileName().toString().replace(".tsv", ""), load(file));
            }
        }
        tables.put("entries", new ArrayList<>());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", StubServer::handle);
        http.start();
        if (args.length > 0) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[0])) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::handle);
            https.start();
        }
        System.out.println("stub server ready");
    }

    static List<Map<String, String>> load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file);
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    static List<Map<String, String>> rows(String table, Predicate<Map<String, String>> filter) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (tables) {
            for (Map<String, String> row : tables.get(table)) if (filter.test(row)) found.add(row);
        }
        return found;
    }

    static void add(String table, Map<String, String> row) {
        synchronized (tables) {
            tables.get(table).add(row);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One element per tag: pairs are "tag=field" (or "tag" when both are named alike) read from the row. */
    static String tags(Map<String, String> row, String... pairs) {
        StringBuilder xml = new StringBuilder();
        for (String pair : pairs) {
            String[] tf = pair.split("=");
            String value = row.getOrDefault(tf[tf.length - 1], "");
            xml.append('<').append(tf[0]).append('>').append(esc(value)).append("</").append(tf[0]).append('>');
        }
        return xml.toString();
    }

    static String items(List<Map<String, String>> rows, String... pairs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>");
        for (Map<String, String> row : rows) xml.append("<item>").append(tags(row, pairs)).append("</item>");
        return xml.append("</list>").toString();
    }

    static final String[] SEARCH_ITEM = {"subject=title", "place=addr", "number=num", "image", "point_item=point",
            "type", "tel", "latitude=lat", "longitude=lng", "mp3", "content=text", "busiType", "thema", "upso",
            "detailUrl", "info_num"};

    static boolean inCategory(Map<String, String> content, String parent, String big, String middle, String small) {
        for (String cat : content.get("cats").split(" ")) {
            String[] c = cat.split("/");
            if (c[0].equals(parent) && c[1].equals(big) && c[2].equals(middle)
                    && (small == null || small.isEmpty() || (c.length > 3 && c[3].equals(small)))) return true;
        }
        return false;
    }

    static boolean hasKeyword(Map<String, String> content, String keyword) {
        return !keyword.isEmpty() && (content.get("title").contains(keyword) || content.get("addr").contains(keyword)
                || content.get("text").contains(keyword));
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String reply = reply(path, q, exchange);
            byte[] body;
            if (reply != null) {
                body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") || reply.startsWith("[")
                        ? "application/json; charset=UTF-8" : "text/xml; charset=UTF-8");
            } else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                body = uploads.get(path.substring(9));
            } else {
                Path file = FILES.resolve(path.substring(1)).normalize();
                if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                body = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static final String[] CATEGORY = {"gseq", "big", "middle", "small", "cname=name"};

    /** The category rows of the request's language (Korean where that language has none). */
    static List<Map<String, String>> categories(Map<String, String> q, Predicate<Map<String, String>> filter) {
        String language = rows("mapcats", r -> r.get("lang").equals(q.get("language"))).isEmpty() ? "ko" : q.get("language");
        return rows("mapcats", r -> r.get("lang").equals(language) && filter.test(r));
    }

    /** Rows under the request's gseq and big, and under its middle too when withMiddle. */
    static boolean level(Map<String, String> r, Map<String, String> q, boolean withMiddle) {
        return r.get("gseq").equals(q.get("gseq")) && r.get("big").equals(q.get("big"))
                && (!withMiddle || r.get("middle").equals(q.get("middle")));
    }

    static String json(List<Map<String, String>> rows, String... pairs) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            json.append(json.length() > 1 ? ",{" : "{");
            for (int i = 0; i < pairs.length; i++) {
                String[] kf = pairs[i].split("=");
                json.append(i > 0 ? ",\"" : "\"").append(kf[0]).append("\":\"")
                        .append(row.getOrDefault(kf[kf.length - 1], "").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    /** The route points ("lat lng;lat lng") of the given rows as [{latitude, longitude}]. */
    static String kml(List<Map<String, String>> rows) {
        List<Map<String, String>> points = new ArrayList<>();
        for (Map<String, String> row : rows) {
            for (String point : row.get("kml").split(";")) {
                if (point.isEmpty()) continue;
                String[] ll = point.split(" ");
                points.add(Map.of("latitude", ll[0], "longitude", ll[1]));
            }
        }
        return json(points, "latitude", "longitude");
    }

    /**
     * Contents within 10 km of the point: the shopping places (type S) when shopping, else the rest.
     * The around-me list codes lodging as S, as the map screen reads it.
     */
    static List<Map<String, String>> around(String lat, String lng, boolean shopping) {
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> c : rows("contents", c -> c.get("type").equals("S") == shopping
                && km(la, lo, Double.parseDouble(c.get("lat")), Double.parseDouble(c.get("lng"))) <= 10)) {
            Map<String, String> row = new LinkedHashMap<>(c);
            if (row.get("type").equals("L")) row.put("type", "S");
            found.add(row);
        }
        return found;
    }

    /** The contents of the given kind within 10 km of the content with that number. */
    static List<Map<String, String>> near(String num, Predicate<Map<String, String>> kind) {
        List<Map<String, String>> content = rows("contents", c -> c.get("num").equals(num));
        if (content.isEmpty()) return content;
        double la = Double.parseDouble(content.get(0).get("lat")), lo = Double.parseDouble(content.get(0).get("lng"));
        return rows("contents", c -> kind.test(c) && km(la, lo, Double.parseDouble(c.get("lat")), Double.parseDouble(c.get("lng"))) <= 10);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();

    /** The entry of one QR code with its items and replies, found by id and qrcode. */
    static String qrcode(Map<String, String> q) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        for (Map<String, String> code : rows("qrcodes", r -> r.get("id").equals(q.get("id")) && r.get("qrcode").equals(q.get("qrcode")))) {
            xml.append(tags(code, "title", "type", "id", "seqno", "qrcode", "content", "DirectURL", "img_url"));
            for (Map<String, String> item : rows("qr_items", r -> r.get("id").equals(code.get("id")))) {
                String kind = item.get("kind");
                xml.append("<item>").append(kind.equals("image") || kind.equals("movie")
                        ? tags(item, kind + "_item_content=content")
                        : tags(item, kind + "_item_text=text", kind + "_item_content=content")).append("</item>");
            }
            for (Map<String, String> reply : rows("qr_replies", r -> r.get("id").equals(code.get("id")))) {
                xml.append("<item>").append(tags(reply, "reply_item_id=reply_id", "reply_item_date=date",
                        "reply_item_comment=comment")).append("</item>");
            }
        }
        return xml.append("</result>").toString();
    }

    /** Keeps the file of a multipart upload (field image) and answers with its name as file="name"/>. */
    static String upload(byte[] body) {
        // Takes the first filename in the body and ends the file at the boundary *****, whatever
        // boundary the Content-Type header names.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameStart = text.indexOf("filename=\"") + 10;
        String name = text.substring(nameStart, text.indexOf('"', nameStart));
        int start = text.indexOf("\r\n\r\n", nameStart) + 4;
        int end = text.lastIndexOf("\r\n--*****--");
        uploads.put(name, java.util.Arrays.copyOfRange(body, start, end));
        return "<result file=\"" + name + "\"/>";
    }

    /** The reply to one request, or null for a file under stubs/files or an upload. */
    static String reply(String path, Map<String, String> q, HttpExchange exchange) throws IOException {
        switch (path) {
            case "/app_get_search_list2.asp": {
                String kw = q.getOrDefault("kw", "");
                return items(rows("contents", c -> q.containsKey("kw") ? hasKeyword(c, kw)
                        : inCategory(c, q.get("parent"), q.get("big"), q.get("middle"), q.get("small"))), SEARCH_ITEM);
            }
            case "/app_get_search_all_list.asp":
                if (q.containsKey("latitude")) {
                    return items(around(q.get("latitude"), q.get("logitude"), false), SEARCH_ITEM);
                }
            case "/app_get_search_all_list_new.asp":
                return items(rows("contents", c -> hasKeyword(c, q.getOrDefault("kw", ""))), SEARCH_ITEM);
            case "/app_get_detail_view1_list.asp": {
                String num = q.getOrDefault("num", "").split("&")[0];
                String cat = q.getOrDefault("cat", "");
                List<Map<String, String>> content = rows("contents", c -> c.get("num").equals(num));
                String head = content.isEmpty() ? "" : tags(content.get(0), "title", "text", "tel", "mp3", "addr",
                        "latitude=lat", "longitude=lng");
                return items(rows("photos", p -> p.get("num").equals(num) && (cat.isEmpty() || p.get("cat").equals(cat))),
                        "subject", "content", "info_num", "small_image", "image").replace("<list>", "<list>" + head);
            }
            case "/app_get_detail_view2.asp":
                return items(rows("media", m -> m.get("num").equals(q.get("num"))), "subject", "content", "url");
            case "/app_get_talk_list.asp":
                return items(rows("talk", t -> t.get("num").equals(q.get("num"))), "title", "name", "date", "ref", "step",
                        "re_level", "content");
            case "/app_get_talk_content.asp":
                return items(rows("talk", t -> t.get("num").equals(q.get("num")) && t.get("ref").equals(q.get("ref"))
                        && t.get("step").equals(q.get("step")) && t.get("re_level").equals(q.get("re_level"))),
                        "title", "name", "date", "count", "content");
            case "/app_set_talk_write_ok.asp": {
                Map<String, String> post = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                post.put("ref", String.valueOf(rows("talk", t -> t.get("num").equals(post.get("num"))).size() + 1));
                post.put("step", "0");
                post.put("re_level", "0");
                post.put("date", LocalDate.now().toString());
                post.put("count", "0");
                add("talk", post);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><talk_write>OK</talk_write></result>";
            }
            case "/app_get_all_shopping_list.asp":
                return items(around(q.get("lat"), q.get("lng"), true), SEARCH_ITEM);
            case "/category/list/top":
                return json(categories(q, r -> r.get("big").equals("0")), "idx=gseq", "szName=name");
            case "/category/list/sub":
                return json(categories(q, r -> r.get("gseq").equals(q.get("gseq")) && !r.get("big").equals("0")
                        && r.get("middle").equals("0")), CATEGORY);
            case "/category/list/combo":
                return "{\"contents\":" + json(categories(q, r -> level(r, q, false) && !r.get("middle").equals("0")
                        && r.get("small").equals("0")), CATEGORY) + ",\"kml\":" + kml(categories(q, r -> level(r, q, false)
                        && r.get("middle").equals("0"))) + "}";
            case "/category/list/last":
                return "{\"contents\":" + json(categories(q, r -> level(r, q, true) && !r.get("small").equals("0")), CATEGORY)
                        + ",\"kml\":" + kml(categories(q, r -> level(r, q, true) && r.get("small").equals("0"))) + "}";
            case "/category/list/contents": {
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> c : rows("contents", c -> inCategory(c, "4", q.get("big"), q.get("middle"), q.get("small")))) {
                    Map<String, String> row = new LinkedHashMap<>(c);
                    if (q.getOrDefault("language", "ko").equals("en")) row.put("title", c.get("title_en"));
                    row.put("image_folder", "/images");
                    row.put("image", c.get("num") + ".png");
                    found.add(row);
                }
                return "{\"contents\":" + json(found, "title", "num", "pointItem=type", "lat", "lng", "addr", "phone=tel",
                        "image_folder", "image", "content=text") + "}";
            }
            case "/Index/JsonDetailPhoto": {
                List<Map<String, String>> content = rows("contents", c -> c.get("num").equals(q.get("num")));
                return content.isEmpty() ? "{}" : json(content, "title", "latitude=lat", "longitude=lng").replaceAll("^\\[|\\]$", "");
            }
            case "/app_getMapPopuplist4XML_10.asp":
            case "/app_getMapPopuplist4XML3_10.asp": {
                String cat = q.getOrDefault("cat", "");
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><list>");
                for (Map<String, String> c : near(q.get("contentNum"), c -> cat.isEmpty() ? c.get("type").matches("[FL]")
                        : c.get("type").equals(cat))) {
                    xml.append("<item>").append(tags(c, "title")).append("<marker lat=\"").append(c.get("lat"))
                            .append("\" lng=\"").append(c.get("lng")).append("\" num=\"").append(c.get("num"))
                            .append("\" type=\"").append(c.get("type")).append("\"/>")
                            .append(tags(c, "addr", "mp3", "tel", "infoImage=image", "infoContent=text", "busiType", "thema",
                                    "upso", "info_num")).append("</item>");
                }
                return xml.append("</list>").toString();
            }
            case "/app_get_all_shopping_list_t.asp":
                return items(near(q.get("num"), c -> c.get("type").equals("S")), SEARCH_ITEM);
            case "/search": {
                // A row matches when any query word occurs in its title or description; paging and
                // sort parameters are ignored and every match comes back.
                String[] words = q.getOrDefault("query", "").split("\\s+");
                return items(rows("blogs", b -> {
                    for (String word : words) {
                        if (!word.isEmpty() && (b.get("title").contains(word) || b.get("description").contains(word))) return true;
                    }
                    return false;
                }), "title", "link", "description", "bloggername", "bloggerlink").replace("<list>", "<rss><channel>")
                        .replace("</list>", "</channel></rss>");
            }
            case "/tmap/routes": {
                // The T map route service follows roads; this answer measures the straight
                // great-circle line, so its distance is never above a road route's.
                Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                double metres = 1000 * km(Double.parseDouble(form.get("startY")), Double.parseDouble(form.get("startX")),
                        Double.parseDouble(form.get("endY")), Double.parseDouble(form.get("endX")));
                // A car at 40 km/h along the straight line.
                long seconds = Math.round(metres / (40000.0 / 3600));
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><totalDistance>" + Math.round(metres)
                        + "</totalDistance><totalTime>" + seconds + "</totalTime></response>";
            }
            case "/qrcode/app_get_view.asp":
                return qrcode(q);
            case "/qrcode/app_get_open_qrcode.asp":
                return items(rows("qrcodes", r -> r.get("open").equals("Y")), "id", "seqno", "title", "qrcode", "url", "content");
            case "/app_set_view_comment_proc.asp":
                add("qr_replies", Map.of("id", q.get("id"), "reply_id", q.get("UserId"), "date", LocalDate.now().toString(),
                        "comment", q.get("comment")));
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>OK</result>";
            case "/api/app_set_fileupload_only.asp":
                return upload(exchange.getRequestBody().readAllBytes());
            case "/api/app_set_insert_event_detail.asp":
                add("entries", q);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><QRCodeURL>http://shop.example/uploads/"
                        + esc(q.get("image")) + "</QRCodeURL></result>";
            default:
                return null;
        }
    }
}
