package cn.com.seltevo.portal.client;

/**
 * A captive gateway's redirect: the portal's scheme and the URL the browser was sent to.
 */
public class WebRedirection {

    private final Scheme scheme;
    private final String webRedirectUrl;

    public WebRedirection(Scheme scheme, String webRedirectUrl) {
        this.scheme = scheme;
        this.webRedirectUrl = webRedirectUrl;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getWebRedirectUrl() {
        return webRedirectUrl;
    }

    @Override
    public String toString() {
        return "WebRedirection{scheme=" + scheme + ", webRedirectUrl=" + webRedirectUrl + "}";
    }
}
