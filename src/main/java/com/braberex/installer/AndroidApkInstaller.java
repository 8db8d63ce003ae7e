/*
 * Downloads the latest Android APK on a background thread and reports progress, log lines, failure
 * or the finished file through a caller-supplied Callback. downloadLatest asks UpdateClient for
 * release info and falls back to built-in values if that fails. It then picks an override or
 * release URL, prepares a download folder and hands off to downloadFile, which streams the body to
 * disk and maps bytes read to percentages. The single-thread executor queues calls so they run one
 * after another, and every callback runs on that worker thread, not the caller's.
 */
package com.braberex.installer;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AndroidApkInstaller {
    /**
     * Shared by all calls; tasks run one at a time in submission order, so two downloads never
     * write the fixed destination file at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AndroidApkInstaller() {
    }

    static void downloadLatest(Context context, String apkUrlOverride, Callback callback) {
        EXECUTOR.execute(() -> {
            // Updated before each phase so onFailure can name the phase that threw.
            String step = "Starting Android download";
            try {
                step = "Checking latest Android APK";
                callback.onProgress(8, step);
                UpdateClient.Latest latest;
                try {
                    latest = UpdateClient.fetchLatest();
                } catch (Exception updateError) {
                    // Any update-check error is logged rather than fatal: a Latest with zero and
                    // empty fields and fixed download URLs lets the download continue.
                    latest = new UpdateClient.Latest(
                            0,
                            "",
                            "https://downloads.example/api/download?platform=lg",
                            0,
                            "",
                            "https://downloads.example/api/download?platform=android",
                            "Fallback Android APK URL",
                            "",
                            ""
                    );
                    callback.onLog("Update info unavailable: " + safe(updateError.getMessage()) + "\n");
                }
                // A non-blank override wins after trimming; otherwise the release info's URL is
                // used, with a fixed URL if that is empty.
                String apkUrl = apkUrlOverride == null || apkUrlOverride.trim().isEmpty()
                        ? latest.androidDownloadUrl
                        : apkUrlOverride.trim();
                if (apkUrl.isEmpty()) {
                    apkUrl = "https://downloads.example/api/download?platform=android";
                }
                // The app-specific external folder can be null when external storage is
                // unavailable, hence the cache-directory fallback.
                File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) {
                    downloadDir = new File(context.getCacheDir(), "downloads");
                }
                // A failure here is reported under the step "Checking latest Android APK", since
                // step has not advanced yet.
                if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                    throw new IOException("Could not create download folder.");
                }
                // The fixed name means each run overwrites the previous download.
                File destination = new File(downloadDir, "BrabeRex-Firestick-latest.apk");
                step = "Downloading Android APK";
                callback.onProgress(18, step);
                // Progress runs 18 to at most 94 inside downloadFile, then jumps to 100 once the
                // size check passes.
                downloadFile(apkUrl, destination, callback);
                callback.onProgress(100, "Android APK ready");
                callback.onReady(destination, latest);
            } catch (Exception e) {
                callback.onFailure(step, safe(e.getMessage()));
            }
        });
    }

    private static void downloadFile(String url, File destination, Callback callback) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            connection.setRequestProperty("User-Agent", "BrabeRexInstaller/0.1");
            int responseCode = connection.getResponseCode();
            // Only 2xx responses are accepted.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Download failed: HTTP " + responseCode);
            }
            // This is -1 when the server sends no length, and then no per-chunk progress is
            // reported.
            int total = connection.getContentLength();
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65536];
                long downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (total > 0) {
                        // Download progress spans 18% to 94% of the overall task.
                        int progress = 18 + (int) Math.min(76, (downloaded * 76) / total);
                        callback.onProgress(progress, "Downloading Android APK");
                    }
                }
            }
            // Files under 1,000,000 bytes are rejected, but the partial file is left on disk.
            if (destination.length() < 1_000_000) {
                throw new IOException("Downloaded APK looked incomplete.");
            }
            callback.onLog("Downloaded Android APK: " + readableSize(destination.length()) + "\n");
        } catch (UnknownHostException e) {
            throw new IOException("Device cannot resolve " + target.getHost() + ". Check internet, DNS/Private DNS, VPN, or WiFi.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Divides by 1024 until below 1024 or at GB, e.g. 5,242,880 gives "5.0 MB"; Locale.US keeps a
     * dot as the decimal point.
     */
    private static String readableSize(long bytes) {
        double size = bytes;
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    private static String safe(String value) {
        // Null or blank messages become "Unknown error" so failure and log text is never empty.
        return value == null || value.trim().isEmpty() ? "Unknown error" : value.trim();
    }

    /**
     * If anything throws during a run, including a callback such as onReady, the run ends with
     * onFailure.
     */
    interface Callback {
        void onProgress(int percent, String step);

        void onLog(String text);

        void onFailure(String step, String message);

        void onReady(File apk, UpdateClient.Latest latest);
    }
}
