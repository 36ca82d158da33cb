/*
 * Wraps the portal's REST calls behind a builder and a few public methods. build() makes a
 * RestTransport and fetches the provider before any manager exists, so an IOException there fails
 * the build. Each public call fills the parameters of an anonymous AbstractRequest and hands it to
 * the private execute, which sends it, turns non-zero authentication or authorization codes into
 * PortalException and maps the JSON. startUpdateTask and stopUpdateTask share the executor and
 * handler fields under the instance lock, so at most one keep-alive schedule exists at a time.
 */
package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.AppUpdate;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.InvalidRequestException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.TransportException;
import cn.com.seltevo.portal.client.UpdateTaskHandler;
import cn.com.seltevo.portal.client.support.entity.JsonEntity;
import cn.com.seltevo.portal.client.support.rest.RestRequestWrapper;
import cn.com.seltevo.portal.client.support.rest.RestTransport;
import cn.com.seltevo.portal.ops.AbstractRequest;
import cn.com.seltevo.portal.pojo.AuthenticationSupport;
import cn.com.seltevo.portal.pojo.AuthorizationSupport;
import cn.com.seltevo.portal.pojo.SessionResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The portal's calls: log in, find, keep alive and log out a session, and check for an app
 * update. Every call goes through RestTransport to the portal at the scheme's host and port,
 * under the path U = scheme.getUri().
 */
public final class PortalManager {

    /**
     * Used for the bytes of both the signed message and its HMAC key.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Logger logger = LoggerFactory.getLogger(PortalManager.class);
    private final RestTransport transport;
    private final SystemInformation info;
    private final Scheme scheme;

    /**
     * Non-null only while a keep-alive task is scheduled; stopUpdateTask tests it to decide
     * whether there is anything to shut down.
     */
    private ScheduledExecutorService executor;
    /**
     * The running task's handler; stopUpdateTask calls its onTaskDone.
     */
    private UpdateTaskHandler handler;

    private PortalManager(RestTransport transport, SystemInformation info, Scheme scheme) {
        this.transport = transport;
        this.info = info;
        this.scheme = scheme;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private SystemInformation info;
        private Scheme scheme;

        private Builder() {
        }

        public Builder setSystemInformation(SystemInformation info) {
            this.info = info;
            return this;
        }

        public Builder setScheme(Scheme scheme) {
            this.scheme = scheme;
            return this;
        }

        /**
         * Fetches the provider at U first, so a portal that does not answer fails here.
         */
        public PortalManager build() throws PortalException {
            // If the fetch raises IOException, this transport is dropped and no manager is made;
            // the exception is rewrapped with IO_EXCEPTION and its message.
            final RestTransport transport = new RestTransport();
            try {
                transport.fetchProvider(scheme);
            } catch (IOException e) {
                throw new TransportException(PortalError.IO_EXCEPTION, e.getMessage());
            }
            return new PortalManager(transport, info, scheme);
        }
    }

    /**
     * POST U/sessions with the user's credentials and the signed device facts.
     */
    public SessionResponse connect(UserCredentials credentials, String webRedirectUrl)
            throws PortalException, InvalidRequestException {
        // Whole seconds since the epoch, e.g. 1234567 ms gives "1234". The same string is both
        // signed and sent as the timestamp parameter, so the two always agree.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Hex HMAC-SHA1 over "id$ip$mac$timestamp", keyed with the shared secret, both UTF-8
        // encoded; changing the field order or the separator changes the signature.
        final String signature = ByteString.encodeString(
                info.getId() + "$" + info.getIp() + "$" + info.getMac() + "$" + timestamp, UTF_8)
                .hmacSha1(ByteString.encodeString(info.getSharedSecret(), UTF_8)).hex();
        // An empty anonymous subclass, needed because AbstractRequest is abstract; only its
        // parameters entity is used.
        final AbstractRequest request = new AbstractRequest() { };
        request.getEntity().add("ip", info.getIp()).add("mac", info.getMac()).add("id", info.getId())
                .add("os", info.getOs()).add("version", info.getVersion()).add("redirect", webRedirectUrl)
                .add("timestamp", timestamp).add("signature", signature);
        // This is the only call that passes credentials, so login is the only request sent with
        // the credentials header.
        return execute("POST", sessions(), request, credentials, null, SessionResponse.class);
    }

    /**
     * GET U/sessions?context=C, or by this device's ip and mac when context is null.
     */
    public SessionResponse find(String context) throws PortalException, InvalidRequestException {
        final AbstractRequest request = new AbstractRequest() { };
        // A context from an earlier session response is used when given; without one, the server
        // is asked by this device's ip and mac.
        if (context != null) {
            request.getEntity().add("context", context);
        } else {
            request.getEntity().add("ip", info.getIp()).add("mac", info.getMac());
        }
        return execute("GET", sessions(), request, null, null, SessionResponse.class);
    }

    /**
     * DELETE U/sessions/ID.
     */
    public void disconnect(String id) throws PortalException, InvalidRequestException {
        // The mapped SessionResponse is discarded; the call still fails on a refusal code or a
        // non-JSON answer.
        execute("DELETE", sessions() + "/" + id, new AbstractRequest() { }, null, null, SessionResponse.class);
    }

    /**
     * GET checkupdate/android/V at the host's root, V being this app's version.
     */
    public AppUpdate checkAppUpdate() throws PortalException, InvalidRequestException {
        // Unlike the session calls, this path is not under U. The member "app" selects that JSON
        // member, so a body without it yields null.
        return execute("GET", "/checkupdate/android/" + info.getVersion(), new AbstractRequest() { }, null,
                "app", AppUpdate.class);
    }

    /**
     * Keeps session id alive with a GET U/sessions/ID at once and then every seconds, until
     * stopUpdateTask. A task already running is stopped first.
     */
    public synchronized void startUpdateTask(final String id, int seconds, final UpdateTaskHandler handler) {
        // Any earlier executor is shut down and the earlier handler gets onTaskDone before the new
        // handler replaces it.
        stopUpdateTask();
        this.handler = handler;
        executor = Executors.newSingleThreadScheduledExecutor();
        // Called before scheduling, so onTaskStarted comes before the first keep-alive GET.
        handler.onTaskStarted();
        // The fixed delay counts from the end of one GET, so a slow GET pushes the next one back
        // instead of overlapping it. seconds must be positive, since scheduleWithFixedDelay
        // rejects a non-positive delay.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    execute("GET", sessions() + "/" + id, new AbstractRequest() { }, null, null, SessionResponse.class);
                } catch (Exception e) {
                    logger.warn("keep-alive of {} failed: {}", id, e.getMessage());
                    handler.onTaskException(e);
                }
            }
        }, 0, seconds, TimeUnit.SECONDS);
    }

    public synchronized void stopUpdateTask() {
        if (executor != null) {
            // Interrupts a GET in progress and drops all later runs.
            executor.shutdownNow();
            executor = null;
            handler.onTaskDone();
        }
    }

    /**
     * With uri "portal" this gives "/portal/sessions".
     */
    private String sessions() {
        return "/" + scheme.getUri() + "/sessions";
    }

    /**
     * Sends a request and maps its JSON body, or its member when member is not null, to type. A
     * non-zero authentication or authorization code becomes a PortalException with that code.
     */
    private <T> T execute(String method, String url, AbstractRequest request, UserCredentials credentials,
                          String member, Class<T> type) throws PortalException, InvalidRequestException {
        try {
            final EntityEnclosingResponse response = transport.executeTransport(
                    new RestRequestWrapper(scheme, method, url, request, credentials), null);
            // Authentication is checked before authorization, so when both are refused the
            // authentication code is reported. Null results are treated as no refusal.
            final AuthenticationSupport authentication = response.getAuthentication();
            if (authentication != null && authentication.getCode() != 0) {
                throw new PortalException(new PortalError(authentication.getCode()), authentication.getMessage());
            }
            final AuthorizationSupport authorization = response.getAuthorization();
            if (authorization != null && authorization.getCode() != 0) {
                throw new PortalException(new PortalError(authorization.getCode()), authorization.getMessage());
            }
            // A non-JSON body is refused only after both codes have passed.
            if (!(response.getEntity() instanceof JsonEntity)) {
                throw new TransportException(PortalError.UNPROCESSABLE_CONTENT, "response is not JSON.");
            }
            final JsonEntity json = (JsonEntity) response.getEntity();
            return member == null ? json.to(type) : json.nodeTo(member, type);
        } catch (IOException e) {
            throw new TransportException(PortalError.IO_EXCEPTION, e.getMessage());
        }
    }
}
