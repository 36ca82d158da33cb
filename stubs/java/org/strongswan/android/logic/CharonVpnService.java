/*
 * Stand-in: takes the place of the VPN client library's CharonVpnService, the VPN engine. No IKE
 * or tunnel is built: it only looks the gateway up and reports the outcome as a VPN state.
 */
package org.strongswan.android.logic;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

/**
 * Started with the extras name, gateway, username and password. CONNECTING, then off the main
 * thread: gateway found -> CONNECTED; empty or not found -> CONNECTING with LOOKUP_FAILED. Every
 * step is appended to files/charon.log.
 */
public class CharonVpnService extends VpnService {
    private static final String LOG_FILE = "charon.log";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String gateway = intent.getStringExtra("gateway");
        log(this, "start " + intent.getStringExtra("name") + ": gateway " + gateway
                + ", user " + intent.getStringExtra("username") + ": connecting");
        VpnStateService.setState(State.CONNECTING, ErrorState.NO_ERROR);
        new Thread(new Runnable() {
            @Override
            public void run() {
                lookup(gateway);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void lookup(String gateway) {
        String address = null;
        if (gateway != null && !gateway.isEmpty()) {
            try {
                address = InetAddress.getByName(gateway).getHostAddress();
            } catch (UnknownHostException e) {
                address = null;
            }
        }
        // A disconnect while looking up wins over the result.
        if (VpnStateService.getState() != State.CONNECTING) {
            return;
        }
        if (address != null) {
            log(this, "gateway " + gateway + " is " + address + ": connected");
            VpnStateService.setState(State.CONNECTED, ErrorState.NO_ERROR);
        } else {
            log(this, "gateway '" + gateway + "' not found: lookup failed");
            VpnStateService.setState(State.CONNECTING, ErrorState.LOOKUP_FAILED);
        }
    }

    @Override
    public void onDestroy() {
        if (VpnStateService.getState() != State.DISABLED) {
            log(this, "stopped: disabled");
            VpnStateService.setState(State.DISABLED, ErrorState.NO_ERROR);
        }
        super.onDestroy();
    }

    /**
     * Appends one line with a timestamp to files/charon.log.
     */
    static synchronized void log(Context context, String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            // The log is best effort; the state still changes.
        }
    }
}
