/*
 * One shared receiver turns Wi-Fi broadcasts into calls on the PortalAndroidClient singleton.
 * Among Wi-Fi states only DISABLED is acted on, and among network states only DISCONNECTED and
 * CONNECTED; every other broadcast is ignored.
 */
package com.seltevo.wenat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells PortalAndroidClient of Wi-Fi changes (portal mode; TabActivity registers it for
 * WIFI_STATE_CHANGED_ACTION and NETWORK_STATE_CHANGED_ACTION). Wi-Fi off or disconnected ->
 * setWifiState(false); connected -> setIp with the Wi-Fi IP, and find() when the IP changed.
 */
public class WifiMonitor extends BroadcastReceiver {
    /**
     * Created eagerly, so registering and unregistering always use the same receiver object.
     */
    private static final WifiMonitor instance = new WifiMonitor();
    private final Logger logger = LoggerFactory.getLogger(WifiMonitor.class);

    public static WifiMonitor getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PortalAndroidClient client = PortalAndroidClient.getInstance();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as UNKNOWN, which is ignored just like ENABLING or ENABLED.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
                logger.error("wifi disabled");
                client.setWifiState(false);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without network info, the broadcast has nothing to act on.
            if (info == null) {
                return;
            }
            if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                logger.error("wifi disconnected");
                client.setWifiState(false);
            } else if (info.getState() == NetworkInfo.State.CONNECTED) {
                String ip = getWifiIp(context);
                logger.error("wifi connected, ip is " + ip);
                // find runs only when setIp reports the address as new, so repeated CONNECTED
                // broadcasts for the same IP cause no lookups.
                if (client.setIp(ip)) {
                    client.find();
                }
            }
        }
    }

    /**
     * The Wi-Fi IPv4 address, formatted as TabActivity.getLocalIpAddress does.
     */
    private String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // The int holds the address with its lowest byte first: 0x0101A8C0 gives 192.168.1.1. The
        // & 0xFF after the shift by 24 removes sign extension when the last octet is 128 or more.
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
                + "." + (ipAddress >> 24 & 0xFF);
    }
}
