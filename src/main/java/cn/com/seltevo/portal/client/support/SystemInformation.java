package cn.com.seltevo.portal.client.support;

/**
 * The device and app facts sent with a login: app id, OS, app version, the shared secret that
 * keys the signature, and the device's IP and MAC addresses.
 */
public class SystemInformation {

    private String id;
    private String os;
    private String version;
    private String sharedSecret;
    private String ip;
    private String mac;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
