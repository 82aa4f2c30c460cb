package com.selravo.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

/**
 * The trial ("lab") provider, AniFlow: an episode's streams and their relay, which keeps no files.
 */
final class AniFlowLab {
    static final String API = "https://aniflow.example";

    private AniFlowLab() {}
    static WebResourceResponse source(Uri u) { return AnimexSource.sources(API, u, "/api/lab/relay?u="); }
    static WebResourceResponse relay(Uri u) { return AnimexSource.relay(u, "/api/lab/relay?u=", null); }
}
