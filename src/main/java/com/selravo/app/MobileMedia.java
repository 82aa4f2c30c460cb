package com.selravo.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

/**
 * The app's one entry for a stream: Animex's sources when it has them, else the lab's.
 */
final class MobileMedia {
    private MobileMedia() {}
    static WebResourceResponse source(Uri u) { WebResourceResponse r = AnimexSource.source(u); return r.getStatusCode() == 200 ? r : AniFlowLab.source(u); }
}
