/*
 * Installs an APK through a PackageInstaller session off the calling thread. install hands the
 * application context to a new worker thread, which copies the file into a full-install session,
 * registers a not-exported receiver for a private result action, and commits with a broadcast
 * PendingIntent keyed by the session id. canInstall and openInstallPermission let callers check
 * for, and ask the user for, the unknown-sources permission before installing. The receiver opens
 * the system confirmation screen while user action is pending and unregisters itself on any other
 * status.
 */
package com.calteren.ro3.qa.update;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background-only APK installer built on a {@link PackageInstaller} session.
 */
public final class ApkInstallLauncher {

    private static final String TAG = "ApkInstallLauncher";
    /**
     * Private broadcast action that carries the commit result; the callback intent is also pinned
     * to this package.
     */
    private static final String ACTION_RESULT = "com.calteren.ro3.qa.update.INSTALL_RESULT";

    private ApkInstallLauncher() {}

    public static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    public static void openInstallPermission(Context context) {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void install(Context context, String apkPath) {
        // The application context outlives any activity passed in, and the receiver is registered
        // on it, so a result that arrives after the caller finishes can still be delivered.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() { doInstall(app, apkPath); }
        }, TAG).start();
    }

    /**
     * Returns early with a log when the path is not a regular file; any later failure is logged
     * and the opened session abandoned.
     */
    private static void doInstall(Context context, String apkPath) {
        PackageInstaller.Session session = null;
        try {
            File apk = new File(apkPath);
            if (!apk.isFile()) {
                Log.e(TAG, "apk missing");
                return;
            }

            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declaring the total size lets the installer check for enough space up front.
            params.setSize(apk.length());
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                // fsync has to run while out is still open, before try-with-resources closes it,
                // so the bytes are flushed to disk before commit.
                session.fsync(out);
            }

            BroadcastReceiver result = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int status = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                    // The session pauses here for confirmation; the extra intent opens the system
                    // screen, and the receiver stays registered for the final status that follows.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(confirm);
                        }
                    } else {
                        Log.i(TAG, "install status " + status + " "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                        // Any other status is final, so the receiver removes itself; a failed
                        // unregister is ignored.
                        try { ctx.getApplicationContext().unregisterReceiver(this); }
                        catch (Throwable ignored) {}
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_RESULT);
            // From API 33 an export flag can be passed; NOT_EXPORTED limits delivery of this
            // action to the app itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(result, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(result, filter);
            }

            Intent callback = new Intent(ACTION_RESULT).setPackage(context.getPackageName());
            // The installer writes status extras into the intent, so from API 31 the PendingIntent
            // must be mutable; using the session id as the request code keeps concurrent installs
            // from sharing one PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pi = PendingIntent.getBroadcast(context, sessionId, callback, flags);
            // After commit the installer owns the outcome; close only releases this handle.
            session.commit(pi.getIntentSender());
            session.close();
        } catch (Throwable t) {
            try {
                Log.e(TAG, "install failed: " + t);
            } finally {
                // Only a failed session is abandoned; a committed one stays with the installer.
                if (session != null) {
                    try { session.abandon(); } catch (Throwable ignored) {}
                }
            }
        }
    }
}
