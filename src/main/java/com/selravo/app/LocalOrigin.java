/*
 * Intercepts WebView requests: ad hosts get an empty 204, requests to the app's own https origin
 * are answered from bundled site/ assets or /api/ handlers, and anything else returns null so the
 * WebView loads it itself. The constructor indexes the assets and reads app-config.js before any
 * request arrives; handle() then routes by path. The API handlers share one in-memory LRU cache
 * through hit() and put(), keyed by a route prefix with a per-route lifetime. Upstream fetches go
 * through open(), http() and httpText(), and open() refuses the origin host. Several handlers turn
 * upstream failures into a 200 JSON fallback rather than an error.
 */
package com.selravo.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalOrigin {
    /**
     * Byte budget for cached bodies, 8388608 = 8 MiB; put() evicts entries until the total fits
     * it.
     */
    private static final long CACHE_BYTES = 8388608L;
    static final String HOST = "localsite.example";
    static final String ORIGIN = "https://localsite.example";
    static final String TAG = "LocalSiteOrigin", UA = "Mozilla/5.0 (Linux; Android) LOCALSITE-Android/2.1.21";
    /**
     * networkHitsForOrigin counts calls that open() refused for the origin host; servedLocally
     * counts requests handle() accepted as origin requests. Both are atomic so concurrent requests
     * can increment them.
     */
    static final AtomicLong networkHitsForOrigin = new AtomicLong(), servedLocally = new AtomicLong();
    /**
     * Optional hook that clearCaches() runs before deleting cache files; null skips it, and
     * volatile makes a value set on another thread visible.
     */
    static volatile Runnable clearWebCache;
    /**
     * isAd() matches each entry exactly or as a parent domain of the request host.
     */
    private static final String[] AD_HOSTS = {
        "doubleclick.net","googlesyndication.com","googleadservices.com","adservice.google.com","google-analytics.com",
        "popads.net","popcash.net","propellerads.com","propellerclick.com","adsterra.com","adsterratools.com","a-ads.com",
        "exoclick.com","exosrv.com","juicyads.com","trafficjunky.net","trafficfactory.biz","onclickads.net","onclkds.com",
        "adcash.com","hilltopads.net","mgid.com","taboola.com","outbrain.com","revcontent.com","bidgear.com","monetag.com",
        "pubfuture.com","clickadu.com","realsrv.com","highperformanceformat.com","profitablecpmrate.com","effectivegatecpm.com",
        "dolohen.com","acint.net","crwdcntrl.net","adnxs.com","rubiconproject.com","pubmatic.com","criteo.com",
        "amazon-adsystem.com","tsyndicate.com","ad-maven.com","trafficstars.com","adspyglass.com","clickaine.com","adreactor.com"
    };
    /**
     * Incremented once for each request that isAd() answers with an empty 204.
     */
    static final AtomicLong adsBlocked = new AtomicLong();
    // API routes that are switched off in the app build
    private static final Pattern PAUSED = Pattern.compile("^/api/(?:chat(?:/|$)|vc(?:/|$)|voice(?:/|$)|wt(?:/|$)|presence$)");
    /**
     * image() needs an exact host match here, so subdomains of these hosts are rejected.
     */
    private static final Set<String> IMG_HOSTS = new HashSet<>(Arrays.asList(
        "s4.anilist.co","i.ytimg.com","media.kitsu.app","media.kitsu.io","image.tmdb.org","img1.ak.crunchyroll.com","cdn.myanimelist.net"));

    private final AssetManager assets;
    private final File cacheDir;
    /**
     * Holds asset paths relative to site/; for example site/js/app.js is stored as js/app.js.
     */
    private final Set<String> files = new HashSet<>();
    /**
     * The true flag selects access order, so iteration runs from least to most recently used,
     * which put() relies on. The 300-entry cap drops the eldest entry without adjusting
     * cacheBytes.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<String, Cached>(64, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Cached> e) { return size() > 300; }
    };
    /**
     * Sum of cached body lengths, read and written only under this instance's monitor.
     */
    private long cacheBytes = 0;
    /**
     * Filler-list show index and the time it was built, both guarded by aflLock.
     */
    private List<String[]> aflIndex; private long aflIndexAt; private final Object aflLock = new Object();
    /**
     * Earliest time in ms at which the next AniList call may start. It is static and guarded by
     * LocalOrigin.class, so all instances share one schedule.
     */
    private static long alNext = 0;
    /**
     * An empty key is sent as-is; a null function URL makes the art, stills, gallery and es-titles
     * routes answer their fixed fallbacks.
     */
    private String supabaseKey = "", tmdbFunctionUrl = null;

    /**
     * index() must fill files before handle() runs, because asset lookups and the single-page
     * fallback read it.
     */
    LocalOrigin(Context ctx) {
        this.assets = ctx.getAssets(); this.cacheDir = ctx.getCacheDir(); index("site");
        readConfig(); AnimexSource.attach(ctx.getApplicationContext()); OpenSubs.attach(ctx.getApplicationContext());
        Log.i(TAG, "bundled files: " + files.size() + ", TMDB via Edge Function: " + (tmdbFunctionUrl != null));
    }

    /**
     * Values are pulled out with regexes, not by running the script. The function URL is set only
     * when "tmdbFunction: true" appears: an explicit tmdbFunctionUrl wins, otherwise supabaseUrl
     * plus /functions/v1/tmdb is used. A missing file leaves the defaults in place.
     */
    private void readConfig() {
        try (InputStream in = assets.open("site/app-config.js")) {
            String js = new String(readAll(in), StandardCharsets.UTF_8);
            String url = cfg(js, "supabaseUrl"), fn = cfg(js, "tmdbFunctionUrl");
            supabaseKey = cfg(js, "supabaseKey") == null ? "" : cfg(js, "supabaseKey");
            if (Pattern.compile("tmdbFunction:\\s*true").matcher(js).find()) tmdbFunctionUrl = fn != null ? fn : (url != null ? url + "/functions/v1/tmdb" : null);
        } catch (IOException e) { Log.w(TAG, "app-config.js missing", e); }
    }
    /**
     * Returns the first quoted value after name, e.g. supabaseKey: "abc" gives abc, or null if
     * absent. The name is put into the regex unescaped, so it must contain no regex
     * metacharacters.
     */
    private static String cfg(String js, String name) { Matcher m = Pattern.compile(name + ":\\s*\"([^\"]*)\"").matcher(js); return m.find() ? m.group(1) : null; }
    /**
     * An entry whose own listing is empty is recorded as a file, so an empty directory would be
     * recorded as a file too.
     */
    private void index(String dir) {
        try { String[] list = assets.list(dir); if (list == null) return; for (String f : list) { String p = dir + "/" + f; String[] sub = assets.list(p); if (sub != null && sub.length > 0) index(p); else files.add(p.substring("site/".length())); } } catch (IOException e) { Log.w(TAG, "asset index failed", e); }
    }

    static boolean isOrigin(Uri u) { return u != null && "https".equals(u.getScheme()) && (HOST.equals(u.getHost()) || ("www." + HOST).equals(u.getHost())); }
    /**
     * The leading dot in the suffix test means x.doubleclick.net matches but notdoubleclick.net
     * does not. A null Uri or host becomes "" and never matches.
     */
    static boolean isAd(Uri u) {
        String h = u != null && u.getHost() != null ? u.getHost().toLowerCase(Locale.ROOT) : "";
        for (String a : AD_HOSTS) if (h.equals(a) || h.endsWith("." + a)) return true; return false;
    }

    /**
     * Returning null hands the request back to the WebView's own network loading. The ad check
     * comes first, so blocked hosts are never counted as served locally.
     */
    WebResourceResponse handle(WebResourceRequest req) {
        Uri u = req.getUrl();
        if (isAd(u)) { adsBlocked.incrementAndGet(); return bytes(204, "text/plain", new byte[0]); }
        if (!isOrigin(u)) return null; servedLocally.incrementAndGet();
        // A missing or empty path is treated as the root so it maps to index.html.
        String path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        // Any exception from an asset or an API handler becomes a 500 JSON answer instead of
        // propagating to the WebView.
        try {
            String method = req.getMethod() == null ? "GET" : req.getMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("/api/")) return api(path, u, method);
            String file = path.equals("/") ? "index.html" : path.substring(1);
            if (files.contains(file)) return asset(file);
            // Single-page fallback: a main-frame load or an extensionless path such as /watch/123
            // gets index.html, while a missing subresource such as /missing.png gets 404.
            if (req.isForMainFrame() || !file.contains(".")) return asset("index.html");
            return text(404, "text/plain", "not found");
        } catch (Exception e) { Log.w(TAG, "local origin error for " + path, e); return json(500, "{\"error\":\"local error\"}"); }
    }

    /**
     * The asset stream is handed to the response unread. A charset is given only for text,
     * JavaScript and JSON types. index.html and sw.js are marked no-cache so new versions are
     * picked up; every other asset is cached for a year (31536000 s) as immutable.
     */
    private WebResourceResponse asset(String file) throws IOException {
        InputStream in = assets.open("site/" + file); WebResourceResponse r = new WebResourceResponse(mime(file), mime(file).startsWith("text/") || mime(file).contains("javascript") || mime(file).contains("json") ? "utf-8" : null, in);
        Map<String,String> h = new HashMap<>(); h.put("Cache-Control", file.equals("index.html") || file.equals("sw.js") ? "no-cache" : "public, max-age=31536000, immutable");
        h.put("Access-Control-Allow-Origin", "*"); h.put("X-Content-Type-Options", "nosniff"); r.setResponseHeaders(h); return r;
    }
    /**
     * Uses the lowercased text after the last dot, so a.b.JS maps to text/javascript; names with
     * no dot or an unknown extension get application/octet-stream.
     */
    static String mime(String f) {
        String e = f.contains(".") ? f.substring(f.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (e) { case "html": return "text/html"; case "js": case "mjs": return "text/javascript"; case "css": return "text/css"; case "json": return "application/json"; case "png": return "image/png"; case "jpg": case "jpeg": return "image/jpeg"; case "webp": return "image/webp"; case "gif": return "image/gif"; case "svg": return "image/svg+xml"; case "ico": return "image/x-icon"; case "woff2": return "font/woff2"; case "woff": return "font/woff"; case "ttf": return "font/ttf"; case "txt": return "text/plain"; case "vtt": return "text/vtt"; case "m3u8": return "application/vnd.apple.mpegurl"; case "ts": return "video/mp2t"; case "mp4": return "video/mp4"; default: return "application/octet-stream"; }
    }

    /**
     * The pause check runs before the method check, so a POST to a paused route gets 503, not 404.
     * Any other non-GET gets 404.
     */
    private WebResourceResponse api(String p, Uri u, String method) throws Exception {
        if (PAUSED.matcher(p).find()) return json(503, "{\"error\":\"Chat and voice features are temporarily paused.\"}");
        if (!"GET".equals(method)) return json(404, "{\"error\":\"not found\"}");
        switch (p) {
          case "/api/es": return translate(u); case "/api/pictures": return pictures(u); case "/api/eptitles": return epTitles(u); case "/api/blangs": return json(200, "{\"audio\":[],\"subs\":[]}"); case "/api/health": return json(200, "{\"ok\":true,\"app\":true}");
          // Both storage routes use appJson(), which sets no CORS header. cacheBytes measures the
          // cache directory on disk and memoryBytes the in-memory cache.
          case "/api/app/storage": return appJson("{\"cacheBytes\":" + dirSize(cacheDir) + ",\"memoryBytes\":" + memBytes() + "}");
          case "/api/app/clear-cache": return appJson("{\"freed\":" + clearCaches() + "}");
          // max is the whole-number part of the query value, floored at 20 MiB, and defaults to
          // 150 MiB when missing or unparsable. For example, max=1048576.5 becomes 1048576 and is
          // raised to 20971520. When the directory exceeds max, all caches are cleared, not
          // trimmed down to max.
          case "/api/app/trim-cache": { long max = 157286400L; try { max = Math.max(20971520L, Long.parseLong(u.getQueryParameter("max") == null ? "" : u.getQueryParameter("max").split("\\.")[0])); } catch (NumberFormatException ignored) {} long size = dirSize(cacheDir); return appJson("{\"cacheBytes\":" + size + ",\"freed\":" + (size > max ? clearCaches() : 0) + "}"); }
          case "/api/source": return AnimexSource.source(u); case "/api/hls": return AnimexSource.relay(u); case "/api/mobile/source": return MobileMedia.source(u); case "/api/subs/search": return OpenSubs.search(u); case "/api/subs/file": return OpenSubs.file(u); case "/api/lab/source": return AniFlowLab.source(u); case "/api/lab/relay": return AniFlowLab.relay(u);
          case "/api/al": return anilist(u); case "/api/img": return image(u); case "/api/fillers": return fillers(u);
          case "/api/art": return tmdbFunction("art", u, "{\"none\":true,\"reason\":\"no-key\"}");
          case "/api/stills": return tmdbFunction("stills", u, "{\"stills\":{},\"reason\":\"no-key\"}");
          case "/api/gallery": return tmdbFunction("gallery", u, "{\"images\":[],\"posters\":[]}");
          case "/api/es-titles": return tmdbFunction("es-titles", u, "{\"titles\":{}}");
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    /**
     * The encoded query is forwarded unchanged and also forms the cache key, with a 6-hour
     * lifetime. A 200 body containing "reason" is returned but not cached. A 400 is passed
     * through, and any other status or exception answers the fallback with 200.
     */
    private WebResourceResponse tmdbFunction(String route, Uri u, String fallback) {
        if (tmdbFunctionUrl == null) return json(200, fallback);
        String q = u.getEncodedQuery() == null ? "" : u.getEncodedQuery(), target = tmdbFunctionUrl + "/" + route + (q.isEmpty() ? "" : "?" + q), key = "tmdb:" + route + "?" + q;
        Cached c = hit(key, 6 * 3600000L); if (c != null) return bytes(200, c.type, c.body);
        try { HttpURLConnection con = open(target, "GET", 20000); con.setRequestProperty("apikey", supabaseKey); int st = con.getResponseCode(); InputStream in = st >= 400 ? con.getErrorStream() : con.getInputStream(); byte[] body = in == null ? new byte[0] : readAll(in); con.disconnect(); if (st == 200) { if (!new String(body, StandardCharsets.UTF_8).contains("\"reason\"")) put(key, body, "application/json"); return bytes(200, "application/json", body); } return st == 400 ? bytes(400, "application/json", body) : json(200, fallback); } catch (Exception e) { Log.w(TAG, "tmdb function " + route + ": " + e.getMessage()); return json(200, fallback); }
    }

    /**
     * Rejects empty queries, queries over 6000 characters, and any query mentioning mutation,
     * Viewer or MediaListCollection in any case. The cache key includes the literal null when v is
     * absent, and entries live 12 hours.
     */
    private WebResourceResponse anilist(Uri u) throws Exception {
        String q = u.getQueryParameter("q"), vars = u.getQueryParameter("v"); if (q == null || q.isEmpty() || q.length() > 6000 || Pattern.compile("mutation|Viewer|MediaListCollection", Pattern.CASE_INSENSITIVE).matcher(q).find()) return json(400, "{\"error\":\"bad query\"}");
        String key = "al:" + q + "|" + vars; Cached c = hit(key, 12 * 3600000L); if (c != null) return bytes(200, c.type, c.body);
        // space AniList calls at least 700 ms apart across all instances
        long wait; synchronized (LocalOrigin.class) { wait = Math.max(0, alNext - System.currentTimeMillis()); alNext = Math.max(System.currentTimeMillis(), alNext) + 700; if (wait > 9000) return json(503, "{\"error\":\"AniList is busy, try again shortly\"}"); if (wait > 0) Thread.sleep(wait); }
        // Above, each call reserves a slot 700 ms after the previous one and sleeps while holding
        // the class lock, so concurrent callers run one after another. A slot more than 9 s away
        // answers 503, though alNext has already moved forward. An invalid v string throws here
        // and handle() turns it into 500.
        Http r = http("https://graphql.anilist.co", "POST", new JSONObject().put("query", q).put("variables", new JSONObject(vars == null || vars.isEmpty() ? "{}" : vars)).toString().getBytes(StandardCharsets.UTF_8), "application/json", 8000);
        // A 429 becomes 503; any other non-200 becomes 502 carrying the upstream body. Only 200
        // answers are cached.
        if (r.status == 429) return json(503, "{\"error\":\"AniList is busy, try again shortly\"}"); if (r.status != 200) return bytes(502, "application/json", r.body); put(key, r.body, "application/json"); return bytes(200, "application/json", r.body);
    }

    /**
     * The upstream stream is passed straight to the WebView without entering the memory cache, so
     * the connection is disconnected only on the error path. A non-200 status or a non-image
     * content type gives 502, and successful images may be cached for a week (604800 s).
     */
    private WebResourceResponse image(Uri u) throws Exception {
        Uri src = Uri.parse(u.getQueryParameter("u") == null ? "" : u.getQueryParameter("u")); if (!"https".equals(src.getScheme()) || !IMG_HOSTS.contains(src.getHost())) return json(403, "{\"error\":\"host not allowed\"}");
        HttpURLConnection c = open(src.toString(), "GET", 15000); int st = c.getResponseCode(); String type = c.getContentType() == null ? "" : c.getContentType(); if (st != 200 || !type.startsWith("image/")) { c.disconnect(); return json(502, "{\"error\":\"upstream\"}"); }
        WebResourceResponse r = new WebResourceResponse(type.split(";")[0], null, c.getInputStream()); Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "public, max-age=604800"); h.put("Access-Control-Allow-Origin", "*"); r.setResponseHeaders(h); return r;
    }

    /**
     * Worked example: "Kōtarō & Co." becomes kōtarō & co., NFKD plus mark removal gives kotaro &
     * co., and dropping non-alphanumerics gives kotaroco. uu is collapsed before ou, so shippuuden
     * becomes shippuden.
     */
    private static String norm(String x) { return Normalizer.normalize(x.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD).replaceAll("\\p{M}", "").replaceAll("&#0?39;|&amp;", "").replace("uu", "u").replace("ou", "o").replaceAll("[^a-z0-9]", ""); }
    /**
     * Takes at most 6 non-blank titles separated by |, each normalized with norm() so they compare
     * against the index columns.
     */
    private WebResourceResponse fillers(Uri u) throws Exception {
        String t = u.getQueryParameter("t") == null ? "" : u.getQueryParameter("t"); List<String> want = new ArrayList<>(); for (String x : t.split("\\|")) if (!x.trim().isEmpty() && want.size() < 6) want.add(norm(x.trim())); if (want.isEmpty()) return json(400, "{\"error\":\"titles required\"}");
        // The index fetch runs inside aflLock, so concurrent callers wait for a single rebuild.
        // Within one column the first matching row wins. No match, a fetch error or a parse error
        // all answer 200 with slug null. Episode maps are cached 6 hours per slug: manga_canon
        // maps to canon, anime_canon to anime, any class starting with mixed to mixed, and filler
        // to filler.
        String slug = null;
        // The show index is rebuilt under its own lock at most every 6 h. Each row holds
        // slug, full name, name without its trailing "(...)", and the text inside that parenthesis
        // (or null). All rows are tried on the full name before the shorter forms. Unknown row
        // classes become JSON null.
        try { synchronized (aflLock) { if (aflIndex == null || System.currentTimeMillis() - aflIndexAt > 6 * 3600000L) { String html = httpText("https://www.animefillerlist.com/shows"); List<String[]> out = new ArrayList<>(); Matcher m = Pattern.compile("<a href=\"/shows/([^\"]+)\">([^<]+)</a>").matcher(html); while (m.find()) { String name = m.group(2).replaceAll("&#0?39;", "'").replace("&amp;", "&"); Matcher alt = Pattern.compile("\\(([^)]+)\\)\\s*$").matcher(name); out.add(new String[]{ m.group(1), norm(name), norm(name.replaceAll("\\s*\\([^)]*\\)\\s*$", "")), alt.find() ? norm(alt.group(1)) : null }); } aflIndex = out; aflIndexAt = System.currentTimeMillis(); } } for (int i = 1; i <= 3 && slug == null; i++) for (String[] x : aflIndex) if (x[i] != null && want.contains(x[i])) { slug = x[0]; break; } if (slug == null) return json(200, "{\"slug\":null,\"eps\":{}}"); String key = "afl:" + slug; Cached c = hit(key, 6 * 3600000L); if (c != null) return bytes(200, c.type, c.body); String html = httpText("https://www.animefillerlist.com/shows/" + slug); JSONObject eps = new JSONObject(); Matcher m = Pattern.compile("<tr class=\"([a-z_/]+)[^\"]*\" id=\"eps-(\\d+)\"").matcher(html); while (m.find()) { String k = m.group(1); Object v = k.equals("manga_canon") ? "canon" : k.equals("anime_canon") ? "anime" : k.startsWith("mixed") ? "mixed" : k.equals("filler") ? "filler" : JSONObject.NULL; eps.put(m.group(2), v); } byte[] out = new JSONObject().put("slug", slug).put("source", "https://www.animefillerlist.com/shows/" + slug).put("eps", eps).toString().getBytes(StandardCharsets.UTF_8); put(key, out, "application/json"); return bytes(200, "application/json", out);
        } catch (Exception e) { return json(200, "{\"slug\":null,\"eps\":{}}"); }
    }
    /**
     * Input is cut to 1800 characters and then to 40 trimmed non-blank lines. Those lines are sent
     * as one newline-joined request, and the answer's segment texts are concatenated and split
     * back. Trailing empty lines beyond the expected count are dropped; any other mismatch answers
     * out null. For example, Hello, a blank line and World send two lines and must return two.
     * Results are cached for 30 days.
     */
    private WebResourceResponse translate(Uri u) {
        String q = u.getQueryParameter("q") == null ? "" : u.getQueryParameter("q"); if (q.length() > 1800) q = q.substring(0, 1800); List<String> lines = new ArrayList<>(); for (String s : q.split("\n")) if (!s.trim().isEmpty() && lines.size() < 40) lines.add(s.trim()); if (lines.isEmpty()) return json(400, "{\"error\":\"q required\"}"); String key = "es:" + String.join("\n", lines); Cached c = hit(key, 30 * 24 * 3600000L); if (c != null) return bytes(200, c.type, c.body);
        try { String raw = httpText("https://translate.googleapis.com/translate_a/single?client=gtx&sl=en&tl=es&dt=t&q=" + URLEncoder.encode(String.join("\n", lines), "UTF-8")); JSONArray segs = new JSONArray(raw).getJSONArray(0); StringBuilder sb = new StringBuilder(); for (int k = 0; k < segs.length(); k++) sb.append(segs.getJSONArray(k).optString(0, "")); String[] parts = sb.toString().split("\n", -1); List<String> out = new ArrayList<>(); for (String s : parts) out.add(s.trim()); while (!out.isEmpty() && out.get(out.size() - 1).isEmpty() && out.size() > lines.size()) out.remove(out.size() - 1); if (out.size() != lines.size()) throw new IllegalStateException("line count changed"); byte[] body = new JSONObject().put("out", new JSONArray(out)).toString().getBytes(StandardCharsets.UTF_8); put(key, body, "application/json"); return bytes(200, "application/json", body);
        } catch (Exception e) { return json(200, "{\"out\":null}"); }
    }
    /**
     * The id must be 1 to 9 digits; a page that is not 1 to 3 digits becomes 1. Titles are kept
     * only for positive episode numbers, under 200 characters and not just Episode N. next mirrors
     * has_next_page, and results are cached 12 hours per id and page.
     */
    private WebResourceResponse epTitles(Uri u) {
        String mal = u.getQueryParameter("mal"), page = u.getQueryParameter("page"); if (mal == null || !mal.matches("\\d{1,9}")) return json(400, "{\"error\":\"mal id required\"}"); if (page == null || !page.matches("\\d{1,3}")) page = "1"; String key = "jke:" + mal + ":" + page; Cached c = hit(key, 12 * 3600000L); if (c != null) return bytes(200, c.type, c.body);
        try { JSONObject j = new JSONObject(httpText("https://api.jikan.moe/v4/anime/" + mal + "/episodes?page=" + page)); JSONArray data = j.optJSONArray("data"); JSONObject eps = new JSONObject(); for (int i = 0; data != null && i < data.length(); i++) { JSONObject x = data.getJSONObject(i); int n = x.optInt("mal_id", 0); String t = x.optString("title", "").trim(); if (n > 0 && !t.isEmpty() && t.length() < 200 && !t.matches("(?i)episode\\s*\\d+")) eps.put(String.valueOf(n), t); } JSONObject pg = j.optJSONObject("pagination"); byte[] out = new JSONObject().put("eps", eps).put("next", pg != null && pg.optBoolean("has_next_page")).toString().getBytes(StandardCharsets.UTF_8); put(key, out, "application/json"); return bytes(200, "application/json", out);
        } catch (Exception e) { return json(200, "{\"eps\":{},\"next\":false}"); }
    }
    /**
     * Keeps at most 30 URLs. For each picture it prefers the large webp URL, then the large jpg
     * URL, then the plain jpg URL, and skips pictures with none. Results are cached 6 hours.
     */
    private WebResourceResponse pictures(Uri u) {
        String mal = u.getQueryParameter("mal"); if (mal == null || !mal.matches("\\d+")) return json(400, "{\"error\":\"mal id required\"}"); String key = "jk:" + mal; Cached c = hit(key, 6 * 3600000L); if (c != null) return bytes(200, c.type, c.body);
        try { JSONArray data = new JSONObject(httpText("https://api.jikan.moe/v4/anime/" + mal + "/pictures")).optJSONArray("data"); JSONArray imgs = new JSONArray(); for (int i = 0; data != null && i < data.length() && imgs.length() < 30; i++) { JSONObject x = data.getJSONObject(i); JSONObject w = x.optJSONObject("webp"), j = x.optJSONObject("jpg"); String picUrl = w != null && !w.optString("large_image_url").isEmpty() ? w.optString("large_image_url") : (j != null ? (j.optString("large_image_url").isEmpty() ? j.optString("image_url") : j.optString("large_image_url")) : ""); if (!picUrl.isEmpty()) imgs.put(picUrl); } byte[] body = new JSONObject().put("images", imgs).toString().getBytes(StandardCharsets.UTF_8); put(key, body, "application/json"); return bytes(200, "application/json", body);
        } catch (Exception e) { return json(200, "{\"images\":[]}"); }
    }

    /**
     * get() on an access-order map moves the entry to most-recent, so it needs the monitor.
     * Expired entries are ignored but stay until they are overwritten or evicted.
     */
    private synchronized Cached hit(String k, long ttl) { Cached c = cache.get(k); return c != null && System.currentTimeMillis() - c.at < ttl ? c : null; }
    // evicts least recently used entries (never the new one) until the byte budget fits
    private synchronized void put(String k, byte[] b, String type) { Cached old = cache.put(k, new Cached(System.currentTimeMillis(), b, type)); cacheBytes += b.length - (old == null ? 0 : old.body.length); Iterator<Map.Entry<String, Cached>> it = cache.entrySet().iterator(); while (cacheBytes > CACHE_BYTES && it.hasNext()) { Map.Entry<String, Cached> e = it.next(); if (e.getKey().equals(k)) continue; cacheBytes -= e.getValue().body.length; it.remove(); } if (cache.size() >= 300) { cacheBytes = 0; for (Cached c : cache.values()) cacheBytes += c.body.length; } }
    /**
     * Reports only the in-memory cache total, not the disk cache.
     */
    private synchronized long memBytes() { return cacheBytes; }
    /**
     * The memory cache is emptied first, then the disk size is measured, the hook runs, and every
     * child of cacheDir whose name does not start with WebView is deleted. After a 400 ms wait the
     * size is measured again, and the difference is clamped at 0 in case files grew meanwhile.
     */
    private long clearCaches() { synchronized (this) { cache.clear(); cacheBytes = 0; } long before = dirSize(cacheDir); Runnable r = clearWebCache; if (r != null) r.run(); File[] kids = cacheDir.listFiles(); if (kids != null) for (File f : kids) if (!f.getName().startsWith("WebView")) deleteTree(f); try { Thread.sleep(400); } catch (InterruptedException ignored) {} return Math.max(0, before - dirSize(cacheDir)); }
    /**
     * Recursive byte total; a null or missing file counts 0, and unreadable directories add
     * nothing.
     */
    private static long dirSize(File f) { if (f == null || !f.exists()) return 0; if (f.isFile()) return f.length(); long n = 0; File[] kids = f.listFiles(); if (kids != null) for (File k : kids) n += dirSize(k); return n; }
    /**
     * The file in dir that keeps what url answered, named by a hash of the URL; keep() writes it.
     */
    static File kept(File dir, String url) { return new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString()); }
    /**
     * Creates missing parent directories, overwrites any existing file and returns the same array
     * so callers can keep and return in one step.
     */
    static byte[] keep(File f, byte[] b) throws IOException { f.getParentFile().mkdirs(); try (OutputStream o = new FileOutputStream(f)) { o.write(b); } return b; }
    /**
     * Deletes children before their directory; failed deletions are ignored.
     */
    private static void deleteTree(File f) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteTree(k); f.delete(); }
    /**
     * Unlike bytes(), this response carries no CORS header.
     */
    private static WebResourceResponse appJson(String body) { Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "no-store"); return new WebResourceResponse("application/json", "utf-8", 200, "OK", h, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))); }
    // the origin is served from assets, so never reach it over the network
    static HttpURLConnection open(String url, String method, int timeout) throws IOException { if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().endsWith(HOST)) { networkHitsForOrigin.incrementAndGet(); throw new IOException("refusing to contact " + HOST); } HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(timeout); c.setReadTimeout(timeout); c.setInstanceFollowRedirects(true); c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept", "*/*"); return c; }
    /**
     * A body is written only when one is given, which also switches the request to output mode.
     * Statuses of 400 and above read the error stream, and a null stream yields an empty body. The
     * connection is always disconnected once the body is read.
     */
    static Http http(String url, String method, byte[] body, String type, int timeout) throws IOException { HttpURLConnection c = open(url, method, timeout); if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", type); try (OutputStream o = c.getOutputStream()) { o.write(body); } } Http r = new Http(); r.status = c.getResponseCode(); InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream(); r.body = in == null ? new byte[0] : readAll(in); c.disconnect(); return r; }
    /**
     * GET with a 15 s timeout; any status other than 200 throws, so callers fall into their catch
     * blocks.
     */
    static String httpText(String url) throws IOException { Http r = http(url, "GET", null, null, 15000); if (r.status != 200) throw new IOException("upstream " + r.status); return new String(r.body, StandardCharsets.UTF_8); }
    /**
     * Reads in 16 KiB chunks until read() returns 0 or less, then closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); in.close(); return o.toByteArray(); }
    /**
     * Every response built here is marked no-store and allows any origin, with reason text from
     * reason().
     */
    static WebResourceResponse bytes(int status, String type, byte[] body) { return new WebResourceResponse(type, "utf-8", status, reason(status), headers(), new ByteArrayInputStream(body)); }
    static WebResourceResponse json(int status, String body) { return bytes(status, "application/json", body.getBytes(StandardCharsets.UTF_8)); }
    private static WebResourceResponse text(int status, String type, String body) { return bytes(status, type, body.getBytes(StandardCharsets.UTF_8)); }
    private static Map<String, String> headers() { Map<String, String> h = new HashMap<>(); h.put("Cache-Control", "no-store"); h.put("Access-Control-Allow-Origin", "*"); return h; }
    /**
     * Codes not listed, such as the 204 for blocked ads, get the text Status.
     */
    private static String reason(int s) { switch (s) { case 200: return "OK"; case 201: return "Created"; case 202: return "Accepted"; case 400: return "Bad Request"; case 401: return "Unauthorized"; case 403: return "Forbidden"; case 404: return "Not Found"; case 429: return "Too Many Requests"; case 500: return "Internal Server Error"; case 502: return "Bad Gateway"; case 503: return "Service Unavailable"; default: return "Status"; } }
    /**
     * at is the store time in ms, compared against each route's lifetime in hit().
     */
    private static final class Cached { final long at; final byte[] body; final String type; Cached(long at, byte[] body, String type) { this.at = at; this.body = body; this.type = type; } }
    /**
     * http() fills status from the response code and body from the response or error stream.
     */
    static final class Http { byte[] body; int status; }
}
