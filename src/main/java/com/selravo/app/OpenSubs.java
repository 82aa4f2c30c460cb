/*
 * Answers the page's two subtitle routes. search() builds a path-style query (optional episode,
 * lower-cased title, language), keeps only srt rows and points each row's download link at the
 * local file route. file() then fetches that gzipped SRT, turns it into WebVTT and keeps the
 * result under the folder attach() sets. file() builds its kept path from dir, so attach() has to
 * run before any file request. A failed search answers 200 with an empty list, while a failed file
 * answers 502.
 */
package com.selravo.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subtitle search through OpenSubtitles' keyless REST search, and its files as WebVTT, kept in the
 * app's cache folder.
 */
final class OpenSubs {
    private static final String SEARCH = "https://rest.opensubtitles.org/search/";
    /**
     * Null until attach() runs; names the subs folder inside the app's cache folder.
     */
    private static volatile File dir;

    private OpenSubs() {}
    static void attach(Context ctx) { dir = new File(ctx.getCacheDir(), "subs"); }

    /**
     * q is required, ep optional digits and lang defaults to "eng"; only srt rows are listed.
     */
    static WebResourceResponse search(Uri u) {
        // A q of only spaces counts as missing. An ep that isn't all digits is dropped from the
        // query rather than refused.
        String q = u.getQueryParameter("q"), ep = u.getQueryParameter("ep"), lang = u.getQueryParameter("lang"); if (q == null || q.trim().isEmpty()) return LocalOrigin.json(400, "{\"error\":\"q required\"}");
        // The segments go in a fixed order. For q "Harbor Lights", ep 2 and no lang, the path
        // after SEARCH is episode-2/query-harbor%20lights/sublanguageid-eng. The X-User-Agent
        // header goes with every search.
        try { HttpURLConnection c = LocalOrigin.open(SEARCH + (ep != null && ep.matches("\\d+") ? "episode-" + ep + "/" : "") + "query-" + Uri.encode(q.trim().toLowerCase(Locale.ROOT)) + "/sublanguageid-" + (lang == null || lang.isEmpty() ? "eng" : Uri.encode(lang)), "GET", 15000); c.setRequestProperty("X-User-Agent", LocalOrigin.UA);
            // A non-200 code is thrown, so the catch below turns it into the empty list rather
            // than an error status.
            if (c.getResponseCode() != 200) throw new IOException("upstream " + c.getResponseCode()); JSONArray rows = new JSONArray(new String(LocalOrigin.readAll(c.getInputStream()), StandardCharsets.UTF_8)), subs = new JSONArray(); c.disconnect();
            // SubFormat is compared ignoring case. Each download link is URL-encoded into u= of
            // /api/subs/file, so the page never calls the download host itself. A row lacking
            // SubDownloadLink makes getString throw, and the whole search then answers an empty
            // list.
            for (int i = 0; i < rows.length(); i++) { JSONObject x = rows.getJSONObject(i); if ("srt".equalsIgnoreCase(x.optString("SubFormat"))) subs.put(new JSONObject().put("name", x.optString("SubFileName")).put("lang", x.optString("SubLanguageID")).put("url", LocalOrigin.ORIGIN + "/api/subs/file?u=" + URLEncoder.encode(x.getString("SubDownloadLink"), "UTF-8"))); }
            return LocalOrigin.bytes(200, "application/json", new JSONObject().put("subs", subs).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { return LocalOrigin.json(200, "{\"subs\":[]}"); }
    }

    /**
     * Fetches the gzipped SRT at u once, keeps it as WebVTT and answers from the kept file.
     */
    static WebResourceResponse file(Uri u) {
        // The kept file is derived from the download URL, so one link always maps to one file and
        // is fetched only once.
        String url = u.getQueryParameter("u"); if (url == null || url.isEmpty()) return LocalOrigin.json(400, "{\"error\":\"u required\"}"); File f = LocalOrigin.kept(dir, url);
        try { if (f.isFile()) return LocalOrigin.bytes(200, LocalOrigin.mime("subs.vtt"), LocalOrigin.readAll(new FileInputStream(f)));
            LocalOrigin.Http r = LocalOrigin.http(url, "GET", null, null, 15000); if (r.status != 200) throw new IOException("upstream " + r.status);
            // The body has to be gzip; a plain body makes GZIPInputStream throw an IOException,
            // which gives 502.
            String srt = new String(LocalOrigin.readAll(new GZIPInputStream(new ByteArrayInputStream(r.body))), StandardCharsets.UTF_8);
            // The header and a blank line go first. CRLF becomes LF, and the SRT comma before
            // milliseconds becomes a dot, so 00:00:01,000 gives 00:00:01.000. Only the converted
            // text is kept, so a later hit skips the conversion.
            return LocalOrigin.bytes(200, LocalOrigin.mime("subs.vtt"), LocalOrigin.keep(f, ("WEBVTT\n\n" + srt.replace("\r\n", "\n").replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2")).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) { return LocalOrigin.json(502, "{\"error\":\"upstream\"}"); }
    }
}
