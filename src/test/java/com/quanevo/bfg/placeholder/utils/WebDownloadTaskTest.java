/*
 * Robolectric tests run WebDownloadTask against a local JDK HttpServer that serves SITE, then
 * check the saved files, the IsMoreGamesCacheReady flag and remoteUrlToLocalUri. serveSite also
 * creates GameActivity, which sets the statics that onPostExecute writes through and supplies the
 * cache directory used as localDir. Each task is awaited with get and the main looper is drained
 * afterwards, so onPostExecute has run before the flag is read.
 */
package com.quanevo.bfg.placeholder.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.quanevo.bfg.placeholder.GameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebDownloadTaskTest {

    /**
     * index.html has a relative href, a relative src and an absolute href; only the two relative
     * targets are served and checked on disk.
     */
    private static final Map<String, String> SITE = Map.of(
            "/promo/index.html", "<link href=\"style.css\"><img src=\"img/logo.png\"><a href=\"https://games.example/x\">",
            "/promo/style.css", "img { width: 64px; }",
            "/promo/img/logo.png", "PNG");

    private HttpServer server;
    private String site;
    private String localDir;

    @Before
    public void serveSite() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into site below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = SITE.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes();
            // A path missing from SITE gets an empty body and is answered 404 with no body (length
            // -1), so an empty resource would also be a 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        localDir = new File(Robolectric.buildActivity(GameActivity.class).setup().get().getCacheDir(), "www").getPath();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean isCacheReadyAfterDownloading(String a_path) throws Exception {
        new WebDownloadTask(localDir).execute(site + a_path).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false makes an unset flag read as not ready.
        return GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false);
    }

    @Test
    public void savesThePageAndItsResources() throws Exception {
        assertTrue(isCacheReadyAfterDownloading("/promo/index.html"));
        for (String path : new String[] {"/promo/index.html", "/promo/style.css", "/promo/img/logo.png"}) {
            assertArrayEquals(SITE.get(path).getBytes(), Files.readAllBytes(new File(localDir, "127.0.0.1" + path).toPath()));
        }
    }

    @Test
    public void missingPageLeavesTheFlagUnset() throws Exception {
        assertFalse(isCacheReadyAfterDownloading("/gone/index.html"));
    }

    @Test
    public void remoteUrlToLocalUriFindsOnlySavedPages() throws Exception {
        isCacheReadyAfterDownloading("/promo/index.html");
        assertEquals(Uri.fromFile(new File(localDir, "127.0.0.1/promo/index.html")).toString(),
                WebsiteDownloader.remoteUrlToLocalUri(site + "/promo/index.html", localDir));
        assertNull(WebsiteDownloader.remoteUrlToLocalUri(site + "/gone/index.html", localDir));
    }
}
