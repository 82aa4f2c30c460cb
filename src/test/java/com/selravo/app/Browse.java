package com.selravo.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The WebView's part, for trying the app: starts MainActivity, requests the URL it loaded as a
 * main-frame GET, then each URL in -Durls (space-separated) with -Dmethod (default GET), through
 * its WebViewClient, and prints each answer. Plain `mvn test` does not run it; the tests use its
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Browse {
    @Test public void browse() throws IOException {
        WebView web = start(); print(web, "GET", shadowOf(web).getLastLoadedUrl(), true);
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) if (!url.isEmpty()) print(web, System.getProperty("method", "GET"), url, false);
    }

    private static void print(WebView web, String method, String url, boolean mainFrame) throws IOException {
        WebResourceResponse r = request(web, method, url, mainFrame); if (r == null) { System.out.println(method + " " + url + " -> network"); return; }
        byte[] b = body(r); String type = r.getMimeType(); System.out.println(method + " " + url + " -> " + r.getStatusCode() + " " + type);
        System.out.println(type.startsWith("text/") || type.matches(".*(json|javascript|mpegurl|xml).*") ? new String(b, StandardCharsets.UTF_8) : "<" + b.length + " bytes>");
    }

    /** Starts MainActivity and gives its WebView. */
    static WebView start() { return (WebView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content)).getChildAt(0); }

    /** What the activity's WebViewClient answers for the request; null sends it to the network. */
    static WebResourceResponse request(WebView web, String method, String url, boolean mainFrame) {
        Uri u = Uri.parse(url);
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    /** A GET of the local origin's path, as the page makes it. */
    static WebResourceResponse get(WebView web, String path) { return request(web, "GET", LocalOrigin.ORIGIN + path, false); }
    static byte[] body(WebResourceResponse r) throws IOException { return r.getData().readAllBytes(); }
    static String text(WebResourceResponse r) throws IOException { return new String(body(r), StandardCharsets.UTF_8); }
}
