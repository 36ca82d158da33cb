package cn.com.seltevo.portal.util;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds the captive portal: a captive gateway answers a plain web request with a redirect to it.
 */
public final class WebRedirectionDetector {

    private WebRedirectionDetector() {
    }

    /**
     * GETs url without following redirects. A 3xx with a Location gives the portal's scheme
     * (port by the URL scheme's default when absent, uri = the path without its leading slash,
     * version = the "version" query parameter) and the Location itself; any other answer gives null.
     */
    public static WebRedirection probeWebRedirect(String url) throws PortalException {
        final OkHttpClient client = OkHttpClientFactory.getInstance().createDefault().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        try {
            final Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            response.close();
            final String location = response.header("Location");
            if (response.code() / 100 != 3 || location == null) {
                return null;
            }
            final HttpUrl target = response.request().url().resolve(location);
            final Scheme scheme = new Scheme();
            scheme.setScheme(target.scheme());
            scheme.setHost(target.host());
            scheme.setServer(InetAddress.getByName(target.host()).getHostAddress());
            scheme.setPort(target.port());
            scheme.setUri(target.encodedPath().substring(1));
            scheme.setVersion(target.queryParameter("version"));
            return new WebRedirection(scheme, location);
        } catch (IOException e) {
            throw new PortalException(PortalError.IO_EXCEPTION, e.getMessage());
        }
    }
}
