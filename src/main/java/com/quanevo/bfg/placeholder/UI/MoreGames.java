/*
 * An Android screen that shows a promotional web page from a locally cached copy, or starts
 * downloading that copy and closes at once when no usable copy exists. onCreate resolves the
 * remote link through getFinalLink and reads the cache-ready flag from GameActivity's shared
 * preferences, then picks one of two paths: initContent shows the cached page in a WebView, or
 * cacheAllAndProceedToGame starts a WebDownloadTask into getLocalWwwDir() and finishes. Links
 * clicked inside the WebView are all passed to shouldOverrideUrlLoading, which decides whether the
 * WebView loads them or an external app opens them.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.UI.RemoteConfig.FirebaseRemoteCfg;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.bfg.placeholder.utils.WebsiteDownloader;
import com.quanevo.cc5.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class MoreGames extends AppCompatActivity {

    // Do not use this direcly! Use getLocalWwwDir() instead!
    String _localWwwDir = null;

    static private String getFinalLink(String a_link) {

        String result = "https://games.example/promo-android-free/index.html";

        if (a_link != null && !a_link.isEmpty()) {
            if (!a_link.endsWith("index.html")) {
                try {
                    result = new URI(a_link + "/index.html").normalize().toString();
                } catch (URISyntaxException e) {
                    return "https://games.example/promo-android-free/index.html";
                }
            } else {
                result = a_link;
            }
            result = result.replaceFirst("^http:", "https:").replaceFirst("//www\\.", "//");
        }

        return result;
    }

    private static void performCachingLoad(String a_link, String a_destLocalDirPath) {
        // Only the destination folder goes to the task, so the download does not depend on this
        // activity staying open.
        new WebDownloadTask(a_destLocalDirPath).execute(a_link);
    }

    /**
     * Finishes right after starting the download and the remote config fetch, so the user is
     * returned to the previous screen while caching goes on in the background.
     */
    private void cacheAllAndProceedToGame(String a_remote_uri, String a_local_path) {

        performCachingLoad(a_remote_uri, a_local_path);
        FirebaseRemoteCfg.fetchAndActivate();
        finish();
    }

    /**
     * Deletes the contents of the application's cache directory.
     * @param a_ctx
     */
    public static void deleteCache(Context a_ctx) {
        try {
            deleteDir(a_ctx.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, since a directory can only be removed once it is empty. It stops at the
     * first child that cannot be deleted and returns false, and it also returns false for null or
     * for a path that does not exist.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Returning true means the URL was handled here and the WebView will not load it. Plain
     * http(s) pages, and any scheme not matched below, return false and load inside the WebView.
     */
    private boolean shouldOverrideUrlLoading(WebView a_view, String a_url) {
        if (a_url.startsWith("http")) {
            if (a_url.startsWith("https://play.google.com")) { // store links are opened outside the WebView
                a_view.stopLoading();
                startBrowser(a_url);
                return true;
            } else {
                return false;
            }
        }

        if (a_url.startsWith("tel:") || a_url.startsWith("sms:") || a_url.startsWith("smsto:") || a_url.startsWith("mailto:") || a_url.startsWith("mms:") || a_url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(a_url));
            startActivity(intent);
            return true;
        }

        if (a_url.startsWith("intent:")) {
            a_view.stopLoading();
            try {
                // The component and the selector are cleared so the parsed intent can only reach
                // activities by implicit matching in the browsable category.
                Intent intent = Intent.parseUri(a_url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    // Intent resolving to external apps failed.
                    // Fallback URL may be in the intent.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        startBrowser(fallbackUrl);
                    }
                }
            } catch (URISyntaxException e) {
                // Malformed intent URI: nothing to open
            }
            // True is returned even when nothing was opened, so the WebView never tries to load an
            // "intent:" URL itself.
            return true;
        }
        return false;
    }

    /**
     * Opens the given URL in an external browsable activity.
     * @param a_url
     */
    private void startBrowser(String a_url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(a_url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        i.setSelector(null);
        startActivity(i);
    }

    String getLocalWwwDir() {

        // Without an override the path is rebuilt on each call as the "www" folder inside the
        // app's cache directory.
        if (_localWwwDir != null) return _localWwwDir;

        return new File(getBaseContext().getCacheDir(), "www").toString();
    }

    protected void initContent(String a_appBaseURI, String a_remote_uri, String a_local_path) {
        setContentView(R.layout.activity_more_games);

        WebView view = findViewById(R.id.web_more);
        if (view != null) {
            WebSettings ws = view.getSettings();
            ws.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            view.setVerticalScrollBarEnabled(false);
            // File access is on so the cached copy can load from local files, while file pages are
            // still barred from reading other files or other origins.
            ws.setAllowFileAccess(true);
            ws.setAllowFileAccessFromFileURLs(false);
            ws.setAllowUniversalAccessFromFileURLs(false);
            ws.setAllowContentAccess(true);
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // prefer cached content
            // Both overloads go to the same helper, since the String form is called on older API
            // levels and the request form on newer ones.
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return MoreGames.this.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return MoreGames.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
                }
            });
            view.loadUrl(a_appBaseURI);
        }

        final TextView titleTextView = findViewById(R.id.Title);
        if (titleTextView != null) {
            titleTextView.setText("Hidden Objects - Labyrinths 11");
        }

        LinearLayout layout = findViewById(R.id.to_game);
        if (layout != null) {
            // Starts caching the web content and closes this screen
            layout.setOnClickListener((View v) -> {
                cacheAllAndProceedToGame(a_remote_uri, a_local_path);
            });
        }

        //todo: remove debugClearCache button
        Button debugClearCacheButton = findViewById(R.id.debugClearCache);
        if (debugClearCacheButton != null) {
            debugClearCacheButton.setVisibility(View.GONE);
            // The reset flag makes the next onCreate download again, and System.exit ends the
            // whole process, not just this screen.
            debugClearCacheButton.setOnClickListener((View v) -> {
                GameActivity.getGameActivity().setIsMoreGamesCacheReady(false);
                deleteCache(GameActivity.getGameActivity());
                System.exit(0);
            });
        }

        //todo: remove DeUnlockGame button
        Button deUnlockGame = findViewById(R.id.DeUnlockGame);
        if (deUnlockGame != null) {
            deUnlockGame.setVisibility(View.GONE);
            deUnlockGame.setOnClickListener((View v) -> {
                GameActivity.getGameActivity().deUnlockGame();
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try {
            // Only the resource string stored under GOOGLE_FREE2PLAY is read from this map and
            // becomes the promo link.
            String strUri = new HashMap<String, String>() {
                {
                    put("AMAZON_FREE2PLAY", MoreGames.this.getResources().getString(R.string.AMAZON_FREE2PLAY));
                    put("GOOGLE_FREE2PLAY", MoreGames.this.getResources().getString(R.string.GOOGLE_FREE2PLAY));

                    put("AMAZON_FREEMIUM", MoreGames.this.getResources().getString(R.string.AMAZON_FREEMIUM));
                    put("GOOGLE_FREEMIUM", MoreGames.this.getResources().getString(R.string.GOOGLE_FREEMIUM));
                }
            }.get("GOOGLE_FREE2PLAY");

            if (strUri == null) {
                throw new Exception("No BuildConfig.CONFIGURATION_GAME in [app]build.gradle!");
            }

            String a_remote_uri = getFinalLink(strUri);

            // to determine if we should run one more time WebDownloadTask to update all our files
            boolean isAppFilesDownloaded = GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false);
            String a_local_path = getLocalWwwDir();

            if (!isAppFilesDownloaded) {
                cacheAllAndProceedToGame(a_remote_uri, a_local_path);
            } else {
                // A null result means the remote page has no local copy, so the content is
                // downloaded again rather than showing a blank page.
                String strLocalUri = WebsiteDownloader.remoteUrlToLocalUri(a_remote_uri, a_local_path);
                if (strLocalUri != null) {
                    initContent(strLocalUri, a_remote_uri, a_local_path);
                } else {
                    cacheAllAndProceedToGame(a_remote_uri, a_local_path);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing link, is logged and the screen closes with no page
            // shown.
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
            finish();
        }
    }
}
