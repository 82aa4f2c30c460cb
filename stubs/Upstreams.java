/*
 * Stand-in for the app's upstream servers, for tests and tries on this machine; none of it is the
 * real services. HTTPS on 127.0.0.1:443 answers every name in stubs/hosts by the Host header, and
 * plain HTTP on 127.0.0.1:54321 plays the local Supabase's TMDB edge function. Answers are computed
 * from the request and stubs/catalog.txt. Run from the project folder as `java stubs/Upstreams.java`
 * (stubs/run does); it makes stubs/upstreams.p12, whose certificate names every host, with keytool.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Upstreams {
    record Show(String al, String mal, String slug, String title, String alt, int pictures, String providers, List<String[]> eps) {}
    static final Map<String, Show> shows = new LinkedHashMap<>();
    static final Map<String, String> words = new HashMap<>();
    static final List<String> IMAGE_HOSTS = List.of("s4.anilist.co", "i.ytimg.com", "media.kitsu.app", "media.kitsu.io", "image.tmdb.org", "img1.ak.crunchyroll.com", "cdn.myanimelist.net");

    public static void main(String[] args) throws Exception {
        for (String l : Files.readAllLines(Path.of("stubs/catalog.txt"))) {
            String[] f = l.split("\\|", -1);
            switch (f[0]) {
                case "show" -> shows.put(f[1], new Show(f[1], f[2], f[3], f[4], f[5], Integer.parseInt(f[6]), f[7], new ArrayList<>()));
                case "ep" -> shows.get(f[1]).eps().add(new String[]{f[3], f[4]});
                case "word" -> words.put(f[1], f[2]);
                default -> { }
            }
        }
        char[] pw = "changeit".toCharArray(); File ks = new File("stubs/upstreams.p12");
        if (!ks.exists()) {
            String san = Files.readAllLines(Path.of("stubs/hosts")).stream().filter(l -> !l.startsWith("#") && !l.isBlank())
                .flatMap(l -> Arrays.stream(l.trim().split("\\s+")).skip(1)).map(h -> "dns:" + h).collect(Collectors.joining(","));
            if (new ProcessBuilder("keytool", "-genkeypair", "-alias", "upstreams", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=upstreams",
                "-ext", "SAN=" + san, "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore k = KeyStore.getInstance("PKCS12"); try (FileInputStream in = new FileInputStream(ks)) { k.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(k, pw);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer supabase = HttpServer.create(new InetSocketAddress("127.0.0.1", 54321), 0); supabase.createContext("/", x -> answer(x, Upstreams::tmdb));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); https.setHttpsConfigurator(new HttpsConfigurator(ssl)); https.createContext("/", x -> answer(x, Upstreams::byHost));
        for (HttpServer s : List.of(supabase, https)) { s.setExecutor(Executors.newCachedThreadPool()); s.start(); }
        System.err.println("upstream stand-ins listening on 127.0.0.1:443 and 127.0.0.1:54321");
    }

    record Reply(int status, String type, byte[] body) {}
    interface Route { Reply on(HttpExchange x, String path, Map<String, String> q) throws Exception; }

    static void answer(HttpExchange x, Route r) throws IOException {
        Reply a;
        try {
            Map<String, String> q = new HashMap<>(); String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('='); q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1))); }
            a = r.on(x, x.getRequestURI().getPath(), q);
        } catch (Exception e) { e.printStackTrace(); a = json(500, "{\"error\":\"stand-in failed\"}"); }
        x.getResponseHeaders().set("Content-Type", a.type()); x.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
        x.getResponseBody().write(a.body()); x.close();
    }

    static Reply byHost(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""); String[] p = path.split("/");
        switch (host) {
            case "translate.googleapis.com": {
                // Google's nested array: one segment a line, each [translation, original, ...]
                String[] lines = q.getOrDefault("q", "").split("(?<=\n)"); List<String> segs = new ArrayList<>();
                // This stub translates word by word from the catalog list, ignores the sl and tl
                // parameters and always reports "en" as the source; Google's service translates
                // into the requested language.
                for (String l : lines) segs.add("[" + js(es(l)) + "," + js(l) + ",null,null,1]");
                return json(200, "[[" + String.join(",", segs) + "],null,\"en\"]");
            }
            case "api.jikan.moe": {
                Show s = shows.values().stream().filter(v -> p.length == 5 && v.mal().equals(p[3])).findFirst().orElse(null);
                if (s == null) return json(404, "{\"status\":404,\"message\":\"Resource does not seem to exist.\"}");
                if (p[4].equals("pictures")) {
                    List<String> data = new ArrayList<>(); String base = "https://cdn.myanimelist.net/images/anime/" + s.mal() + "/";
                    for (int i = 1; i <= s.pictures(); i++) data.add("{\"jpg\":{\"image_url\":\"" + base + i + ".jpg\",\"large_image_url\":\"" + base + i + "l.jpg\"},\"webp\":{\"image_url\":\"" + base + i + ".webp\",\"large_image_url\":\"" + base + i + "l.webp\"}}");
                    return json(200, "{\"data\":[" + String.join(",", data) + "]}");
                }
                // Jikan's episode pages hold up to 100 episodes; here a page holds 2, and any
                // fifth path segment other than pictures is answered as the episode list.
                int size = 2, page = Integer.parseInt(q.getOrDefault("page", "1")), pages = (s.eps().size() + size - 1) / size; List<String> data = new ArrayList<>();
                for (int n = (page - 1) * size + 1; n <= Math.min(page * size, s.eps().size()); n++) data.add("{\"mal_id\":" + n + ",\"title\":" + js(s.eps().get(n - 1)[1]) + "}");
                return json(200, "{\"data\":[" + String.join(",", data) + "],\"pagination\":{\"last_visible_page\":" + pages + ",\"has_next_page\":" + (page < pages) + "}}");
            }
            case "graphql.anilist.co": {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"variables\"\\s*:\\s*\\{[^}]*\"id\"\\s*:\\s*(\\d+)").matcher(body); Show s = m.find() ? shows.get(m.group(1)) : null;
                // Only the id in variables picks the show; the query text is ignored and the
                // fields are fixed, whereas AniList evaluates the GraphQL query it is sent.
                if (!x.getRequestMethod().equals("POST") || s == null) return json(404, "{\"errors\":[{\"message\":\"Not Found.\",\"status\":404}],\"data\":{\"Media\":null}}");
                return json(200, "{\"data\":{\"Media\":{\"id\":" + s.al() + ",\"idMal\":" + s.mal() + ",\"title\":{\"romaji\":" + js(s.title()) + ",\"english\":" + js(s.title()) + "},\"synonyms\":[" + js(s.alt()) + "],\"episodes\":" + s.eps().size() + "}}}");
            }
            case "www.animefillerlist.com": {
                if (path.equals("/shows")) return new Reply(200, "text/html", shows.values().stream().map(s -> "<a href=\"/shows/" + s.slug() + "\">" + s.title() + (s.alt().isEmpty() ? "" : " (" + s.alt() + ")") + "</a>\n").collect(Collectors.joining("", "<html><body>\n", "</body></html>")).getBytes(StandardCharsets.UTF_8));
                Show s = shows.values().stream().filter(v -> path.equals("/shows/" + v.slug())).findFirst().orElse(null); if (s == null) return new Reply(404, "text/html", "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8));
                StringBuilder b = new StringBuilder("<table>\n"); for (int n = 1; n <= s.eps().size(); n++) b.append("<tr class=\"").append(s.eps().get(n - 1)[0]).append(n % 2 == 0 ? " even" : " odd").append("\" id=\"eps-").append(n).append("\"><td>").append(s.eps().get(n - 1)[1]).append("</td></tr>\n");
                return new Reply(200, "text/html", b.append("</table>").toString().getBytes(StandardCharsets.UTF_8));
            }
            case "animex.example": case "aniflow.example": {
                // GET /api/episode?id=<AniList id>&ep=<n>, for the shows this provider streams
                String provider = host.substring(0, host.indexOf('.')); Show s = shows.get(q.getOrDefault("id", "")); int ep = q.getOrDefault("ep", "").matches("\\d+") ? Integer.parseInt(q.get("ep")) : 0;
                if (!path.equals("/api/episode") || s == null || !s.providers().contains(provider) || ep < 1 || ep > s.eps().size()) return json(404, "{\"error\":\"episode not found\"}");
                return json(200, "{\"sources\":[{\"url\":\"https://cdn.example/" + provider + "/" + s.al() + "/" + ep + "/master.m3u8\",\"quality\":\"auto\"}]}");
            }
            case "cdn.example": {
                String m3u = "application/vnd.apple.mpegurl";
                if (path.endsWith("/master.m3u8")) return new Reply(200, m3u, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/index.m3u8\n".getBytes(StandardCharsets.UTF_8));
                if (path.endsWith("/index.m3u8")) return new Reply(200, m3u, "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
                byte[] b = new byte[4096], from = path.getBytes(StandardCharsets.UTF_8); for (int i = 0; i < b.length; i++) b[i] = from[i % from.length];
                return new Reply(200, path.endsWith(".ts") ? "video/mp2t" : "application/octet-stream", b);
            }
            case "rest.opensubtitles.org": {
                // /search/[episode-<n>/]query-<title>/sublanguageid-<lang>: an srt and an ass row an episode
                if (x.getRequestHeaders().getFirst("X-User-Agent") == null) return json(403, "{\"error\":\"X-User-Agent required\"}");
                String ep = "", query = "", lang = ""; for (String s : p) { if (s.startsWith("episode-")) ep = s.substring(8); if (s.startsWith("query-")) query = s.substring(6); if (s.startsWith("sublanguageid-")) lang = s.substring(14); }
                List<String> rows = new ArrayList<>(); Show s = byTitle(query);
                for (int n = 1; s != null && List.of("eng", "spa").contains(lang) && n <= s.eps().size(); n++) if (ep.isEmpty() || ep.equals(String.valueOf(n)))
                    for (String format : List.of("srt", "ass")) rows.add("{\"SubFileName\":" + js(s.title() + " - " + n + "." + format) + ",\"SubLanguageID\":\"" + lang + "\",\"SubFormat\":\"" + format + "\",\"SubDownloadLink\":\"https://dl.opensubtitles.org/en/download/src-api/filead/" + s.al() + "-" + n + "-" + lang + "-" + format + ".gz\"}");
                return json(200, "[" + String.join(",", rows) + "]");
            }
            case "dl.opensubtitles.org": {
                // <AniList id>-<episode>-<lang>-<format>.gz: the gzip of a two-cue SRT
                String[] f = p[p.length - 1].replace(".gz", "").split("-"); Show s = f.length == 4 ? shows.get(f[0]) : null; int n = s == null || !f[1].matches("\\d+") ? 0 : Integer.parseInt(f[1]);
                if (n < 1 || n > s.eps().size()) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                String title = s.eps().get(n - 1)[1], srt = "1\r\n00:00:01,000 --> 00:00:04,000\r\n" + (f[2].equals("spa") ? es(title) : title) + "\r\n\r\n2\r\n00:00:04,500 --> 00:00:08,250\r\n" + s.title() + " " + n + "\r\n";
                ByteArrayOutputStream o = new ByteArrayOutputStream(); try (GZIPOutputStream z = new GZIPOutputStream(o)) { z.write(srt.getBytes(StandardCharsets.UTF_8)); }
                return new Reply(200, "application/x-gzip", o.toByteArray());
            }
            default: {
                // the image hosts: a small solid image coloured by the path
                if (!IMAGE_HOSTS.contains(host) || !path.matches("(?i).*\\.(png|jpe?g|webp|gif)$")) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                // Any allowed host answers a matching path with a generated 8x8 PNG typed
                // image/png, also for .jpg, .webp and .gif paths, where the real hosts serve the
                // stored image.
                BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB); Graphics g = img.getGraphics(); g.setColor(new Color(path.hashCode() & 0xffffff)); g.fillRect(0, 0, 8, 8); g.dispose();
                ByteArrayOutputStream o = new ByteArrayOutputStream(); ImageIO.write(img, "png", o); return new Reply(200, "image/png", o.toByteArray());
            }
        }
    }

    /** /functions/v1/tmdb/{art,stills,gallery,es-titles}?q=<title>; an unknown show's body has a "reason". */
    static Reply tmdb(HttpExchange x, String path, Map<String, String> q) {
        String route = path.replaceFirst("^/functions/v1/tmdb/", ""), t = q.getOrDefault("q", ""); Show s = byTitle(t);
        if (t.isBlank()) return json(400, "{\"error\":\"q required\"}");
        String img = "https://image.tmdb.org/t/p/", key = s == null ? "" : s.slug(); List<String> list = new ArrayList<>();
        switch (route) {
            case "art": return json(200, s == null ? "{\"none\":true,\"reason\":\"not-found\"}" : "{\"poster\":\"" + img + "w500/" + key + ".jpg\",\"backdrop\":\"" + img + "original/" + key + "-bg.jpg\"}");
            case "stills":
                for (int n = 1; s != null && n <= s.eps().size(); n++) list.add("\"" + n + "\":\"" + img + "w300/" + key + "-" + n + ".jpg\"");
                return json(200, "{\"stills\":{" + String.join(",", list) + "}" + (s == null ? ",\"reason\":\"not-found\"" : "") + "}");
            case "gallery":
                for (int n = 1; s != null && n <= s.pictures(); n++) list.add("\"" + img + "original/" + key + "-" + n + ".jpg\"");
                return json(200, "{\"images\":[" + String.join(",", list) + "],\"posters\":[" + (s == null ? "" : "\"" + img + "w500/" + key + ".jpg\"") + "]" + (s == null ? ",\"reason\":\"not-found\"" : "") + "}");
            case "es-titles":
                for (int n = 1; s != null && n <= s.eps().size(); n++) list.add("\"" + n + "\":" + js(es(s.eps().get(n - 1)[1])));
                return json(200, "{\"titles\":{" + String.join(",", list) + "}" + (s == null ? ",\"reason\":\"not-found\"" : "") + "}");
            default: return json(404, "{\"error\":\"no such function\"}");
        }
    }

    static Show byTitle(String t) { return shows.values().stream().filter(s -> s.title().equalsIgnoreCase(t.trim()) || !s.alt().isEmpty() && s.alt().equalsIgnoreCase(t.trim())).findFirst().orElse(null); }

    /** Word by word from the catalog's word list; unknown words are kept. */
    static String es(String s) {
        Matcher m = Pattern.compile("\\p{L}+").matcher(s); StringBuilder b = new StringBuilder();
        while (m.find()) { String w = m.group(), t = words.getOrDefault(w.toLowerCase(), w); m.appendReplacement(b, Matcher.quoteReplacement(Character.isUpperCase(w.charAt(0)) ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t)); }
        return m.appendTail(b).toString();
    }

    static String js(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""; }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static Reply json(int status, String body) { return new Reply(status, "application/json", body.getBytes(StandardCharsets.UTF_8)); }
}
