package org.strongswan.android.vpnwork.VpnModel;

/**
 * A VPN connection failure as shown in the failure dialog: code ("101".."105") and its text.
 */
public class Errorbean {
    private String errcode;
    private String errString;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getErrString() {
        return errString;
    }

    public void setErrString(String errString) {
        this.errString = errString;
    }
}
