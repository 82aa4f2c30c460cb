package com.selravo.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An episode's streams from the Animex provider, and the HLS relay that serves them through the
 * local origin. Relayed files other than playlists are kept in the app's cache folder. sources(),
 * relay() and rewrite() serve AniFlowLab too.
 */
final class AnimexSource {
    static final String API = "https://animex.example";
    private static final Pattern URIS = Pattern.compile("(?m)^([^#\\s][^\\r\\n]*)|URI=\"([^\"]*)\"");
    private static volatile File dir;

    private AnimexSource() {}
    static void attach(Context ctx) { dir = new File(ctx.getCacheDir(), "hls"); }
    static WebResourceResponse source(Uri u) { return sources(API, u, "/api/hls?u="); }
    static WebResourceResponse relay(Uri u) { return relay(u, "/api/hls?u=", dir); }

    /**
     * Asks api for the episode and points each source's url at route on the local origin.
     */
    static WebResourceResponse sources(String api, Uri u, String route) {
        String id = u.getQueryParameter("id"), ep = u.getQueryParameter("ep"); if (id == null || ep == null || !id.matches("\\d+") || !ep.matches("\\d+")) return LocalOrigin.json(400, "{\"error\":\"id and ep required\"}");
        try { JSONArray in = new JSONObject(LocalOrigin.httpText(api + "/api/episode?id=" + id + "&ep=" + ep)).getJSONArray("sources"), out = new JSONArray(); for (int i = 0; i < in.length(); i++) { JSONObject s = in.getJSONObject(i); out.put(new JSONObject().put("url", LocalOrigin.ORIGIN + route + URLEncoder.encode(s.getString("url"), "UTF-8")).put("quality", s.optString("quality"))); } return LocalOrigin.bytes(200, "application/json", new JSONObject().put("sources", out).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { return LocalOrigin.json(502, "{\"error\":\"upstream\"}"); }
    }

    /**
     * Fetches u; a playlist is rewritten to route, anything else is kept in keep (when not null)
     * and answered from there the next time.
     */
    static WebResourceResponse relay(Uri u, String route, File keep) {
        String url = u.getQueryParameter("u"); Uri src = Uri.parse(url == null ? "" : url); if (src.getHost() == null || !("https".equals(src.getScheme()) || "http".equals(src.getScheme()))) return LocalOrigin.json(400, "{\"error\":\"u required\"}");
        String type = LocalOrigin.mime(src.getPath() == null ? "" : src.getPath()); File f = keep == null ? null : LocalOrigin.kept(keep, url);
        try { if (f != null && f.isFile()) return LocalOrigin.bytes(200, type, LocalOrigin.readAll(new FileInputStream(f)));
            LocalOrigin.Http r = LocalOrigin.http(url, "GET", null, null, 15000); if (r.status != 200) return LocalOrigin.json(502, "{\"error\":\"upstream\"}");
            if (new String(r.body, 0, Math.min(7, r.body.length), StandardCharsets.UTF_8).equals("#EXTM3U")) return LocalOrigin.bytes(200, "application/vnd.apple.mpegurl", rewrite(new String(r.body, StandardCharsets.UTF_8), url, route).getBytes(StandardCharsets.UTF_8));
            return LocalOrigin.bytes(200, type, f == null ? r.body : LocalOrigin.keep(f, r.body));
        } catch (IOException e) { return LocalOrigin.json(502, "{\"error\":\"upstream\"}"); }
    }

    /**
     * Resolves every URI line and URI="..." attribute against the playlist's URL and points it
     * back at route.
     */
    static String rewrite(String m3u, String base, String route) throws IOException {
        Matcher m = URIS.matcher(m3u); StringBuffer sb = new StringBuffer(); URI from = URI.create(base);
        while (m.find()) { String ref = m.group(1) != null ? m.group(1).trim() : m.group(2), local = LocalOrigin.ORIGIN + route + URLEncoder.encode(from.resolve(ref).toString(), "UTF-8"); m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? local : "URI=\"" + local + "\"")); }
        m.appendTail(sb); return sb.toString();
    }
}
