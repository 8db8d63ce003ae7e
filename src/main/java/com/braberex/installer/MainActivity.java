/*
 * Gives the user three buttons that hand the TV IP, passphrase and APK URL fields to LgInstaller
 * and AndroidApkInstaller, and turns their callbacks into text on the step, progress and log
 * views. Those callbacks post each view change through runOnUiThread, so they may be called from
 * any thread. When an APK is ready, onReady streams it into a PackageInstaller session and commits
 * it with a PendingIntent that targets this activity. The installer's answer then arrives in
 * onNewIntent, which either launches the system confirmation screen or logs the final status.
 */
package com.braberex.installer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MainActivity extends Activity implements LgInstaller.Callback, AndroidApkInstaller.Callback {
    /**
     * Marks the commit-status intent so that onNewIntent can tell installer results apart from any
     * other intent the activity receives.
     */
    private static final String ACTION_INSTALL_STATUS = "com.braberex.installer.INSTALL_STATUS";

    private EditText tvIp;
    private EditText passphrase;
    private EditText apkUrl;
    private ProgressBar progress;
    private TextView step;
    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvIp = findViewById(R.id.tv_ip);
        passphrase = findViewById(R.id.passphrase);
        apkUrl = findViewById(R.id.apk_url);
        progress = findViewById(R.id.progress);
        step = findViewById(R.id.step);
        log = findViewById(R.id.log);

        // Both TV buttons go through tvIp(), which shows the missing-IP message and returns null,
        // so nothing starts on blank input.
        findViewById(R.id.check_tv).setOnClickListener(view -> {
            String ip = tvIp();
            if (ip != null) {
                LgInstaller.checkTv(ip, this);
            }
        });
        findViewById(R.id.install_lg).setOnClickListener(view -> {
            String ip = tvIp();
            if (ip != null) {
                // Only the IP is trimmed. The passphrase text is passed exactly as typed.
                LgInstaller.install(this, getCacheDir(), ip, passphrase.getText().toString(), this);
            }
        });
        // This button needs no TV IP. The URL field text is passed as is, and in the tests it is
        // often left empty.
        findViewById(R.id.download_apk).setOnClickListener(view ->
            AndroidApkInstaller.downloadLatest(this, apkUrl.getText().toString(), this));
    }

    /**
     * The IP is trimmed first, so " " counts as missing. This runs inside a click listener on the
     * main thread, so it sets the step text directly.
     */
    private String tvIp() {
        String ip = tvIp.getText().toString().trim();
        if (ip.isEmpty()) {
            step.setText(R.string.tv_ip_missing);
            return null;
        }
        return ip;
    }

    @Override
    public void onProgress(int percent, String text) {
        // If this is already called on the main thread, runOnUiThread runs the update at once.
        // Otherwise it posts the update to the main thread, because views may only be touched
        // there.
        runOnUiThread(() -> {
            progress.setProgress(percent);
            step.setText(text);
        });
    }

    @Override
    public void onLog(String text) {
        // Appends without a separator, so each caller ends its text with "\n", as the calls in
        // this class do.
        runOnUiThread(() -> log.append(text));
    }

    @Override
    public void onFailure(String failedStep, String message) {
        // Formats the step and message with step_failed. The tests wait for text of the form
        // "Connecting to TV failed: ...".
        runOnUiThread(() -> step.setText(getString(R.string.step_failed, failedStep, message)));
    }

    @Override
    public void onSuccess(UpdateClient.Latest latest) {
        // A null result leaves the step text alone. Otherwise the current step text is read at run
        // time and combined with the version, giving "Complete: LG version 1.0.40 installed" in
        // the tests.
        if (latest != null) {
            runOnUiThread(() -> step.setText(getString(R.string.lg_installed, step.getText(), latest.lgVersionName)));
        }
    }

    @Override
    public void onReady(File apk, UpdateClient.Latest latest) {
        try {
            // Runs on the caller's thread, not via runOnUiThread: it creates a full-install
            // session, copies the file into it in 64 KiB chunks, then commits.
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite(apk.getName(), 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    // fsync makes sure the written bytes are persisted before the stream closes
                    // and the session is committed.
                    session.fsync(output);
                }
                // The explicit intent names this activity. The session id serves as the request
                // code, so each session gets a distinct PendingIntent. FLAG_MUTABLE lets the
                // installer add its status extras.
                Intent status = new Intent(this, MainActivity.class).setAction(ACTION_INSTALL_STATUS);
                session.commit(PendingIntent.getActivity(this, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            // Logged right after commit returns, before the install outcome is known, which is why
            // it says "handed" rather than installed.
            onLog("Android version " + latest.androidVersionName + " handed to the installer.\n");
        } catch (IOException e) {
            onFailure("Installing Android APK", e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        // A missing status extra defaults to STATUS_FAILURE, so such an intent falls through to
        // the logging branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Launches the confirmation intent that the installer supplies in EXTRA_INTENT. A
            // later status intent reports the result.
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else {
            // Every other status, success or failure, is only logged with its numeric code and
            // message.
            onLog("Android installer status " + status + ": "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) + "\n");
        }
    }
}
