/*
 * Mutable holder for where the portal is, filled field by field through setters and read when
 * request paths are built. No field is checked or defaulted, so an unset port stays 0 and unset
 * strings stay null.
 */
package cn.com.seltevo.portal.client;

/**
 * Where the portal is: URL scheme, host name, its address, port, protocol version and the
 * portal's path (without a leading slash).
 */
public class Scheme {

    private String scheme;
    private String host;
    private String server;
    private int port;
    private String version;
    /**
     * Kept without a leading slash, because PortalManager prepends one when it builds U/sessions;
     * a stored leading slash would give a path starting with two slashes.
     */
    private String uri;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Prints every field, showing unset strings as the text null.
        return "Scheme{scheme=" + scheme + ", host=" + host + ", server=" + server + ", port=" + port
                + ", version=" + version + ", uri=" + uri + "}";
    }
}
