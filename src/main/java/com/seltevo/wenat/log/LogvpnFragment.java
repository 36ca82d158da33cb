package com.seltevo.wenat.log;

/**
 * Shows the VPN log, files/charon.log, written by the VPN engine.
 */
public class LogvpnFragment extends LogFragment {

    @Override
    protected String getLogFileName() {
        return "charon.log";
    }
}
