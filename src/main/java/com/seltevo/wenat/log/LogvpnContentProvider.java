/*
 * Serves charon.log through the parent's openFile by overriding only the file name;
 * createContentUri uses a separate authority.
 */
package com.seltevo.wenat.log;

import android.net.Uri;

/**
 * Serves the VPN log, files/charon.log, read-only.
 */
public class LogvpnContentProvider extends LogContentProvider {

    public static Uri createContentUri() {
        return Uri.parse("content://com.seltevo.wenat.logvpn/charon.log");
    }

    @Override
    protected String getLogFileName() {
        return "charon.log";
    }
}
