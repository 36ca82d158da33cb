/*
 * Tests the settings tab's row navigation and the log screen. The log test writes both log files
 * into the app's files directory. It then clicks LogActivity's toolbar label to switch logs and
 * its send button to share the log shown. mailed() reads the attached content URI through the
 * content resolver, as a receiving mail app would, so the test also covers LogContentProvider and
 * LogvpnContentProvider.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.seltevo.wenat.activitys.AboutActivity;
import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.HintActivity;
import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.log.LogActivity;
import com.seltevo.wenat.log.LogContentProvider;
import com.seltevo.wenat.log.LogvpnContentProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LogsAndSettingsTest extends AppTestBase {

    /** Settings tab: each row opens its screen; the help row passes no help code. */
    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        // Seeds "count" = 1 before TabActivity starts, unlike the fresh install in
        // HintActivityTest.
        app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
        TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        a.findViewById(R.id.btg_set).performClick();
        // The settings fragment is added on the tab click, but its view exists only after the main
        // looper runs, so the rows are looked up after waitFor.
        waitFor(() -> a.findViewById(R.id.set_about) != null);
        int[] rows = {R.id.set_school, R.id.set_help, R.id.set_log, R.id.set_about};
        Class<?>[] screens = {HintActivity.class, HelpActivity.class, LogActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Checked for every row, although only the help row could carry a help code.
            assertFalse(started.hasExtra(HelpActivity.EXTRA_HELPCODE));
        }
    }

    /** Log screen: shows the app log, toggles to the VPN log and back, mails the one shown. */
    @Test
    public void logScreenShowsTogglesAndMails() throws Exception {
        // Distinct contents in the two files show which log each view and each attachment came
        // from.
        Files.write(new File(filesDir(), "netkeeper.log").toPath(), "app line\n".getBytes("UTF-8"));
        Files.write(new File(filesDir(), "charon.log").toPath(), "vpn line\n".getBytes("UTF-8"));
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView label = a.findViewById(R.id.mTab_toolbar);
        assertTrue(shown(a).contains("app line"));

        a.findViewById(R.id.sendlog).performClick();
        // With no app that handles a text/plain send, the click only shows a toast and starts
        // nothing.
        assertEquals("please install email apk", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Registers a mail activity for ACTION_SEND of text/plain, so the next send finds a
        // handler and starts a chooser.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.android.email";
        mail.activityInfo.name = "com.android.email.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        label.performClick();
        assertEquals("VPN日志", label.getText().toString());
        // The VPN log must match exactly, while the app-log checks use contains, which allows
        // other lines in netkeeper.log.
        assertEquals("vpn line\n", shown(a));
        assertEquals("vpn line\n", mailed(a, LogvpnContentProvider.createContentUri()));

        label.performClick();
        assertEquals("应用日志", label.getText().toString());
        assertTrue(shown(a).contains("app line"));
        assertTrue(mailed(a, LogContentProvider.createContentUri()).contains("app line"));
    }

    private static String shown(LogActivity a) throws Exception {
        // waitFor with an always-true condition runs the main looper once, so a pending view
        // update from a log switch lands before the text is read.
        waitFor(() -> true);
        return ((TextView) a.findViewById(R.id.log_text)).getText().toString();
    }

    /** Clicks send, checks the chooser's attachment and reads it as the mail app would. */
    private String mailed(LogActivity a, Uri expected) throws Exception {
        a.findViewById(R.id.sendlog).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment must be the content URI of the log currently shown.
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));
        ContentResolver resolver = app.getContentResolver();
        // getType and openInputStream go through the registered provider, just as a receiving
        // app's calls would.
        assertEquals("text/plain", resolver.getType(expected));
        // Not closed: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io.
        InputStream in = resolver.openInputStream(expected);
        return new String(in.readAllBytes(), "UTF-8");
    }
}
