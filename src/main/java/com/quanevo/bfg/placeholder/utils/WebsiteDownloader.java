/*
 * Mirrors a page and its relative resources to disk and maps remote URLs to those copies. download
 * fetches the page through save, scans the page's text with LINK, and saves each relative link
 * resolved against the page URL. remoteUrlToLocalUri only checks whether the mirrored file exists.
 * Both go through localFile, so a page saved by download is found again for the same URL and
 * directory.
 */
package com.quanevo.bfg.placeholder.utils;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps local copies of web pages: the copy of a remote URL is the file <localDir>/<host><path>.
 */
public class WebsiteDownloader {

    /**
     * Captures the value of every double-quoted src or href attribute; single-quoted or unquoted
     * values are not matched.
     */
    private static final Pattern LINK = Pattern.compile("(?:src|href)=\"([^\"]*)\"");

    private static File localFile(URI a_remoteUri, String a_localDir) {
        return new File(a_localDir, a_remoteUri.getHost() + a_remoteUri.getPath());
    }

    /**
     * @return the file:// URI of the local copy, or null when there is none or the URL can't be parsed.
     */
    public static String remoteUrlToLocalUri(String a_remoteUrl, String a_localDir) {
        try {
            File file = localFile(new URI(a_remoteUrl), a_localDir);
            return file.exists() ? Uri.fromFile(file).toString() : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Saves the page and each resource that it names by a relative src or href link.
     * @return whether all were saved
     */
    public static boolean download(String a_remoteUrl, String a_localDir) {
        try {
            URI page = new URI(a_remoteUrl);
            Matcher links = LINK.matcher(new String(save(page, a_localDir), StandardCharsets.UTF_8));
            while (links.find()) {
                URI link = new URI(links.group(1));
                if (!link.isAbsolute()) {
                    save(page.resolve(link), a_localDir);
                }
            }
            return true;
        } catch (IOException | URISyntaxException e) {
            Log.e("WebsiteDownloader", "Download of " + a_remoteUrl + " failed", e);
            return false;
        }
    }

    private static byte[] save(URI a_remoteUri, String a_localDir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) a_remoteUri.toURL().openConnection();
        try {
            // Any status other than 200, such as 404, throws, and that exception makes download
            // return false for the whole page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + a_remoteUri);
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
            File file = localFile(a_remoteUri, a_localDir);
            // Creates the host and path folders that the file name implies before the write.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return data;
        } finally {
            connection.disconnect();
        }
    }
}
