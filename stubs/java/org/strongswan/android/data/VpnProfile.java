/*
 * Stand-in: takes the place of the VPN client library's VpnProfile. It only keeps the profile
 * values the app fills before it starts the stand-in engine (CharonVpnService).
 */
package org.strongswan.android.data;

/**
 * The one VPN profile of the app: name, gateway and credentials.
 */
public class VpnProfile {
    private static final VpnProfile instance = new VpnProfile();
    private String mName, mGateway, mUsername, mPassword;

    public static VpnProfile getinstance() {
        return instance;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
