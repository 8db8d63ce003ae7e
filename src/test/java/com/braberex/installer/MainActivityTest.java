/*
 * Drives MainActivity under Robolectric by typing into its fields, clicking its buttons and
 * reading the step and log views. A local HttpServer answers each path from the served map: the
 * update JSON, an IPK and an APK. StandInTv plays the TV's key and SSH servers and records what
 * was installed and launched. The app's work happens on real background threads whose view updates
 * are posted to the main looper, so waitFor alternately idles that looper and sleeps until the
 * expected text or a failure appears.
 */
package com.braberex.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import lgtv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Maps a request path to its body. It is a concurrent map because the server's handler threads
     * read it while tests fill it, and a path that is absent is answered with 404.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * The first byte of each array is set so that the content is not all zeros. The install test
     * then compares the TV's recorded size with ipk.length exactly.
     */
    private final byte[] ipk = new byte[1_000_123];
    private final byte[] apk = new byte[1_200_000];
    private HttpServer updates;
    private StandInTv tv;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ipk[0] = 'I';
        apk[0] = 'A';
        // Port 0 lets the OS choose a free port. url() reads the chosen port back.
        updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updates.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // With HttpServer, a length of -1 means no body is sent, which is used for the 404
            // case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        updates.start();
        // fetchLatest reads this property, so the app's update check reaches this server. The
        // property stays set for the JVM, and each setUp overwrites it with the new port before
        // the activity is built.
        System.setProperty("braberex.update.url", url("/api/latest"));
        // StandInTv binds the fixed ports 9991 and 9922, so tearDown must stop it, or the next
        // test's start could not bind.
        tv = StandInTv.start(folder.newFolder("tv").toPath());
        // setup() takes the activity through create, start and resume, so every view and listener
        // exists before a test clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        tv.stop();
        updates.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + updates.getAddress().getPort() + path;
    }

    private void serveLatest() {
        served.put("/lg.ipk", ipk);
        served.put("/app.apk", apk);
        // The download URLs point back at this same server. The JSON leaves out notes, publishedAt
        // and channel.
        served.put("/api/latest", ("{\"lgVersionCode\":1040,\"lgVersionName\":\"1.0.40\",\"lgDownloadUrl\":\""
            + url("/lg.ipk") + "\",\"androidVersionCode\":7,\"androidVersionName\":\"2.1\",\"androidDownloadUrl\":\""
            + url("/app.apk") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Types into the fields, clicks the button and waits until the step line holds the expected text or a failure. */
    private String run(int button, String ip, String passphrase, String expected) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.tv_ip)).setText(ip);
        ((EditText) activity.findViewById(R.id.passphrase)).setText(passphrase);
        activity.findViewById(button).performClick();
        return waitFor(R.id.step, expected);
    }

    private String waitFor(int view, String expected) throws InterruptedException {
        TextView text = activity.findViewById(view);
        // Polls for up to 60 s. On timeout it still returns whatever text is showing, so the
        // assertion reports how far the flow got.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the updates posted by runOnUiThread from background threads. Without this the
            // views would never change under Robolectric's main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // " failed: " is the shape of the step_failed text, so a failing flow ends the wait at
            // once instead of running out the deadline.
            if (text.getText().toString().contains(expected) || text.getText().toString().contains(" failed: ")) {
                break;
            }
            Thread.sleep(50);
        }
        return text.getText().toString();
    }

    @Test
    public void checkTvReachesBothPorts() throws Exception {
        assertEquals("TV reachable", run(R.id.check_tv, "127.0.0.1", "", "TV reachable"));
    }

    @Test
    public void installSendsServedIpkAndLaunchesApp() throws Exception {
        serveLatest();
        assertEquals("Complete: LG version 1.0.40 installed", run(R.id.install_lg, "127.0.0.1", tv.passphrase, "installed"));
        // The TV records the file name and byte count, which shows the whole 1,000,123-byte IPK
        // arrived under the fixed name MACIPTV-latest.ipk.
        assertEquals(Collections.singletonMap("MACIPTV-latest.ipk", (long) ipk.length), tv.installed);
        assertEquals(Collections.singletonList("com.maciptv.app"), tv.launched);
        // The uploaded file must be gone from the TV's temp folder after the install.
        assertFalse(new File(folder.getRoot(), "tv/media/developer/temp/MACIPTV-latest.ipk").exists());
    }

    @Test
    public void downloadHandsApkToPackageInstaller() throws Exception {
        serveLatest();
        // No TV IP is needed here. The APK URL field is left empty, yet the served APK is expected
        // to be saved.
        assertEquals("Android APK ready", run(R.id.download_apk, "", "", "Android APK ready"));
        File saved = new File(activity.getExternalFilesDir("Download"), "BrabeRex-Firestick-latest.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        String handed = "Android version 2.1 handed to the installer.";
        assertTrue(waitFor(R.id.log, handed).contains(handed));
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Takes the next intent the activity started, which the test treats as the installer's
        // status intent. It then adds a pending-user-action status and a confirm intent, delivers
        // it through newIntent, and checks that the confirm intent is what gets started.
        Intent status = shadowOf(activity).getNextStartedActivity();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        status.putExtra(Intent.EXTRA_INTENT, confirm);
        controller.newIntent(status);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installFallsBackToBundledIpkWithoutUpdateInfo() throws Exception {
        // With nothing served, /api/latest answers 404, yet the install is still expected to
        // finish with version 1.0.39 and a 1,048,576-byte package.
        assertEquals("Complete: LG version 1.0.39 installed", run(R.id.install_lg, "127.0.0.1", tv.passphrase, "installed"));
        assertEquals(Collections.singletonMap("MACIPTV-latest.ipk", 1_048_576L), tv.installed);
    }

    @Test
    public void wrongPassphraseFailsAtConnecting() throws Exception {
        serveLatest();
        // "000000" can never match, because StandInTv builds passphrases from an alphabet without
        // the digit 0. "Complete" is never reached, and waitFor returns on the failure text.
        assertTrue(run(R.id.install_lg, "127.0.0.1", "000000", "Complete").startsWith("Connecting to TV failed: "));
        assertTrue(tv.installed.isEmpty());
    }

    @Test
    public void missingApkFailsWithHttpStatus() throws Exception {
        serveLatest();
        ((EditText) activity.findViewById(R.id.apk_url)).setText(url("/missing.apk"));
        assertEquals("Downloading Android APK failed: Download failed: HTTP 404",
            run(R.id.download_apk, "", "", "Android APK ready"));
    }

    @Test
    public void emptyTvIpIsRefused() throws Exception {
        String refused = activity.getString(R.string.tv_ip_missing);
        // " " trims to empty, so the check button is refused just like the blank field passed to
        // install.
        assertEquals(refused, run(R.id.check_tv, " ", "", refused));
        assertEquals(refused, run(R.id.install_lg, "", tv.passphrase, refused));
        // Waits and idles once more to show that no background work started and later overwrote
        // the refusal message.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refused, ((TextView) activity.findViewById(R.id.step)).getText().toString());
    }
}
