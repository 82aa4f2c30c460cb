/*
 * Follows an episode from its source list through the HLS relay down to a segment, and a subtitle
 * from search to WebVTT, each as the page would request it from the local origin. Expected URLs
 * come from local(), which must encode the CDN URLs exactly as the app's URLEncoder does. That
 * holds for these URLs because they contain only letters, digits, '/', ':', '.' and '-'.
 * cacheBytes readings show which relay keeps files on disk: Animex's relay keeps segments, while
 * the lab relay and the clear route leave none.
 */
package com.selravo.app;

import static com.selravo.app.Browse.get;
import static com.selravo.app.Browse.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16 to 21: stream sources with their HLS relays, and subtitles. */
@RunWith(RobolectricTestRunner.class)
public class StreamsAndSubtitlesTest {
    private static final String CDN = "https://cdn.example/";
    private WebView web;

    @Before public void start() { web = Browse.start(); }

    private JSONObject json(String path) throws Exception { return new JSONObject(text(get(web, path))); }
    private String firstSource(String path) throws Exception { return json(path).getJSONArray("sources").getJSONObject(0).getString("url"); }
    /**
     * Uri.encode is used here in place of URLEncoder; both give the same text only for URLs
     * without spaces or characters they treat differently.
     */
    private static String local(String route, String url) { return LocalOrigin.ORIGIN + route + Uri.encode(url); }
    private long cacheBytes() throws Exception { return json("/api/app/storage").getLong("cacheBytes"); }

    @Test public void answersAnEpisodesSourcesThroughTheRelay() throws Exception {
        // A source's url is /api/hls on the local origin with the CDN URL encoded after u=. An id
        // that isn't digits gives 400, and an episode the provider lacks gives 502.
        assertEquals(local("/api/hls?u=", CDN + "animex/1001/2/master.m3u8"), firstSource("/api/source?id=1001&ep=2"));
        assertEquals(400, get(web, "/api/source?id=x&ep=2").getStatusCode());
        assertEquals(502, get(web, "/api/source?id=1001&ep=99").getStatusCode());
    }

    @Test public void relaysPlaylistsAndKeepsSegmentsInTheCacheFolder() throws Exception {
        WebResourceResponse master = get(web, "/api/hls?u=" + Uri.encode(CDN + "animex/1001/2/master.m3u8"));
        assertEquals("application/vnd.apple.mpegurl", master.getMimeType());
        assertTrue(text(master).contains("\n" + local("/api/hls?u=", CDN + "animex/1001/2/720/index.m3u8") + "\n"));
        String media = text(get(web, "/api/hls?u=" + Uri.encode(CDN + "animex/1001/2/720/index.m3u8")));
        // In the media playlist, ../key.bin resolves one folder up to .../2/key.bin inside the URI
        // attribute, which keeps its quotes.
        assertTrue(media.contains("URI=\"" + local("/api/hls?u=", CDN + "animex/1001/2/key.bin") + "\""));
        assertTrue(media.contains("\n" + local("/api/hls?u=", CDN + "animex/1001/2/720/seg1.ts") + "\n"));
        WebResourceResponse segment = get(web, "/api/hls?u=" + Uri.encode(CDN + "animex/1001/2/720/seg1.ts"));
        assertEquals("video/mp2t", segment.getMimeType()); assertEquals(4096, Browse.body(segment).length);
        // The segment goes out as video/mp2t with 4096 bytes, and the same 4096 bytes now lie in
        // the cache folder.
        assertEquals(4096, cacheBytes());
        // Clearing frees exactly those kept bytes and leaves the cache at 0.
        assertEquals(4096, json("/api/app/clear-cache").getLong("freed")); assertEquals(0, cacheBytes());
        assertEquals(400, get(web, "/api/hls").getStatusCode());
        // A missing u gives 400. A fetch of a file the local host doesn't serve gives 502.
        assertEquals(502, get(web, "/api/hls?u=" + Uri.encode("https://localsite.example/x.ts")).getStatusCode());
    }

    @Test public void mobileSourceFallsBackToTheLab() throws Exception {
        // Show 1001 has Animex sources, so mobile keeps the /api/hls route. For 1002 Animex's
        // answer isn't 200, so the lab's /api/lab/relay route is used.
        assertEquals(local("/api/hls?u=", CDN + "animex/1001/1/master.m3u8"), firstSource("/api/mobile/source?id=1001&ep=1"));
        assertEquals(local("/api/lab/relay?u=", CDN + "aniflow/1002/1/master.m3u8"), firstSource("/api/mobile/source?id=1002&ep=1"));
    }

    @Test public void labSourceAndItsRelayKeepNoFiles() throws Exception {
        String master = firstSource("/api/lab/source?id=1002&ep=3");
        assertEquals(local("/api/lab/relay?u=", CDN + "aniflow/1002/3/master.m3u8"), master);
        assertTrue(text(get(web, master.substring(LocalOrigin.ORIGIN.length()))).contains(local("/api/lab/relay?u=", CDN + "aniflow/1002/3/360/index.m3u8")));
        assertEquals(4096, Browse.body(get(web, "/api/lab/relay?u=" + Uri.encode(CDN + "aniflow/1002/3/360/seg0.ts"))).length);
        // The lab relay is given no folder, so after a playlist and a segment the cache still
        // holds 0 bytes.
        assertEquals(0, cacheBytes());
    }

    @Test public void searchesSubtitlesAndServesAnEpisodesFileAsWebVtt() throws Exception {
        JSONArray subs = json("/api/subs/search?q=Harbor%20Lights&ep=2").getJSONArray("subs"); JSONObject sub = subs.getJSONObject(0);
        // Search keeps only srt rows, so episode 2 yields exactly one entry.
        assertEquals(1, subs.length());
        assertEquals("Harbor Lights - 2.srt", sub.getString("name"));
        WebResourceResponse vtt = get(web, sub.getString("url").substring(LocalOrigin.ORIGIN.length()));
        assertEquals("text/vtt", vtt.getMimeType());
        // The first 55 characters: the header, a blank line, and the first cue with its comma
        // times turned into dots.
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:04.000\nA Storm at Sea\n", text(vtt).substring(0, 55));
        // The converted file is kept, so the cache holds more than the 55 checked characters.
        assertTrue(cacheBytes() > 55);
    }

    @Test public void subtitleErrors() throws Exception {
        // No q gives 400, and an unknown title gives an empty list with 200. No u gives 400, and a
        // download the upstream can't serve gives 502.
        assertEquals(400, get(web, "/api/subs/search?ep=1").getStatusCode());
        assertEquals(0, json("/api/subs/search?q=Nothing").getJSONArray("subs").length());
        assertEquals(400, get(web, "/api/subs/file").getStatusCode());
        assertEquals(502, get(web, "/api/subs/file?u=" + Uri.encode("https://dl.opensubtitles.org/en/download/src-api/filead/9-1-eng-srt.gz")).getStatusCode());
    }
}
