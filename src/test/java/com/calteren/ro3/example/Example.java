/*
 * Runs ContentVerifier twice on the same game folder, polling its status every 5 ms while it is
 * "running". A progress line is printed only when it changes, followed by the result, the decision
 * line and what take() returns. After that it starts GameApkUpdater and waits for its first
 * terminal state. A READY path is handed to ApkInstallLauncher, and the test waits for the
 * launcher thread and then prints its log. Output is printed, not asserted.
 */
package com.calteren.ro3.example;

import android.app.Application;

import com.calteren.ro3.artbootstrap.ContentVerifier;
import com.calteren.ro3.qa.update.ApkInstallLauncher;
import com.calteren.ro3.qa.update.GameApkUpdater;
import com.calteren.ro3.qa.update.GameApkUpdaterListener;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the engine's part against the CDN stand-in of stubs/ (README): two launches that prepare
 * the sample art pack, then an APK update and its install. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * These digests are passed to ContentVerifier.startNative and GameApkUpdater.start and must
     * match what the server returns.
     */
    static final String ART_ROOT = "fc3a82371e390e9ec8579d0361f590a3afc136cd453e5f9ba0e38444477f00d2";
    static final String TREE_DIGEST = "65c68e36c69a560d208e5d5bbd38fa226477016cc6512f9ed3d0d0b0f2c3da17";
    static final String APK_SHA256 = "1846b276db0edaf06798506f312240fe016de930f4e14820a9bc5fd040dd0107";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's storage: 4 GiB free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        String dir = new File(app.getFilesDir(), "game").getPath();
        // The second launch runs over the folder the first one prepared.
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("launch " + launch);
            ContentVerifier.startNative(app, dir, TREE_DIGEST, ART_ROOT);
            String shown = "";
            while ("running".equals(ContentVerifier.status())) {
                String line = "  " + ContentVerifier.phase() + " " + ContentVerifier.downloaded() + "/"
                        + ContentVerifier.bytes() + " [" + ContentVerifier.rateText() + "] files "
                        + ContentVerifier.count() + "/" + ContentVerifier.total();
                if (!line.equals(shown)) System.out.println(shown = line);
                Thread.sleep(5);
            }
            System.out.println("  " + ContentVerifier.status());
            System.out.println("  " + ContentVerifier.decisionLine());
            System.out.println("  " + ContentVerifier.take(dir));
        }

        // Only the first state that is not CHECKING, DOWNLOADING or VERIFYING is queued: the APK
        // path on READY, otherwise an empty string.
        BlockingQueue<String> ready = new ArrayBlockingQueue<>(1);
        // The example.apk.url system property overrides the download address.
        GameApkUpdater.start(System.getProperty("example.apk.url", "https://downloads.example:8443/game.apk"),
                APK_SHA256, 0, new GameApkUpdaterListener() {
                    @Override public void onState(String state, String detail) {
                        System.out.println("update " + state + " " + detail);
                        if (!state.equals("CHECKING") && !state.equals("DOWNLOADING") && !state.equals("VERIFYING")) {
                            ready.add(state.equals("READY") ? detail : "");
                        }
                    }
                    @Override public void onProgress(long downloaded, long total) {
                        System.out.println("update progress " + downloaded + "/" + total);
                    }
                });
        // A timeout gives null, which ends the run like a failed update.
        String apk = ready.poll(60, TimeUnit.SECONDS);
        if (apk == null || apk.isEmpty()) {
            return;
        }
        ApkInstallLauncher.install(app, apk);
        // The install runs on a thread named ApkInstallLauncher, which is joined before the main
        // looper is run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ApkInstallLauncher")) thread.join();
        }
        // The installer shadow's commit has already reported the session; its result is delivered here.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApkInstallLauncher")) {
            System.out.println("install log: " + item.msg);
        }
    }
}
