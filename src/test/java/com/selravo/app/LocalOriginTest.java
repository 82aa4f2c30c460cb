/*
 * Checks, through the WebViewClient of a freshly started MainActivity, what the local origin
 * answers on its own. The areas are the start page and bundled files with their cache headers, ad
 * hosts and foreign hosts, the small JSON routes, and the storage, clear and trim routes that work
 * on the cache folder. The @Before method gives each test a new activity. Tests that touch storage
 * first write sized files under the cache folder, then compare the routes' byte counts with those
 * sizes.
 */
package com.selravo.app;

import static com.selravo.app.Browse.get;
import static com.selravo.app.Browse.request;
import static com.selravo.app.Browse.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 8: the page, the bundled site, ad blocking and the local /api routes. */
@RunWith(RobolectricTestRunner.class)
public class LocalOriginTest {
    private WebView web;
    /**
     * The activity's cache folder, where file() creates entries for the storage routes to count.
     */
    private File cache;

    @Before public void start() { web = Browse.start(); cache = web.getContext().getCacheDir(); }

    private static JSONObject json(WebResourceResponse r) throws Exception { return new JSONObject(text(r)); }
    /**
     * Makes a file of exactly size bytes by setting its length, without writing data. Parent
     * folders are made first, so names such as "a/b.bin" work.
     */
    private void file(String name, long size) throws IOException { File f = new File(cache, name); f.getParentFile().mkdirs(); try (RandomAccessFile o = new RandomAccessFile(f, "rw")) { o.setLength(size); } }

    @Test public void opensTheBundledPage() throws Exception {
        assertEquals("https://localsite.example/", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse r = request(web, "GET", shadowOf(web).getLastLoadedUrl(), true);
        // The page must not be cached, unlike the bundled script below, which is marked immutable
        // for a year (31536000 seconds).
        assertEquals("text/html", r.getMimeType()); assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(text(r).contains("<script src=\"/app-config.js\">"));
    }

    @Test public void servesSiteFilesClientRoutesAndMissingFiles() throws Exception {
        WebResourceResponse config = get(web, "/app-config.js");
        assertEquals("text/javascript", config.getMimeType()); assertTrue(text(config).contains("tmdbFunction: true"));
        assertEquals("public, max-age=31536000, immutable", config.getResponseHeaders().get("Cache-Control"));
        assertTrue(text(get(web, "/some/route")).contains("/app-config.js"));
        assertTrue(text(request(web, "GET", "https://www.localsite.example/shows/x.1", true)).contains("/app-config.js"));
        assertEquals(404, get(web, "/missing.css").getStatusCode());
    }

    @Test public void blocksAdHostsAndLeavesOtherHostsToTheNetwork() throws Exception {
        // Host matching ignores case and covers subdomains of an ad host, but not a host that only
        // ends in the same letters. A null answer leaves the request to the network, as happens
        // for plain http on the local host.
        WebResourceResponse ad = request(web, "GET", "https://ads.DoubleClick.net/x.js", false);
        assertEquals(204, ad.getStatusCode()); assertEquals(0, Browse.body(ad).length);
        assertNull(request(web, "GET", "https://notdoubleclick.net/", false));
        assertNull(request(web, "GET", "http://localsite.example/", true));
    }

    @Test public void answersHealthAndLanguages() throws Exception {
        assertTrue(json(get(web, "/api/health")).getBoolean("app"));
        assertEquals(0, json(get(web, "/api/blangs")).getJSONArray("subs").length());
    }

    @Test public void pausedAndUnknownRoutesAndOtherMethods() {
        // Chat and presence answer 503. A path below presence, a POST to a GET-only route and an
        // unknown route all give 404.
        assertEquals(503, request(web, "POST", LocalOrigin.ORIGIN + "/api/chat/send", false).getStatusCode());
        assertEquals(503, get(web, "/api/presence").getStatusCode());
        assertEquals(404, get(web, "/api/presence/x").getStatusCode());
        assertEquals(404, request(web, "POST", LocalOrigin.ORIGIN + "/api/health", false).getStatusCode());
        assertEquals(404, get(web, "/api/nothing").getStatusCode());
    }

    @Test public void reportsStorageOnDiskAndInMemory() throws Exception {
        file("a/b.bin", 1000); file("c.bin", 500);
        // 1000 + 500 bytes in two folders gives 1500, so cacheBytes counts files in subfolders
        // too.
        assertEquals(1500, json(get(web, "/api/app/storage")).getLong("cacheBytes"));
        // The test expects memoryBytes to equal the length of the one /api/es answer fetched just
        // before it.
        assertEquals(Browse.body(get(web, "/api/es?q=Good%20morning")).length, json(get(web, "/api/app/storage")).getLong("memoryBytes"));
    }

    @Test public void clearsCachesButLeavesWebViewEntriesToTheWebView() throws Exception {
        file("a/b.bin", 1000); file("WebView/Default/x", 700);
        // freed counts only the 1000 bytes outside WebView/, and that folder's file is left. The
        // WebView's own cache is cleared through clearWebCache, disk files included.
        assertEquals(1000, json(get(web, "/api/app/clear-cache")).getLong("freed"));
        assertFalse(new File(cache, "a").exists()); assertTrue(new File(cache, "WebView/Default/x").exists());
        assertTrue(shadowOf(web).wasClearCacheCalled()); assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
    }

    @Test public void trimsTheCacheOnlyPastMax() throws Exception {
        // 21 MiB: 21L << 20 = 22020096 bytes.
        file("big.bin", 21L << 20);
        // A fractional max is accepted. 20971520.9 is just over 20 MiB, the cache holds 21 MiB, so
        // the file goes and freed is the whole 22020096. cacheBytes reports the size found before
        // trimming.
        JSONObject r = json(get(web, "/api/app/trim-cache?max=20971520.9"));
        assertEquals(21L << 20, r.getLong("cacheBytes")); assertEquals(21L << 20, r.getLong("freed"));
        assertFalse(new File(cache, "big.bin").exists());
    }

    @Test public void trimCacheRaisesMaxToItsFloorAndDefaultsWhenUnparseable() throws Exception {
        file("small.bin", 1L << 20);
        // max=1 is raised to a floor, so a 1 MiB cache frees nothing. An unparseable max takes a
        // default under which even 22 MiB frees nothing.
        assertEquals(0, json(get(web, "/api/app/trim-cache?max=1")).getLong("freed"));
        file("big.bin", 21L << 20);
        assertEquals(0, json(get(web, "/api/app/trim-cache?max=lots")).getLong("freed"));
        assertTrue(new File(cache, "big.bin").exists());
    }
}
