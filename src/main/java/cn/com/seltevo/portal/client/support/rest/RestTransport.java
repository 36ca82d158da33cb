/*
 * Sends portal requests over HTTP with OkHttp and turns the replies into portal response objects.
 * executeTransport takes a RestRequestWrapper, the type that supports checks for, and builds the
 * URL from its Scheme and path. For GET and DELETE it puts parameters in the query; for POST it
 * encodes the entity as the body. It then hands the reply to decode, which picks a JSON, XML or
 * text entity by content type. fetchProvider is a separate GET that maps a JSON reply straight
 * onto a Provider, and both paths share one OkHttpClient built in the constructor and send
 * Connection: close on each request.
 */
package cn.com.seltevo.portal.client.support.rest;

import cn.com.seltevo.portal.Asserts;
import cn.com.seltevo.portal.Context;
import cn.com.seltevo.portal.EntityEnclosingRequest;
import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalEntity;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.Request;
import cn.com.seltevo.portal.client.InvalidRequestException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.TransportException;
import cn.com.seltevo.portal.client.support.ResponseSupport;
import cn.com.seltevo.portal.client.support.entity.JsonEntity;
import cn.com.seltevo.portal.client.support.entity.TextEntity;
import cn.com.seltevo.portal.client.support.entity.XmlEntity;
import cn.com.seltevo.portal.client.support.http.AbstractTransport;
import cn.com.seltevo.portal.entity.BinaryEntity;
import cn.com.seltevo.portal.entity.ParametersEntity;
import cn.com.seltevo.portal.entity.StringEntity;
import cn.com.seltevo.portal.ops.AbstractRequest;
import cn.com.seltevo.portal.pojo.AuthenticationSupport;
import cn.com.seltevo.portal.pojo.AuthorizationSupport;
import cn.com.seltevo.portal.pojo.Provider;
import cn.com.seltevo.portal.util.OkHttpClientFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RestTransport extends AbstractTransport {

    /**
     * Public MIME strings; the MediaType constants below are parsed from them, adding a UTF-8
     * charset for JSON, XML and form.
     */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_PLAINTEXT = "text/plain";
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";

    /**
     * Used both as the body type for a StringEntity request and to recognise text replies in
     * decode.
     */
    private static final MediaType MEDIA_TYPE_PLAINTEXT = MediaType.parse(CONTENT_TYPE_PLAINTEXT);
    /**
     * decode compares the type and subtype of a response with these (sameType), so its charset
     * parameter, present or not, picks no branch.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse(CONTENT_TYPE_JSON + ";charset=UTF-8");
    private static final MediaType MEDIA_TYPE_XML = MediaType.parse(CONTENT_TYPE_XML + ";charset=UTF-8");
    private static final MediaType MEDIA_TYPE_FORM = MediaType.parse(CONTENT_TYPE_FORM + ";charset=UTF-8");
    private static final MediaType MEDIA_TYPE_BINARY = MediaType.parse(CONTENT_TYPE_BINARY);

    protected final Logger logger = LoggerFactory.getLogger(RestTransport.class);
    /**
     * Shared by every fetchProvider call to bind the reply JSON onto Provider.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Built once in the constructor and used for every call, so its pool and timeouts apply to
     * both fetchProvider and executeTransport.
     */
    private OkHttpClient okHttpClient;

    public RestTransport() {
        OkHttpClient client = OkHttpClientFactory.getInstance().createDefault();
        // Keeps at most 5 idle connections and evicts each after 100 ms idle; together with the
        // Connection: close header sent per request, sockets are in practice not kept for reuse.
        ConnectionPool pool = new ConnectionPool(5, 100, TimeUnit.MILLISECONDS);
        okHttpClient = client.newBuilder()
                .connectionPool(pool)//连接池
                .connectTimeout(5, TimeUnit.SECONDS)//连接超时时间
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * executeTransport casts the request to RestRequestWrapper without checking, so callers should
     * test here first; any other type, and null, gives false.
     */
    @Override
    public boolean supports(Request request) {
        return request != null && request instanceof RestRequestWrapper;
    }


    public Provider fetchProvider(Scheme scheme) throws IOException, TransportException {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(scheme.getScheme()).host(scheme.getHost()).port(scheme.getPort());
        // Each "/"-separated piece of the URI becomes its own path segment, so OkHttp
        // percent-encodes the pieces one by one while the slashes stay separators; "portal/init"
        // yields the path /portal/init.
        for (String seg : scheme.getUri().split(Pattern.quote("/"))) {
            builder.addPathSegment(seg);
        }
        final HttpUrl url = builder.build();

        logger.info("Retrieving {}.", url.toString());


        final okhttp3.Request req = new okhttp3.Request.Builder()
                .url(url)
                .get()
                .header("Connection","close")//不复用TCP连接
                .build();
        // execute blocks the calling thread until the reply headers arrive or a 5-second timeout
        // throws.
        Response httpResponse = okHttpClient.newCall(req).execute();

        if (httpResponse == null) {
            throw new IOException("no http response found.");
        }

        // Any status outside 200-299 closes the reply and throws a TransportException carrying the
        // status message, before the body is read.
        if (!httpResponse.isSuccessful()) {
            httpResponse.close();
            throw new TransportException(PortalError.IO_EXCEPTION, httpResponse.message());
        }


        // string() reads the whole body into memory and closes it; Jackson then throws if the text
        // isn't valid JSON or can't be mapped onto Provider.
        final String content = httpResponse.body().string();
        if (logger.isTraceEnabled()) {
            logger.trace("init received {}", content);
        }

        return mapper.readValue(content, Provider.class);
    }

    /**
     * Used for GET and DELETE: only an EntityEnclosingRequest carries parameters, so any other
     * request leaves the URL's query untouched.
     */
    protected void encode(HttpUrl.Builder builder, Request request) throws InvalidRequestException {
        if (request instanceof EntityEnclosingRequest) {
            final PortalEntity entity = EntityEnclosingRequest.class.cast(request).getEntity();
            encode(builder, entity);
        }
    }

    /**
     * Sets only scheme, host and port; the caller appends the path segments before build.
     */
    protected HttpUrl.Builder newUrlBuilder(Scheme scheme) {
        return new HttpUrl.Builder()
                .host(scheme.getHost())
                .port(scheme.getPort())
                .scheme(scheme.getScheme());

    }

    /**
     * Picks the POST body by entity type; the form builder is filled only in the ParametersEntity
     * branch.
     */
    private RequestBody encode(PortalEntity entity) throws InvalidRequestException {
        Asserts.notNull(entity);
        FormBody.Builder builder = new FormBody.Builder();
        RequestBody body;
        if (entity instanceof StringEntity) {
            body = FormBody.create(MEDIA_TYPE_PLAINTEXT, StringEntity.class.cast(entity).getText());

        } else if (entity instanceof ParametersEntity) {


            final Iterator<Map.Entry<String, String[]>> iterator = ParametersEntity.class.cast(entity).getParameters();
            while (iterator.hasNext()) {
                Map.Entry<String, String[]> entry = iterator.next();
                for (String value : entry.getValue()) {
                    // Each value of a key is sent as its own pair, and a null value is sent as an
                    // empty string, so a=[x,null] becomes a=x&a= in the form body.
                    builder.add(entry.getKey(), StringUtils.defaultString(value, ""));
                }
            }

            body = builder.build();


        } else if (entity instanceof BinaryEntity) {
            body = FormBody.create(MEDIA_TYPE_BINARY, BinaryEntity.class.cast(entity).getBytes());
        } else {
            // Entity types other than the three above are refused before anything is sent.
            throw new InvalidRequestException("unsupported entity.");
        }
        return body;
    }


    /**
     * The entity must be a ParametersEntity, or the cast throws. Each value is added, so
     * ids=[a,b] yields ?ids=a&ids=b. Null or empty value arrays add nothing.
     */
    private void encode(final HttpUrl.Builder builder, PortalEntity entity) {
        Asserts.notNull(builder);

        final Iterator<Map.Entry<String, String[]>> iterator = ParametersEntity.class.cast(entity).getParameters();
        while (iterator.hasNext()) {
            Map.Entry<String, String[]> entry = iterator.next();
            String[] values = entry.getValue();
            if (values != null && values.length > 0) {
                for (String v : entry.getValue()) {
                    builder.addQueryParameter(entry.getKey(), v);
                }
            }
        }
    }

    /**
     * Turns a reply into an EntityEnclosingResponse by content type alone; the HTTP status is not
     * consulted here, so an error status with a JSON body decodes like a success.
     */
    protected EntityEnclosingResponse decode(Response response) throws TransportException, IOException {


        final MediaType mediaType = response.body().contentType();
        // A body without Content-Type cannot be routed, so the reply is closed and NO_CONTENT
        // thrown before the body is read.
        if (mediaType == null) {
            response.close();
            throw new TransportException(PortalError.NO_CONTENT, "response has no content type");
        }

        // string() reads the full body and closes it, so later branches work only on this text.
        final String content = response.body().string();
        if (logger.isTraceEnabled()) {
            logger.trace("okHttp raw response: {}", content);
        }

        ResponseSupport support;


        final String contentType = mediaType.toString();
        String charset;
        // A missing charset defaults to UTF-8; the name is passed only to JsonEntity.
        if (mediaType.charset() == null) {
            charset = "UTF-8";
        } else {
            charset = mediaType.charset().name();
        }
        // For JSON, the nodes named "authentication" and "authorization" are also read through
        // nodeTo and attached to the response.
        if (sameType(mediaType, MEDIA_TYPE_JSON)) {
            final JsonEntity je = JsonEntity.create(contentType, charset, content);
            support = ResponseSupport.create(je).
                    setAuthentication(je.nodeTo("authentication", AuthenticationSupport.class)).
                    setAuthorization(je.nodeTo("authorization", AuthorizationSupport.class));


        } else if (sameType(mediaType, MEDIA_TYPE_XML)) {
            support = ResponseSupport.create(XmlEntity.create(content));
        } else if (sameType(mediaType, MEDIA_TYPE_PLAINTEXT)) {
            support = ResponseSupport.create(new TextEntity(content));
        } else if (sameType(mediaType, MEDIA_TYPE_FORM)) {
            logger.warn("response form!");
            throw new TransportException(PortalError.UNPROCESSABLE_CONTENT, "form entity can not be processed.");
        } else {
            // abbreviate keeps the logged body to at most 256 characters, ending in "..." when
            // cut.
            logger.error("HTTP {}, {}, {{}}", response.code(), response.message(), StringUtils.abbreviate(content, 256));
            throw new TransportException(PortalError.UNPROCESSABLE_CONTENT, "entity can not be processed.");
        }

        return support;
    }

    /**
     * Compares type and subtype only, so "application/json; charset=GBK" still counts as JSON.
     */
    private static boolean sameType(MediaType a, MediaType b) {
        return a.type().equals(b.type()) && a.subtype().equals(b.subtype());
    }


    @Override
    public EntityEnclosingResponse executeTransport(final Request request, Context context)
            throws IOException, TransportException, InvalidRequestException {
        // Throws ClassCastException for anything supports would reject.
        final RestRequestWrapper wrapper = RestRequestWrapper.class.cast(request);
        final HttpUrl.Builder builder = newUrlBuilder(wrapper.getScheme());
        // Path pieces are added one segment each, as in fetchProvider.
        for (String seg : wrapper.getUrl().split(Pattern.quote("/"))) {
            builder.addPathSegment(seg);
        }

        final AbstractRequest orig = wrapper.get();
        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        okhttp3.Request httpRequest;

        //不复用TCP连接
        requestBuilder.header("Connection","close");

        // Credentials are added as the X-Seltevo-Auth header only when the wrapper requires
        // authentication.
        if (wrapper.requiresAuthentication()) {
            requestBuilder.header("X-Seltevo-Auth", wrapper.getCredentials().asString(true));
        }

        // Method names match case-sensitively: "get" falls to default and throws RuntimeException,
        // not InvalidRequestException.
        switch (wrapper.getMethod()) {
            case "GET":
                encode(builder, orig);
                httpRequest = requestBuilder.url(builder.build()).get().build();
                break;
            case "DELETE":
                encode(builder, orig);
                httpRequest = requestBuilder.url(builder.build()).delete().build();
                break;
            case "POST":
                // POST sends the entity as the body, so a request without one is refused before
                // any connection is made.
                if (!(orig instanceof EntityEnclosingRequest)) {
                    throw new InvalidRequestException("POST request must be EntityEnclosing.");
                }

                httpRequest = requestBuilder.url(builder.build()).
                        post(encode(EntityEnclosingRequest.class.cast(orig).getEntity())).build();
                break;
            default:
                throw new RuntimeException("unsupported http method: " + wrapper.getMethod());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("> {}", httpRequest);
        }


        // Only a timeout is rewritten; other IOExceptions from execute or decode pass through
        // unchanged.
        try {
            Response response = okHttpClient.newCall(httpRequest).execute();
            return decode(response);
        } catch (SocketTimeoutException e) {
            final Scheme scheme = wrapper.getScheme();
            final String url = scheme.getScheme()
                    + "://" + scheme.getHost() + ":" + scheme.getPort() + wrapper.getUrl();
            throw new SocketTimeoutException("Retrieve " + url + " Timeout.");

        }
    }



}
