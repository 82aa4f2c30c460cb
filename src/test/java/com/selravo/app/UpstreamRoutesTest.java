/*
 * Checks the local /api routes that answer from other services: translation, pictures and episode
 * titles by MAL id, AniList queries, the image proxy, filler lists and the TMDB function. Every
 * request goes through Browse.get on a new activity. Each test sets good requests, with the exact
 * values they must yield, against bad input that must give 400, 403 or 502. A 502 case also checks
 * that upstream error text reaches the page.
 */
package com.selravo.app;

import static com.selravo.app.Browse.get;
import static com.selravo.app.Browse.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 to 15: LocalOrigin's own upstream routes, answered by the stand-ins from stubs/catalog.txt. */
@RunWith(RobolectricTestRunner.class)
public class UpstreamRoutesTest {
    private WebView web;

    @Before public void start() { web = Browse.start(); }

    private JSONObject json(String path) throws Exception { return new JSONObject(text(get(web, path))); }
    private int status(String path) { return get(web, path).getStatusCode(); }

    @Test public void translatesLinesToSpanish() throws Exception {
        // Text is split on newlines, with blank lines dropped and each line trimmed. "the
        // lighthouse keeper\n\n Good morning " gives two translations, in order.
        assertEquals("[\"el faro guardián\",\"Buenos días\"]", json("/api/es?q=" + Uri.encode("the lighthouse keeper\n\n Good morning ")).getJSONArray("out").toString());
        // Only spaces and newlines count as no text and give 400.
        assertEquals(400, status("/api/es?q=" + Uri.encode(" \n ")));
    }

    @Test public void listsAShowsPicturesPreferringLargeWebp() throws Exception {
        JSONArray images = json("/api/pictures?mal=501").getJSONArray("images");
        // Three pictures, the first the large webp. A mal that isn't digits gives 400.
        assertEquals(3, images.length()); assertEquals("https://cdn.myanimelist.net/images/anime/501/1l.webp", images.getString(0));
        assertEquals(400, status("/api/pictures?mal=x1"));
    }

    @Test public void pagesEpisodeTitlesLeavingOutPlainNumbers() throws Exception {
        // page=one is read as page 1. Page 1 lists only episode 1, since episode 2's title is a
        // plain number, and next is true. Page 2 lists episode 3 with next false.
        JSONObject first = json("/api/eptitles?mal=502&page=one"), second = json("/api/eptitles?mal=502&page=2");
        assertEquals("{\"1\":\"The Road North\"}", first.getJSONObject("eps").toString()); assertTrue(first.getBoolean("next"));
        assertEquals("The Border Town", second.getJSONObject("eps").getString("3")); assertFalse(second.getBoolean("next"));
        // A missing mal gives 400.
        assertEquals(400, status("/api/eptitles?page=1"));
    }

    @Test public void readsAniListButRefusesMutationsAndPassesErrorsOn() throws Exception {
        String q = "/api/al?q=" + Uri.encode("query($id:Int){Media(id:$id){id title{romaji}}}") + "&v=";
        assertEquals("Harbor Lights", json(q + Uri.encode("{\"id\":1001}")).getJSONObject("data").getJSONObject("Media").getJSONObject("title").getString("romaji"));
        // A mutation is refused with 400.
        assertEquals(400, status("/api/al?q=" + Uri.encode("Mutation{SaveMediaListEntry(id:1){id}}")));
        WebResourceResponse unknown = get(web, q + Uri.encode("{\"id\":9}"));
        // For an unknown id the upstream's error text passes through inside a 502.
        assertEquals(502, unknown.getStatusCode()); assertTrue(text(unknown).contains("Not Found."));
    }

    @Test public void proxiesImagesOfAllowedHostsOnly() throws Exception {
        byte[] png = Browse.body(get(web, "/api/img?u=" + Uri.encode("https://s4.anilist.co/file/cover.png")));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // Only https and only the exact listed hosts are proxied: a subdomain and plain http both
        // give 403. An allowed host that has no image at the path gives 502.
        assertEquals(403, status("/api/img?u=" + Uri.encode("https://cdn.s4.anilist.co/file/cover.png")));
        assertEquals(403, status("/api/img?u=" + Uri.encode("http://s4.anilist.co/file/cover.png")));
        assertEquals(502, status("/api/img?u=" + Uri.encode("https://s4.anilist.co/file/cover.txt")));
    }

    @Test public void marksFillersMatchingFoldedTitles() throws Exception {
        // Titles separated by | are tried in turn. "Nothing" matches no show, the second one does,
        // and each episode's kind is keyed by its number.
        assertEquals("{\"1\":\"canon\",\"2\":\"canon\",\"3\":\"filler\",\"4\":\"mixed\",\"5\":\"anime\"}", json("/api/fillers?t=" + Uri.encode("Nothing|Minato no Hikari")).getJSONObject("eps").toString());
        // The folded title "Kyōkai Journey" finds the show whose slug spells it kyoukai.
        assertEquals("kyoukai-journey", json("/api/fillers?t=" + Uri.encode("Kyōkai Journey")).getString("slug"));
        assertTrue(json("/api/fillers?t=Nothing").isNull("slug"));
        // A t whose parts are all blank gives 400.
        assertEquals(400, status("/api/fillers?t=" + Uri.encode(" | ")));
    }

    @Test public void asksTheTmdbFunctionNamedInAppConfig() throws Exception {
        // Answers come from the TMDB function named in app-config. An unknown title passes the
        // function's "not-found" reason through, and a missing q gives 400.
        assertEquals("https://image.tmdb.org/t/p/w500/harbor-lights.jpg", json("/api/art?q=Harbor%20Lights").getString("poster"));
        assertEquals(5, json("/api/stills?q=Harbor%20Lights").getJSONObject("stills").length());
        assertEquals(2, json("/api/gallery?q=Kyoukai%20Journey").getJSONArray("images").length());
        assertEquals("El Faro Guardián", json("/api/es-titles?q=Harbor%20Lights").getJSONObject("titles").getString("1"));
        assertEquals("not-found", json("/api/art?q=Nothing").getString("reason"));
        assertEquals(400, status("/api/stills"));
    }
}
