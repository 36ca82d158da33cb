package cn.com.seltevo.portal.client.support.rest;

import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.ops.AbstractRequest;

/**
 * A request with what RestTransport needs to send it: the scheme, the HTTP method, the path and,
 * when the call needs authentication, the user's credentials.
 */
public class RestRequestWrapper implements Request {

    private final Scheme scheme;
    private final String method;
    private final String url;
    private final AbstractRequest request;
    private final UserCredentials credentials;

    /**
     * credentials may be null: the request then goes without the credentials header.
     */
    public RestRequestWrapper(Scheme scheme, String method, String url, AbstractRequest request,
                              UserCredentials credentials) {
        this.scheme = scheme;
        this.method = method;
        this.url = url;
        this.request = request;
        this.credentials = credentials;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public AbstractRequest get() {
        return request;
    }

    public boolean requiresAuthentication() {
        return credentials != null;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }
}
