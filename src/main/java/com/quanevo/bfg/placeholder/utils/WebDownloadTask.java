/*
 * Calls WebsiteDownloader.download on a background thread for each link passed to execute and
 * stops at the first failure. Then, on the main thread, it sets IsMoreGamesCacheReady through the
 * static GameActivity only if every link was saved, so GameActivity must exist by then.
 */
package com.quanevo.bfg.placeholder.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;

/**
 * Downloads the promo sites into a local directory and marks the More Games cache ready once all are
 * saved.
 */
public class WebDownloadTask extends AsyncTask<String, Void, Boolean> {

    private final String m_localDir;

    public WebDownloadTask(String a_localDir) {
        m_localDir = a_localDir;
    }

    @Override
    protected Boolean doInBackground(String... a_links) {
        // With no links the loop is skipped and true is returned, so the flag is set even though
        // nothing was downloaded.
        for (String link : a_links) {
            if (!WebsiteDownloader.download(link, m_localDir)) {
                // Later links are not tried, and files that were already saved stay on disk.
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean a_isSaved) {
        if (a_isSaved) {
            GameActivity.getGameActivity().setIsMoreGamesCacheReady(true);
        } else {
            // The flag stays as it is, so the next opening of More Games downloads again.
            Log.e("WebDownloadTask", "The promo site was not cached");
        }
    }
}
