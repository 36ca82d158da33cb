/*
 * Mutable name and password holder that joins them into one "username:password" string, either
 * plain or Base64-encoded.
 */
package cn.com.seltevo.portal.client.support;

import okio.ByteString;

/**
 * A user's name and password.
 */
public class UserCredentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * "username:password", Base64-encoded (UTF-8) when encoded is true.
     */
    public String asString(boolean encoded) {
        // Neither part is escaped, and a null field appears as the text null. For example, "ann"
        // and "pw" give "ann:pw", which encodes to "YW5uOnB3".
        final String plain = username + ":" + password;
        return encoded ? ByteString.encodeUtf8(plain).base64() : plain;
    }
}
