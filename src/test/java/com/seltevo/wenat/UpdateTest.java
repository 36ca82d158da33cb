/*
 * Exercises the version check that TabActivity runs at start, in VPN and portal mode, and that
 * AboutActivity runs when its update row is tapped. It then follows the DownloadManager request
 * that an accepted offer makes, and what happens when that download completes. The version server
 * is the VersionIP preference written by setVersionServer. updateDialog tells the offer apart from
 * progress dialogs by its failure_title3 view, which text reads. Clicking failure_item3 takes an
 * offer and failure_item2 turns it down.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.TextView;

import com.seltevo.wenat.activitys.AboutActivity;
import com.seltevo.wenat.activitys.TabActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The update check at start and from the about screen, and the download it leads to. */
public class UpdateTest extends AppTestBase {

    /** Waits for the update dialog (not a progress dialog) and returns it. */
    private static AlertDialog updateDialog() throws Exception {
        // A progress dialog may be the latest dialog for a while, so the wait only ends when the
        // latest dialog has the failure_title3 view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.failure_title3) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.failure_title3)).getText().toString();
    }

    private void setVersionServer() {
        // The download URL checked below is built from the host written here.
        app.getSharedPreferences("vpnpro", 0).edit().putString("VersionIP", "update.campus-a.example").commit();
    }

    @Test
    public void vpnStartOffersUpdateAndDownloadsIt() throws Exception {
        // The count preference is set to 1 before the activity starts, and the offer is expected
        // with it in place.
        app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
        setVersionServer();
        Robolectric.buildActivity(TabActivity.class).setup();
        AlertDialog d = updateDialog();
        assertEquals("是否升级到版本" + NEWEST, text(d));
        // Taking the offer must queue exactly one download request.
        d.findViewById(R.id.failure_item3).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        // The download URL is the VersionIP host with port 8080 and the path /apps/android.
        assertEquals("http://update.campus-a.example:8080/apps/android",
                shadowOf(dm.getRequest(0)).getUri().toString());
    }

    /**
     * The portal check needs an initialised client, so the start that offers the update is a later
     * one in the same process (the first start's check ends quietly with 1099).
     */
    @Test
    public void portalStartOffersUpdate() throws Exception {
        Config.vpn_portal_flag = true;
        final TabActivity first = Robolectric.buildActivity(TabActivity.class).setup().get();
        waitFor(() -> !first.progressDialog.isShowing());
        // The second start in the same process runs the portal check with the client the first
        // start set up, and that check offers the update.
        Robolectric.buildActivity(TabActivity.class).setup();
        assertEquals("是否升级到版本" + NEWEST, text(updateDialog()));
    }

    /** A finished download is installed only when signed as the app, and the installer may read it. */
    @Test
    public void aboutInstallsOnlyPackageSignedAsTheApp() throws Exception {
        setVersionServer();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The package is placed under the name the download is expected to have, with the newest
        // version in it, before any download is reported.
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "WeNet-update-" + NEWEST + ".apk");
        dest.getParentFile().mkdirs();
        Files.copy(apk, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // First round, download id 0. No signatures have been set up to match the archive yet, so
        // the app refuses to install it, shows 版本下载失败, and starts no activity.
        download(a, 0);
        waitFor(() -> "版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same signature array is given to the installed app and, through
        // setPackageArchiveInfo, to the file at dest, so in the second round the two match.
        Signature[] own = {new Signature("0a0b")};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = own;
        PackageInfo signed = new PackageInfo();
        signed.signatures = own;
        pm.setPackageArchiveInfo(dest.getPath(), signed);
        // The second offer makes the second request, so its download id is 1.
        download(a, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can open the file only if the intent grants it read access to the URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Takes the update the about screen offers and reports its download as finished. */
    private void download(AboutActivity a, long id) throws Exception {
        // The wait below ends only when the tap has shown a dialog other than this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.rl_update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        updateDialog().findViewById(R.id.failure_item3).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Download ids follow the order of the requests, starting at 0. The download is marked
        // successful before the broadcast, so the completion handler finds it finished.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void aboutChecksVersionAndGoesBack() throws Exception {
        setVersionServer();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(Config.version, ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        a.findViewById(R.id.rl_update).performClick();
        AlertDialog d = updateDialog();
        assertEquals("是否升级到版本" + NEWEST, text(d));
        d.findViewById(R.id.failure_item2).performClick();
        // Config.version is static and shared with later tests, so the finally block restores it
        // after the newest version is pretended.
        String version = Config.version;
        Config.version = NEWEST;
        try {
            a.findViewById(R.id.rl_update).performClick();
            waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Config.version = version;
        }
        // The back control finishes the about screen.
        a.findViewById(R.id.mAb_Llback).performClick();
        assertTrue(a.isFinishing());
    }
}
