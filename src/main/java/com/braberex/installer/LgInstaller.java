/*
 * Sideloads an IPK package onto an LG webOS TV in Developer Mode, and separately probes whether
 * the TV's key server and SSH ports answer. Both entry points queue their work on one shared
 * single-thread executor, so a check and an install run one after another, never at the same time,
 * and every callback is invoked from that background thread. An install first settles on a
 * package, from the online download or else the app's bundled asset. It then fetches the TV's SSH
 * private key over HTTP, opens a JSch session, uploads the file over SFTP, and runs luna-send
 * commands to install and launch the app.
 */
package com.braberex.installer;

import android.content.Context;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LgInstaller {
    /**
     * One worker thread shared by checkTv and install; a request made while another runs waits in
     * its queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String APP_ID = "com.maciptv.app";
    private static final String TV_USER = "prisoner";
    private static final String REMOTE_DIR = "/media/developer/temp";
    private static final String LEGACY_LG_SSH_ALGORITHM = "ssh-rsa";
    private static final int KEY_PORT = 9991;
    private static final int SSH_PORT = 9922;
    private static final int BUNDLED_LG_VERSION_CODE = 1039;
    private static final String BUNDLED_LG_VERSION_NAME = "1.0.39";

    /**
     * Receives progress from 0 to 100 with a step label, log text that already ends in a newline,
     * and one final outcome: onSuccess or onFailure.
     */
    interface Callback {
        void onProgress(int percent, String step);
        void onLog(String text);
        /**
         * checkTv passes null here, so implementations must accept a null Latest.
         */
        void onSuccess(UpdateClient.Latest latest);
        void onFailure(String step, String message);
    }

    private LgInstaller() {
    }

    /**
     * Reports 20 then 65 percent while probing the two ports in order; the first unreachable port
     * ends the run through onFailure, and the SSH port is not tried.
     */
    static void checkTv(String tvIp, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                callback.onProgress(20, "Checking key server");
                checkPort(tvIp, KEY_PORT, 3500);
                callback.onLog("Key server is reachable on port " + KEY_PORT + ".\n");

                callback.onProgress(65, "Checking SSH");
                checkPort(tvIp, SSH_PORT, 3500);
                callback.onLog("Developer SSH is reachable on port " + SSH_PORT + ".\n");
                callback.onProgress(100, "TV reachable");
                callback.onSuccess(null);
            } catch (Exception e) {
                callback.onFailure("Checking TV", e.getMessage());
            }
        });
    }

    /**
     * Each stage sets step before it reports progress, so the catch block can tell onFailure which
     * stage threw. The finally block disconnects the session once it has been opened, whatever the
     * outcome.
     */
    static void install(Context context, File tempDir, String tvIp, String passphrase, Callback callback) {
        EXECUTOR.execute(() -> {
            Session session = null;
            String step = "Starting";
            try {
                step = "Checking TV";
                callback.onProgress(10, step);
                callback.onLog("Checking LG Developer Mode services at " + tvIp + "...\n");
                // Both ports are probed before any download so an unreachable TV fails fast, with
                // a 5 second limit each.
                checkPort(tvIp, KEY_PORT, 5000);
                checkPort(tvIp, SSH_PORT, 5000);

                step = "Checking latest package";
                callback.onProgress(15, step);
                UpdateClient.Latest latest;
                try {
                    // A failed update lookup is not fatal: a Latest built from the bundled version
                    // constants takes its place, and the download below may then fall back to the
                    // asset.
                    latest = UpdateClient.fetchLatest();
                } catch (Exception e) {
                    latest = new UpdateClient.Latest(
                        BUNDLED_LG_VERSION_CODE,
                        BUNDLED_LG_VERSION_NAME,
                        "https://tv-downloads.example/api/download?platform=lg",
                        "Bundled fallback",
                        ""
                    );
                    callback.onLog("Update info unavailable: " + e.getMessage() + "\n");
                    callback.onLog("Will use bundled LG IPK if the online download is unavailable.\n");
                }

                step = "Downloading LG package";
                callback.onProgress(22, step);
                // Creation is attempted only if the folder is missing; a failed mkdirs aborts
                // before any download starts.
                if (!tempDir.exists() && !tempDir.mkdirs()) {
                    throw new IOException("Could not create installer cache folder.");
                }
                File ipk = new File(tempDir, "MACIPTV-latest.ipk");
                try {
                    // Any IOException, including HTTP errors, DNS failures and a file under the
                    // size check, switches to copying the bundled asset into the same target file.
                    downloadFile(latest.lgDownloadUrl, ipk, callback);
                } catch (IOException e) {
                    callback.onLog("Online LG IPK download failed: " + e.getMessage() + "\n");
                    callback.onLog("Using bundled LG IPK inside this installer.\n");
                    copyBundledIpk(context, ipk, callback);
                }

                step = "Getting TV key";
                callback.onProgress(35, step);
                // The key is fetched only after the package is ready, and it is held only in
                // memory as the identity for openSession.
                byte[] key = downloadKey(tvIp);
                callback.onLog("Fetched Developer Mode SSH key from TV.\n");

                step = "Connecting to TV";
                callback.onProgress(45, step);
                session = openSession(tvIp, passphrase, key);
                callback.onLog("Connected to LG TV over Developer Mode SSH.\n");

                step = "Preparing TV";
                callback.onProgress(52, step);
                // The test-or-mkdir form leaves an existing directory alone and creates a missing
                // one, so the upload has somewhere to write.
                exec(session, "/usr/bin/test -d " + REMOTE_DIR + " || /bin/mkdir -p " + REMOTE_DIR, 20_000, callback, null);

                step = "Sending app to TV";
                callback.onProgress(60, step);
                String remoteIpk = REMOTE_DIR + "/" + ipk.getName();
                upload(session, ipk, remoteIpk, callback);

                step = "Installing on TV";
                callback.onProgress(76, step);
                String installPayload = "{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"" + remoteIpk + "\",\"subscribe\":true}";
                String installCommand = "/usr/bin/luna-send-pub -i luna://com.webos.appInstallService/dev/install '" + installPayload + "'";
                // The install call is subscribed, so its output streams in; exec returns as soon
                // as "installed" or "SUCCESS" appears. Output containing "failed" throws, and
                // three minutes without either signal is treated as a timeout.
                exec(session, installCommand, 180_000, callback, new String[] { "installed", "SUCCESS" });

                step = "Cleaning up";
                callback.onProgress(86, step);
                // The uploaded package is removed only after a successful install; on earlier
                // failures it stays in the temp directory.
                exec(session, "/bin/rm -f \"" + remoteIpk + "\"", 20_000, callback, null);

                step = "Launching app";
                callback.onProgress(92, step);
                String launchPayload = "{\"id\":\"" + APP_ID + "\"}";
                // With -n 1 the call returns after one response, so no expected signal is needed;
                // the exit status alone decides the outcome.
                exec(session, "/usr/bin/luna-send-pub -n 1 luna://com.webos.applicationManager/launch '" + launchPayload + "'", 30_000, callback, null);

                callback.onProgress(100, "Complete");
                callback.onSuccess(latest);
            } catch (Exception e) {
                callback.onFailure(step, e.getMessage());
            } finally {
                if (session != null && session.isConnected()) {
                    session.disconnect();
                }
            }
        });
    }

    /**
     * Success only means a TCP connection opened within timeoutMs; the socket is closed straight
     * away and nothing is sent.
     */
    private static void checkPort(String host, int port, int timeoutMs) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
        }
    }

    /**
     * Reads the whole response body into memory. Any status other than 200 throws with a hint to
     * enable the key server, and a body under 200 bytes is rejected as too small to be the key.
     */
    private static byte[] downloadKey(String tvIp) throws IOException {
        URL url = new URL("http://" + tvIp + ":" + KEY_PORT + "/webos_rsa");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("User-Agent", "BrabeRexInstaller/0.1");
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IOException("TV key server returned HTTP " + code + ". Turn Key Server on in LG Developer Mode.");
        }

        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            byte[] key = output.toByteArray();
            if (key.length < 200) {
                throw new IOException("TV key looked too small. Check Developer Mode key server.");
            }
            return key;
        } finally {
            connection.disconnect();
        }
    }

    private static Session openSession(String tvIp, String passphrase, byte[] privateKey) throws JSchException {
        JSch jsch = new JSch();
        // An absent or empty passphrase becomes null, which hands the key bytes to JSch as an
        // unencrypted identity.
        byte[] pass = passphrase == null || passphrase.isEmpty() ? null : passphrase.getBytes(StandardCharsets.UTF_8);
        jsch.addIdentity("lg_webos", privateKey, null, pass);

        Session session = jsch.getSession(TV_USER, tvIp, SSH_PORT);
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("PreferredAuthentications", "publickey");
        // ssh-rsa is added to JSch's defaults for both host keys and public key signatures,
        // keeping every default algorithm and only appending.
        config.put("server_host_key", appendAlgorithm(JSch.getConfig("server_host_key"), LEGACY_LG_SSH_ALGORITHM));
        config.put("PubkeyAcceptedAlgorithms", appendAlgorithm(JSch.getConfig("PubkeyAcceptedAlgorithms"), LEGACY_LG_SSH_ALGORITHM));
        config.put("try_additional_pubkey_algorithms", "true");
        session.setConfig(config);
        session.setTimeout(30_000);
        session.connect(30_000);
        return session;
    }

    /**
     * Adds algorithm to a comma-separated list unless an entry already matches after trimming. For
     * example, "ssh-ed25519,rsa-sha2-256" with "ssh-rsa" gives "ssh-ed25519,rsa-sha2-256,ssh-rsa",
     * while "a, ssh-rsa" comes back unchanged. A null or blank list yields just the algorithm.
     */
    private static String appendAlgorithm(String current, String algorithm) {
        if (current == null || current.trim().isEmpty()) {
            return algorithm;
        }
        for (String existing : current.split(",")) {
            if (algorithm.equals(existing.trim())) {
                return current;
            }
        }
        return current + "," + algorithm;
    }

    /**
     * Streams the response straight into target, overwriting it. Any non-2xx status throws, and an
     * unresolvable host is rethrown as an IOException naming it, so install's IOException fallback
     * catches both.
     */
    private static void downloadFile(String url, File target, Callback callback) throws IOException {
        URL source = new URL(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) source.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("User-Agent", "BrabeRexInstaller/0.1");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Download failed: HTTP " + code);
            }
            // getContentLength returns -1 when the length is unknown, and then no progress is
            // reported during the copy.
            int total = connection.getContentLength();
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32_768];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                    if (total > 0) {
                        // Maps download progress onto 22 to 32 percent: with a 20 MB body and 10
                        // MB copied, 10 * 10 / 20 gives 5, so 27 is reported. The cap at 10 keeps
                        // it at 32 even if more bytes arrive than announced.
                        int percent = 22 + (int) Math.min(10, (copied * 10) / total);
                        callback.onProgress(percent, "Downloading LG package");
                    }
                }
            }
            // Files under 1,000,000 bytes are rejected even after an HTTP success, which treats
            // truncated or error-page bodies as failures.
            if (target.length() < 1_000_000) {
                throw new IOException("Downloaded LG IPK looked incomplete.");
            }
            callback.onLog("Downloaded LG IPK: " + readableSize(target.length()) + "\n");
        } catch (UnknownHostException e) {
            throw new IOException("Phone cannot resolve " + source.getHost() + ". Check phone internet, DNS/Private DNS, VPN, or WiFi.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the MACIPTV.ipk asset over target and applies the same 1,000,000-byte size check as
     * the download. It then reports 32 percent, the same point where a full download ends.
     */
    private static void copyBundledIpk(Context context, File target, Callback callback) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create installer cache folder.");
        }
        try (InputStream input = new BufferedInputStream(context.getAssets().open("MACIPTV.ipk"));
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        if (target.length() < 1_000_000) {
            throw new IOException("Bundled LG IPK is missing or incomplete.");
        }
        callback.onLog("Bundled LG IPK ready: " + readableSize(target.length()) + "\n");
        callback.onProgress(32, "Bundled LG package ready");
    }

    private static void upload(Session session, File localIpk, String remoteIpk, Callback callback) throws JSchException, SftpException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(30_000);
        try {
            try {
                // mkdir fails when the directory exists, which the earlier mkdir -p in install
                // normally ensures, so its error is dropped and put decides success.
                sftp.mkdir(REMOTE_DIR);
            } catch (SftpException ignored) {
                // The folder may already exist.
            }
            sftp.put(localIpk.getAbsolutePath(), remoteIpk);
            callback.onLog("Uploaded IPK to " + remoteIpk + "\n");
        } finally {
            sftp.disconnect();
        }
    }

    /**
     * Polls the command's stdout every 120 ms until the channel closes or timeoutMs passes; stderr
     * is collected separately. With expected signals, output naming one returns at once and logs
     * the output. If the channel closes or time runs out with no signal, a timeout error is
     * thrown.
     */
    private static void exec(Session session, String command, long timeoutMs, Callback callback, String[] expectedSignals) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        channel.setCommand(command);
        channel.setInputStream(null);
        channel.setErrStream(err);
        InputStream in = channel.getInputStream();
        channel.connect(15_000);

        long deadline = System.currentTimeMillis() + timeoutMs;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Set once and never updated in the loop; it is true only when no signals were given,
        // since a matched signal returns directly.
        boolean signalFound = expectedSignals == null || expectedSignals.length == 0;
        while (System.currentTimeMillis() < deadline) {
            while (in.available() > 0) {
                int read = in.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                // The whole stdout collected so far is rechecked after each read, so a keyword
                // split across two reads is still found.
                String text = out.toString(StandardCharsets.UTF_8.name());
                String lower = text.toLowerCase(Locale.ROOT);
                // Only stdout is scanned for "failed", in any letter case; stderr text is not
                // checked here.
                if (lower.contains("failed")) {
                    throw new IOException("TV command failed: " + tail(text));
                }
                if (expectedSignals != null) {
                    for (String signal : expectedSignals) {
                        if (lower.contains(signal.toLowerCase(Locale.ROOT))) {
                            channel.disconnect();
                            callback.onLog(tail(text) + "\n");
                            return;
                        }
                    }
                }
            }
            // Checked only after available bytes are drained, so output written just before the
            // channel closed is still read.
            if (channel.isClosed()) {
                break;
            }
            Thread.sleep(120);
        }

        if (!channel.isClosed()) {
            channel.disconnect();
        }

        String text = out.toString(StandardCharsets.UTF_8.name()) + err.toString(StandardCharsets.UTF_8.name());
        if (!signalFound) {
            throw new IOException("Timed out waiting for TV command. Last output: " + tail(text));
        }
        // JSch reports -1 while no exit status has arrived, so both 0 and -1 count as success; any
        // other code throws with the combined output.
        if (channel.getExitStatus() != 0 && channel.getExitStatus() != -1) {
            throw new IOException("TV command exited " + channel.getExitStatus() + ": " + tail(text));
        }
        if (!text.trim().isEmpty()) {
            callback.onLog(tail(text) + "\n");
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or GB is reached, using one decimal place:
     * 1,572,864 bytes gives 1536 KB and then "1.5 MB".
     */
    private static String readableSize(long bytes) {
        double size = bytes;
        String[] units = new String[] { "B", "KB", "MB", "GB" };
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Returns at most the final 900 characters of the trimmed text, so the end of long command
     * output is kept in logs and errors; null becomes an empty string.
     */
    private static String tail(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.length() <= 900) {
            return trimmed;
        }
        return trimmed.substring(trimmed.length() - 900);
    }
}
