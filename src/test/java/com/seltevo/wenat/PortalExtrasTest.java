/*
 * Tests portal mode's optional features, each turned on by a Config switch before TabActivity
 * starts: QR login, the heartbeat service, the portal client's repeating keep-alive task and the
 * guard that logs out on tethering. start() sets portal mode and waits out the start-up online
 * check. login() then adds a password login with the alice account. Assertions read the server's
 * session and keep-alive records, toasts, dialogs and started intents.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.fragments.LoginFragment;
import com.seltevo.wenat.fragments.QrcodeFragment;

import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.UpdateTaskHandler;
import cn.com.seltevo.portal.client.WebRedirection;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.util.WebRedirectionDetector;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Portal mode's switched features: QR login, heartbeat and the tethering guard. */
public class PortalExtrasTest extends AppTestBase {

    /** Starts TabActivity in portal mode and waits until its start-up online check is over. */
    private TabActivity start() throws Exception {
        Config.vpn_portal_flag = true;
        final TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Waits for the login button and for the start-up check's progress dialog to close, so the
        // page is idle before the test acts.
        waitFor(() -> a.findViewById(R.id.bt_login) != null && !a.progressDialog.isShowing());
        return a;
    }

    private TabActivity login() throws Exception {
        final TabActivity a = start();
        ((EditText) a.findViewById(R.id.et_username)).setText(USER);
        ((EditText) a.findViewById(R.id.et_password)).setText(PASS);
        a.findViewById(R.id.bt_login).performClick();
        // The break-off button's appearance is taken as the sign that login succeeded.
        waitFor(() -> a.findViewById(R.id.bt_breakoff) != null);
        return a;
    }

    /** The scanned credentials split at their first separator: the password may hold one too. */
    @Test
    public void qrLogin() throws Exception {
        Config.QR_SWITCH = true;
        // carol's password holds a $, sent as %24 in the scan request below, and login succeeds
        // only if the credentials keep it whole.
        users.put("carol", "pa$s");
        final TabActivity a = start();
        a.findViewById(R.id.tv_UserChoose).performClick();
        // The code page is ready once its image has a drawable, that is, once the QR code has
        // arrived.
        waitFor(() -> a.findViewById(R.id.iv_qrcode) != null
                && ((ImageView) a.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        // sessionid is static, read with get(null), so the scan request can name the session that
        // the code page is waiting on.
        Field f = QrcodeFragment.class.getDeclaredField("sessionid");
        f.setAccessible(true);
        // The phone scans the code and hands over its user's credentials.
        new OkHttpClient().newCall(new Request.Builder()
                .url("http://portal.example:8080/scan?sessionid=" + f.get(null) + "&user=carol&pass=pa%24s")
                .post(RequestBody.create(null, new byte[0])).build()).execute().close();
        waitFor(() -> a.findViewById(R.id.bt_breakoff) != null);
        assertTrue(server.hasSession("carol"));
    }

    /** A refused QR request ends the wait with a message. */
    @Test
    public void qrRefusalEndsTheWait() throws Exception {
        Config.QR_SWITCH = true;
        String url = Config.HU_BEI_URL;
        // Pointing the portal URL at /portal gets the QR request refused; the finally block
        // restores this shared static for later tests.
        Config.HU_BEI_URL = "http://portal.example:8080/portal";
        try {
            start().findViewById(R.id.tv_UserChoose).performClick();
            waitFor(() -> "二维码获取失败".equals(ShadowToast.getTextOfLatestToast()));
            // The wait dialog must also be closed, not just the toast shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Config.HU_BEI_URL = url;
        }
    }

    /** Going back to password login before the code arrives leaves the code page for good. */
    @Test
    public void leavingQrPageBeforeCodeArrivesStopsIt() throws Exception {
        Config.QR_SWITCH = true;
        TabActivity a = start();
        a.findViewById(R.id.tv_UserChoose).performClick();
        // shows the code page without running the main looper, so the code's answer is not handled yet
        a.getSupportFragmentManager().executePendingTransactions();
        ImageView code = (ImageView) a.findViewById(R.id.iv_qrcode);
        // Switching back before any looper run means that a reply arriving later must not set the
        // image.
        a.findViewById(R.id.tv_QrChoose).performClick();
        // For 1.5 s the looper runs every 20 ms, and the code image must stay empty throughout.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(code.getDrawable());
        }
    }

    @Test
    public void heartbeatKeepsSessionAlive() throws Exception {
        Config.HEART_SWITCH = true;
        login();
        // Login must have started HeartBeatService; Robolectric only records the start, so the
        // test builds and starts the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HeartBeatService.class, started).create().startCommand(0, 1);
        waitFor(() -> server.keepAlives(USER) > 0);
    }

    /** The keep-alive repeats every interval, and one the server refuses reaches onTaskException. */
    @Test
    public void updateTaskRepeatsAndReportsFailure() throws Exception {
        // Drives the portal library directly, without the UI. The probe gives the redirect scheme
        // and URL, and the system information matches the Wi-Fi IP and MAC set up by AppTestBase.
        WebRedirection r = WebRedirectionDetector.probeWebRedirect("http://www.qq.com");
        SystemInformation info = new SystemInformation();
        info.setId(Config.id);
        info.setOs(Config.os);
        info.setVersion(Config.version);
        info.setSharedSecret(Config.sharedSecret);
        info.setIp("127.0.0.1");
        info.setMac("02-00-00-00-00-01");
        PortalManager pm = PortalManager.createBuilder().setSystemInformation(info).setScheme(r.getScheme()).build();
        UserCredentials c = new UserCredentials();
        c.setUsername(USER);
        c.setPassword(PASS);
        String id = pm.connect(c, r.getWebRedirectUrl()).getSession().getId();
        final List<Exception> failures = new CopyOnWriteArrayList<>();
        // An interval of 1 lets two keep-alives arrive well within waitFor's limit.
        pm.startUpdateTask(id, 1, new UpdateTaskHandler() {
            public void onTaskStarted() { }
            public void onTaskException(Exception e) { failures.add(e); }
            public void onTaskDone() { }
        });
        try {
            waitFor(() -> server.keepAlives(USER) >= 2);
            // Disconnecting ends the session on the server, so the next keep-alive is refused and
            // its exception reaches onTaskException, where the test expects portal error value
            // 121.
            pm.disconnect(id);
            waitFor(() -> !failures.isEmpty());
            assertEquals(121, ((PortalException) failures.get(0)).getPortalError().getValue());
        } finally {
            // Stops the repeating task even when an assertion fails, so it does not keep running
            // into later tests.
            pm.stopUpdateTask();
        }
    }

    @Test
    public void tetheringLogsOut() throws Exception {
        Config.GUARDPRIVATE_SWITCH = true;
        final TabActivity a = login();
        // The service is created before the broadcast so that it is there to receive it.
        ServiceController<HeartBeatService> s = Robolectric.buildService(HeartBeatService.class).create();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // The client's state report takes the screen back to the login page.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fg_broadband) instanceof LoginFragment);
        assertFalse(server.hasSession(USER));
        assertEquals("禁止网络共享，请重新登录！", ShadowToast.getTextOfLatestToast());
        // The service stops itself after logging out, and destroying it must then shut down its
        // listener's executor.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        Field listen = HeartBeatService.class.getDeclaredField("wifiTetheredListen");
        listen.setAccessible(true);
        assertTrue(((WifiTetheredListen) listen.get(s.get())).executor.isShutdown());
    }
}
