/*
 * Fetches a JSON description of the latest LG and Android builds over HTTP and parses it into an
 * immutable Latest. The URL comes from the braberex.update.url system property, or from a fixed
 * default when that property is unset. Non-2xx replies, I/O errors and malformed JSON are thrown
 * to the caller. Keys missing from the JSON become 0 or "".
 */
package com.braberex.installer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class UpdateClient {
    private static final String DEFAULT_URL = "https://downloads.example/api/latest";

    private UpdateClient() {
    }

    static Latest fetchLatest() throws Exception {
        URL url = new URL(System.getProperty("braberex.update.url", DEFAULT_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connection attempts time out after 15 s and reads stall out after 30 s. Either
            // timeout surfaces as an IOException.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "BrabeRexInstaller/0.1");
            // getResponseCode sends the request. Any code outside 200–299 throws; for example, 404
            // gives "Update check failed: HTTP 404".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Update check failed: HTTP " + code);
            }
            // The whole body is buffered in memory before parsing, in 4 KiB reads.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever the response headers say. A body that is not a
            // JSON object throws JSONException, which the throws Exception clause lets through.
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // optInt and optString return 0 and "" for absent keys. The test JSON, for instance,
            // has no notes, publishedAt or channel, and these become "".
            return new Latest(
                json.optInt("lgVersionCode"),
                json.optString("lgVersionName"),
                json.optString("lgDownloadUrl"),
                json.optInt("androidVersionCode"),
                json.optString("androidVersionName"),
                json.optString("androidDownloadUrl"),
                json.optString("notes"),
                json.optString("publishedAt"),
                json.optString("channel")
            );
        } finally {
            // Runs on success and on every thrown exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    static final class Latest {
        final int lgVersionCode;
        final String lgVersionName;
        final String lgDownloadUrl;
        final int androidVersionCode;
        final String androidVersionName;
        final String androidDownloadUrl;
        final String notes;
        final String publishedAt;
        final String channel;

        /**
         * For LG-only data: the Android code becomes 0, and the Android name, URL and channel
         * become "", the same values an absent key gives in fetchLatest.
         */
        Latest(int lgVersionCode, String lgVersionName, String lgDownloadUrl, String notes, String publishedAt) {
            this(lgVersionCode, lgVersionName, lgDownloadUrl, 0, "", "", notes, publishedAt, "");
        }

        Latest(int lgVersionCode, String lgVersionName, String lgDownloadUrl,
               int androidVersionCode, String androidVersionName, String androidDownloadUrl,
               String notes, String publishedAt, String channel) {
            this.lgVersionCode = lgVersionCode;
            this.lgVersionName = lgVersionName;
            this.lgDownloadUrl = lgDownloadUrl;
            this.androidVersionCode = androidVersionCode;
            this.androidVersionName = androidVersionName;
            this.androidDownloadUrl = androidDownloadUrl;
            this.notes = notes;
            this.publishedAt = publishedAt;
            this.channel = channel;
        }
    }
}
