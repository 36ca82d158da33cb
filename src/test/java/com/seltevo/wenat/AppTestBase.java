package com.seltevo.wenat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.strongswan.android.logic.VpnStateService;

import standin.PortalStandInServer;

/**
 * Plays the host's part for the app under Robolectric: the stand-in server of stubs/ on port 8080
 * (the JVM's proxy and hosts file point the app's names at it), a Wi-Fi connection with an IP and
 * Android's binding of VpnStateService. It also resets the app's process-wide singletons, which a
 * real process would start fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String USER = "alice";
    public static final String PASS = "secret";
    public static final String NEWEST = "1.1.12";

    protected PortalStandInServer server;
    /** The server's users; a test may add one before it logs in. */
    protected final Map<String, String> users = new HashMap<>();
    protected Application app;
    protected Path apk;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetSingletons();
        apk = Files.createTempFile("wenat", ".apk");
        Files.write(apk, "package".getBytes("UTF-8"));
        users.put(USER, PASS);
        users.put("bob", "pw");
        server = new PortalStandInServer(8080, Config.sharedSecret, NEWEST, apk, users, 60);
        server.start();
        setWifi("127.0.0.1");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                Robolectric.setupService(VpnStateService.class).onBind(null));
    }

    @After
    public void tearDownHost() throws Exception {
        server.stop();
        Files.deleteIfExists(apk);
    }

    /** A Wi-Fi connection with this IP (as the gateway sees this machine). */
    protected void setWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void resetSingletons() throws Exception {
        Config.vpn_portal_flag = false;
        Config.QR_SWITCH = false;
        Config.HEART_SWITCH = false;
        Config.GUARDPRIVATE_SWITCH = false;
        Config.LOGSAVE_SWITCH = false;
        Config.LOGSDISPLAY_SWITCH = false;
        Config.PGY_SHOW = false;
        setStatic(PortalAndroidClient.class, "androidClient", newInstance(PortalAndroidClient.class));
        setStatic(VpnStateService.class, "mState", VpnStateService.State.DISABLED);
        setStatic(VpnStateService.class, "mError", VpnStateService.ErrorState.NO_ERROR);
        Field listeners = VpnStateService.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; background work (AsyncTask, OkHttp) goes on meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    protected File filesDir() {
        return app.getFilesDir();
    }
}
