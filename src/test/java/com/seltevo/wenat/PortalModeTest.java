package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.fragments.BroadbandFragment;
import com.seltevo.wenat.fragments.LoginFragment;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PortalStandInServer;

/** Portal mode (login, refusals, 1030, logout, saved session, client rules, Wi-Fi watch) through TabActivity. */
public class PortalModeTest extends AppTestBase {

    @Before
    public void portalMode() {
        Config.vpn_portal_flag = true;
    }

    /** Portal login: typed credentials reach the online page and the server holds the session. */
    @Test
    public void login() throws Exception {
        online();
        assertTrue(server.hasSession(USER));
    }

    /** A server refusal shows its code and the errortext.xml text. */
    @Test
    public void wrongPassword() throws Exception {
        TabActivity a = start();
        login(a, USER, "wrong");
        failure("1010", "用户名或密码错误");
        assertFalse(server.hasSession(USER));
    }

    /** Online from this device already, state lost: 1030, the retry's 1030, then find by ip and mac. */
    @Test
    public void onlineElsewhereFindsSession() throws Exception {
        online();
        newProcess();
        app.getSharedPreferences("ContextData", Context.MODE_PRIVATE).edit().clear().commit();
        TabActivity a = start();
        assertTrue(on(a, R.id.bt_login));
        login(a, USER, PASS);
        waitFor(() -> on(a, R.id.bt_breakoff));
    }

    /** Logout drops the session; a 121 (server no longer has it) still counts as logged out. */
    @Test
    public void logout() throws Exception {
        TabActivity a = online();
        logoutTo(a);
        assertFalse(server.hasSession(USER));
        login(a, USER, PASS);
        waitFor(() -> on(a, R.id.bt_breakoff));
        server.stop();
        serve();
        logoutTo(a);
    }

    /** A logout asked while a session lookup runs waits for it and still reaches the page. */
    @Test
    public void logoutDuringLookup() throws Exception {
        TabActivity a = online();
        PortalAndroidClient.getInstance().find();
        logoutTo(a);
        assertFalse(server.hasSession(USER));
    }

    /** Saved session context at start: isOnline -> find -> online page. */
    @Test
    public void startWithSavedSession() throws Exception {
        online();
        newProcess();
        TabActivity a = start();
        waitFor(() -> on(a, R.id.bt_breakoff));
    }

    /** 1100 without Wi-Fi, 1117 for a redirect without version, 1102 / 1103 for empty credentials. */
    @Test
    public void clientRules() throws Exception {
        setWifi("0.0.0.0");
        TabActivity a = start();
        login(a, USER, PASS);
        failure("1100", "未连接无线网络");

        server.stop();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        gateway.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", "http://portal.example:8080/portal");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        gateway.start();
        setWifi("127.0.0.1");
        try {
            login(a, USER, PASS);
            failure("1117", "重定向信息缺少版本");
        } finally {
            gateway.stop(0);
        }

        serve();
        assertEquals(1102, connect("", PASS));
        assertEquals(1103, connect(USER, ""));
    }

    /** A login result that arrives after the activity is gone is dropped; the online clock stops with its page. */
    @Test
    public void leavingDropsLateResultAndStopsClock() throws Exception {
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
        TabActivity a = c.get();
        waitFor(() -> a.progressDialog == null || !a.progressDialog.isShowing());
        login(a, USER, PASS);
        c.pause().stop().destroy();
        waitFor(() -> {
            AsyncTask<?, ?, ?> connect = PortalAndroidClient.getInstance().connectAsyncTask;
            return connect != null && connect.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertTrue(server.hasSession(USER));

        TabActivity b = start();
        waitFor(() -> on(b, R.id.bt_breakoff));
        Field clock = BroadbandFragment.class.getDeclaredField("mLoginTimer");
        clock.setAccessible(true);
        Timer timer = (Timer) clock.get(page(b));
        b.getSupportFragmentManager().beginTransaction().remove(page(b)).commitNow();
        try {
            timer.schedule(new TimerTask() {
                public void run() { }
            }, 1000);
            fail("the clock still runs");
        } catch (IllegalStateException stopped) {
            // a cancelled timer takes no more tasks
        }
    }

    /** WifiMonitor: Wi-Fi turned off while online -> login page. */
    @Test
    public void wifiOffGoesToLogin() throws Exception {
        TabActivity a = online();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitFor(() -> on(a, R.id.bt_login));
    }

    /** Starts TabActivity and waits for its start-up online check to end. */
    private TabActivity start() throws Exception {
        TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        waitFor(() -> a.progressDialog == null || !a.progressDialog.isShowing());
        return a;
    }

    /** Started and logged in as alice: the online page. */
    private TabActivity online() throws Exception {
        TabActivity a = start();
        login(a, USER, PASS);
        waitFor(() -> on(a, R.id.bt_breakoff));
        return a;
    }

    /** Types into the login page on top and taps its button. */
    private void login(TabActivity a, String user, String pass) {
        View v = page(a).getView();
        ((EditText) v.findViewById(R.id.et_username)).setText(user);
        ((EditText) v.findViewById(R.id.et_password)).setText(pass);
        v.findViewById(R.id.bt_login).performClick();
    }

    private void logoutTo(TabActivity a) throws Exception {
        page(a).getView().findViewById(R.id.bt_breakoff).performClick();
        waitFor(() -> on(a, R.id.bt_login));
    }

    /** Waits for the failure dialog with this code and the text mapped to it. */
    private void failure(String err, String text) throws Exception {
        waitFor(() -> text(R.id.failure_title2).equals("错误号：" + err));
        assertTrue(text(R.id.failure_title3).startsWith(text));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static String text(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView v = d == null ? null : (TextView) d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** Each page is put into the root of the one before, so the page on top is the last one added. */
    private static Fragment page(TabActivity a) {
        Fragment top = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment || f instanceof BroadbandFragment) {
                top = f;
            }
        }
        return top;
    }

    private static boolean on(TabActivity a, int id) {
        Fragment top = page(a);
        return top != null && top.getView() != null && top.getView().findViewById(id) != null;
    }

    /** The app's process is gone: a fresh client singleton (saved prefs stay). */
    private static void newProcess() throws Exception {
        setStatic(PortalAndroidClient.class, "androidClient", new PortalAndroidClient());
    }

    /** The result code of a connect through the client API. */
    private int connect(String user, String pass) throws Exception {
        final int[] code = {-1};
        PortalAndroidClient.getInstance().setcredentials(user, pass);
        PortalAndroidClient.getInstance().connect(10, (r, err, d) -> code[0] = err);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    /** A fresh stand-in server on 8080 (a restarted one: no sessions). */
    private void serve() throws Exception {
        server = new PortalStandInServer(8080, Config.sharedSecret, NEWEST, apk, Collections.singletonMap(USER, PASS), 60);
        server.start();
    }
}
