/*
 * Robolectric tests of the More Games screen, each built through open, which replays the app
 * start. It creates GameActivity, sets the cache flag and optionally a saved page, then builds
 * MoreGames from the intent that GameActivity started. The overridden executor only collects
 * background downloads, so tests count them without running them. The saved page follows
 * WebsiteDownloader's <host><path> layout under the cache directory's www folder.
 */
package com.quanevo.bfg.placeholder.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    /**
     * Each Runnable that AsyncTask hands to the executor is kept here and never run.
     */
    private final List<Runnable> downloads = new ArrayList<>();

    @Before
    public void holdDownloads() {
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    /** Opens the app as it starts: GameActivity, then the More Games screen that it starts. */
    public static MoreGames open(boolean a_isCacheReady, boolean a_isPageSaved) throws IOException {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.setIsMoreGamesCacheReady(a_isCacheReady);
        if (a_isPageSaved) {
            Files.createDirectories(savedPage(game).getParentFile().toPath());
            Files.write(savedPage(game).toPath(), "<p>More games</p>".getBytes());
        }
        // getNextStartedActivity pops the intent queued by GameActivity.onCreate, so MoreGames
        // gets the same intent the app launches.
        return Robolectric.buildActivity(MoreGames.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static File savedPage(android.content.Context a_ctx) {
        return new File(a_ctx.getCacheDir(), "www/games.example/promo-android-free/index.html");
    }

    @Test
    public void withoutCacheDownloadsAndCloses() throws IOException {
        assertTrue(open(false, false).isFinishing());
        // Without the flag the screen closes at once and queues exactly one download.
        assertEquals(1, downloads.size());
    }

    @Test
    public void withCacheShowsTheSavedPage() throws IOException {
        MoreGames moreGames = open(true, true);
        WebView web = moreGames.findViewById(R.id.web_more);
        assertEquals(Uri.fromFile(savedPage(moreGames)).toString(), shadowOf(web).getLastLoadedUrl());
        assertFalse(((TextView) moreGames.findViewById(R.id.Title)).getText().toString().isEmpty());
        assertFalse(moreGames.isFinishing());
        assertTrue(downloads.isEmpty());
    }

    @Test
    public void withCacheButNoSavedPageDownloadsAgainAndCloses() throws IOException {
        // The flag alone is not enough: with no file on disk the screen closes and downloads, just
        // as when it is uncached.
        assertTrue(open(true, false).isFinishing());
        assertEquals(1, downloads.size());
    }

    @Test
    public void toGameDownloadsAndCloses() throws IOException {
        MoreGames moreGames = open(true, true);
        moreGames.findViewById(R.id.to_game).performClick();
        assertTrue(moreGames.isFinishing());
        assertEquals(1, downloads.size());
    }

    @Test
    public void linksAreRoutedByScheme() throws IOException {
        MoreGames moreGames = open(true, true);
        assertNull(follow(moreGames, "https://games.example/other", false));
        assertEquals("https://play.google.com/store", follow(moreGames, "https://play.google.com/store", true).getDataString());
        assertEquals("mailto:fan@games.example", follow(moreGames, "mailto:fan@games.example", true).getDataString());
        Intent fallback = follow(moreGames,
                "intent://promo#Intent;scheme=nogame;S.browser_fallback_url=https%3A%2F%2Fgames.example%2Ff;end", true);
        assertEquals("https://games.example/f", fallback.getDataString());
        assertNull(follow(moreGames, "intent://promo#Intent;scheme=nogame;end", true));
    }

    private static Intent follow(MoreGames a_moreGames, String a_url, boolean a_isOverridden) {
        WebView web = a_moreGames.findViewById(R.id.web_more);
        // The proxy answers every method with the parsed URL, which is what getUrl needs.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(MoreGamesTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(a_url));
        assertEquals(a_isOverridden, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        // Returns null when nothing was started, and pops the intent so the next call sees only
        // its own.
        return shadowOf(a_moreGames).getNextStartedActivity();
    }

    @Test
    public void getFinalLinkRules() throws Exception {
        // getFinalLink is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method getFinalLink = MoreGames.class.getDeclaredMethod("getFinalLink", String.class);
        getFinalLink.setAccessible(true);
        String promo = "https://games.example/promo-android-free/index.html";
        // An empty link, a link without index.html and an http www link all map to the same https
        // promo URL.
        assertEquals(promo, getFinalLink.invoke(null, ""));
        assertEquals(promo, getFinalLink.invoke(null, "https://games.example/promo-android-free"));
        assertEquals(promo, getFinalLink.invoke(null, "http://www.games.example/promo-android-free/index.html"));
    }

    @Test
    public void deleteCacheEmptiesTheCacheDirectory() throws IOException {
        MoreGames moreGames = open(true, true);
        MoreGames.deleteCache(moreGames);
        assertFalse(new File(moreGames.getCacheDir(), "www").exists());
    }
}
