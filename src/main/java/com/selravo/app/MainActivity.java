package com.selravo.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's one screen: a WebView on the local origin, whose requests LocalOrigin answers.
 */
public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LocalOrigin origin = new LocalOrigin(this); WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) { return origin.handle(req); }
        });
        // handle() runs off the UI thread, and the WebView may only be touched on it
        LocalOrigin.clearWebCache = () -> runOnUiThread(() -> web.clearCache(true));
        setContentView(web); web.loadUrl(LocalOrigin.ORIGIN + "/");
    }
}
