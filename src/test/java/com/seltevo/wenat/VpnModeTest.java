/*
 * Drives VPN mode through TabActivity's views and Robolectric shadows. start stores the chosen
 * gateway as the ServiceIP preference, waits for the VPN state service to bind, and clears the
 * starts recorded so far. login fills in the fields, grants the system VPN consent when it is
 * asked for, and returns the service intent that the tap started. runVpn then runs
 * CharonVpnService with that intent. Results are read from the page, from VpnStateService's state,
 * from charon.log in the files directory, from the failure dialog and from toasts. Config flags
 * are set before the activity starts.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.fragments.LoginFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.vpnwork.VpnController;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;

/**
 * VPN mode (the default) through TabActivity: login through the stand-in engine, logout, the
 * failure dialog and its help page, the login field checks, the failure log copy and the PGY hooks.
 */
public class VpnModeTest extends AppTestBase {
    /**
     * The text for error ordinal 3, code 103. The failure dialog check and the VpnController table
     * both use it.
     */
    private static final String LOOKUP_TEXT = "未找到匹配的地址，参数解析异常";

    @Test
    public void loginConnectsAndLogoutReturnsToLogin() throws Exception {
        final TabActivity a = start("vpn.campus-b.example");
        Intent vpn = login(a, USER, PASS);
        // The gateway extra is the ServiceIP value that start stored; the username and password
        // come straight from the fields.
        assertEquals("vpn.campus-b.example", vpn.getStringExtra("gateway"));
        assertEquals(USER, vpn.getStringExtra("username"));
        assertEquals(PASS, vpn.getStringExtra("password"));
        runVpn(vpn);
        waitFor(() -> a.findViewById(R.id.bt_breakoff) != null);
        // login already took the engine's intent, so the next recorded start is TabService, which
        // is started after the connection.
        assertEquals(TabService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String log = read(new File(filesDir(), "charon.log"));
        assertTrue(log, log.contains("gateway vpn.campus-b.example is 127.0.0.1: connected"));

        a.findViewById(R.id.bt_breakoff).performClick();
        // Logout puts a LoginFragment back into the fg_broadband container.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fg_broadband) instanceof LoginFragment);
        assertEquals(VpnStateService.State.DISABLED, VpnStateService.getState());
        View page = a.getSupportFragmentManager().findFragmentById(R.id.fg_broadband).getView();
        assertTrue(page.findViewById(R.id.bt_login).isEnabled());
        assertTrue(read(new File(filesDir(), "charon.log")).contains("disconnect: disabled"));
    }

    /** A tap before the VPN state service is bound starts nothing. */
    @Test
    public void loginBeforeServiceIsBoundStartsNothing() throws Exception {
        TabActivity a = start("vpn.campus-b.example");
        // With mService cleared, the tap finds no bound state service, so it starts neither a
        // consent request nor a service.
        a.mService = null;
        assertNull(login(a, USER, PASS));
    }

    @Test
    public void unresolvedGatewayShowsCode103AndItsHelpPage() throws Exception {
        // This gateway name does not resolve, as the "not found" log line below shows.
        TabActivity a = start("vpn.campus-c.example");
        runVpn(login(a, USER, PASS));
        AlertDialog d = failureDialog();
        assertEquals("错误号：103", ((TextView) d.findViewById(R.id.failure_title2)).getText().toString());
        assertEquals(LOOKUP_TEXT, ((TextView) d.findViewById(R.id.failure_title3)).getText().toString());
        assertEquals(VpnStateService.State.DISABLED, VpnStateService.getState());
        assertTrue(read(new File(filesDir(), "charon.log")).contains("'vpn.campus-c.example' not found"));

        // failure_item3 opens HelpActivity with the error code. The page shown is
        // vpnhelps/<code>.html, and an intent without a code loads help.html.
        d.findViewById(R.id.failure_item3).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("103", help.getStringExtra(HelpActivity.EXTRA_HELPCODE));
        assertEquals("file:///android_asset/vpnhelps/103.html", helpUrl(help));
        assertEquals("file:///android_asset/vpnhelps/help.html", helpUrl(new Intent(app, HelpActivity.class)));
    }

    @Test
    public void loginFieldChecksStartNothing() throws Exception {
        TabActivity a = start("vpn.campus-b.example");
        // Each row holds a user, a password and the expected toast: both fields empty, one empty,
        // or a space inside one of them.
        String[][] cases = {
                {"", "", "用户名、密码为空"},
                {"", PASS, "用户名为空"},
                {"al ice", PASS, "用户名非法"},
                {USER, "", "密码为空"},
                {USER, "sec ret", "密码非法"}};
        for (String[] c : cases) {
            // The expected toast is the assert message, so a failure names its row.
            assertNull(c[2], login(a, c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void vpnControllerMapsErrorOrdinalsToCodes() {
        String[] texts = {"请确保用户名和密码正确，稍后请重新登录", "CA证书加载失败", LOOKUP_TEXT,
                "网络无法到达", "虚拟网卡设备DNS异常"};
        VpnController c = new VpnController();
        // Ordinal 0 gives no code and no text. Any other ordinal i gives code "10" + i and texts[i
        // - 1]; for example, ordinal 3 gives 103 and LOOKUP_TEXT.
        for (VpnStateService.ErrorState e : VpnStateService.ErrorState.values()) {
            Errorbean b = c.connectFailure(e.ordinal());
            int i = e.ordinal();
            assertEquals(e.name(), i == 0 ? null : "10" + i, b.getErrcode());
            assertEquals(e.name(), i == 0 ? null : texts[i - 1], b.getErrString());
        }
        // Ordinal 6 is past the five texts and gets no code.
        assertNull(c.connectFailure(6).getErrcode());
    }

    @Test
    public void failedLoginCopiesAppLogToExternalStorage() throws Exception {
        // The log switch and mounted external storage are both set before the failure, because the
        // copy is expected when the failure is shown.
        Config.LOGSAVE_SWITCH = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // APPEND keeps whatever the app has already written; the check only needs the two known
        // lines to appear in the copy.
        Files.write(new File(filesDir(), "netkeeper.log").toPath(), "known line one\nknown line two\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        TabActivity a = start("vpn.campus-c.example");
        runVpn(login(a, USER, PASS));
        failureDialog();
        String copy = read(new File(Environment.getExternalStorageDirectory(), "netkeep.log"));
        assertTrue(copy, copy.contains("known line one\nknown line two\n"));
    }

    @Test
    public void crashReportAndFeedbackFollowTheLifecycle() {
        Config.PGY_SHOW = true;
        // The whole lifecycle up to destroy runs in one chain. With PGY_SHOW on, the activity asks
        // for RECORD_AUDIO, and the destroy must still complete.
        TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().pause().stop().destroy().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(a.isDestroyed());
    }

    /** Starts TabActivity with this gateway chosen and waits for its VPN state service binding. */
    private TabActivity start(String gateway) throws Exception {
        app.getSharedPreferences("vpnpro", 0).edit().putString("ServiceIP", gateway).commit();
        final TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The binding and the login button must both be in place, or a later tap would find no
        // service.
        waitFor(() -> a.mService != null && a.findViewById(R.id.bt_login) != null);
        // Starts made during start-up are cleared, so the tests read only what their own taps
        // started.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        return a;
    }

    /** Types the credentials, clicks login, grants the VPN consent and returns the started service, if any. */
    private Intent login(TabActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.et_username)).setText(user);
        ((EditText) a.findViewById(R.id.et_password)).setText(pass);
        a.findViewById(R.id.bt_login).performClick();
        // There is no consent request when the tap stops early, for example on a field check or
        // without a bound service; then no result is sent back.
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        if (consent != null) {
            // the user allows the VPN connection
            shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        // Null when the tap started nothing; the callers assert on that.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the started VPN engine as Android would. */
    private static void runVpn(Intent intent) {
        assertEquals(CharonVpnService.class.getName(), intent.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, the order Android uses for a
        // started service.
        Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
    }

    private static AlertDialog failureDialog() throws Exception {
        // Progress dialogs are skipped: the wait ends only when the latest dialog has the
        // failure_title2 view.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.failure_title2) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String helpUrl(Intent intent) {
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The help page's URL is the last one its WebView loaded.
        return shadowOf((WebView) h.findViewById(R.id.mFh_webview)).getLastLoadedUrl();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
