/*
 * Stand-in: takes the place of the VPN client library's VpnType, the kind of authentication a
 * VPN profile uses. The app only carries it in vpnServiceseting.
 */
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP,
    IKEV2_CERT
}
