/*
 * Calls public helpers of the app and its portal library directly, without the screens. It covers
 * the area-code-to-gateway lookup, both SAX service handlers, the mapping of server descriptions
 * to codes and texts, the job TabService schedules, and how the REST transport encodes requests
 * and decodes responses. The transport tests share one loopback HttpServer, which startServer
 * opens. call builds each request against that server's port, so startServer must run first. Each
 * transport test stops the server in a finally block. The server appends one line per request to
 * seen, in arrival order, and the encoding test reads those lines by index.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.TransportException;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.client.support.entity.TextEntity;
import cn.com.seltevo.portal.client.support.entity.XmlEntity;
import cn.com.seltevo.portal.client.support.rest.RestRequestWrapper;
import cn.com.seltevo.portal.client.support.rest.RestTransport;
import cn.com.seltevo.portal.ops.AbstractRequest;

import com.seltevo.wenat.activitys.TabActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.strongswan.android.vpnwork.VpnUtils.SAXXmlContentHandler;
import org.strongswan.android.vpnwork.VpnUtils.VpnService;

public class PublicCallsTest extends AppTestBase {

    /** Xmljson: a full code, a three-level code through the "null" padding, and an unknown code after them. */
    @Test
    public void gatewayForAreaCode() {
        // The activity is set up before VpnService.instance() is read, so the lookups run after
        // the app's start-up.
        Robolectric.buildActivity(TabActivity.class).setup();
        VpnService vpn = VpnService.instance();
        assertEquals("vpn-west.campus-a.example", vpn.Xmljson("湖北省:武汉市:示例大学:西校区"));
        assertEquals("vpn.campus-b.example", vpn.Xmljson("湖北省:武汉市:示例学院"));
        // An unknown school gives the empty string, not null.
        assertEquals("", vpn.Xmljson("湖北省:武汉市:无此学校"));
    }

    /** Both service handlers keep an element's whole text when the parser hands it over in pieces. */
    @Test
    public void serviceHandlersJoinSplitText() throws Exception {
        // The &amp; entity commonly makes a SAX parser report the element text in more than one
        // characters() call, so the handler only returns vpn&a.example if it joins the pieces.
        String xml = "<services><service id=\"1\"><geteway>vpn&amp;a.example</geteway></service></services>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser pass local names to the handlers' element
        // callbacks.
        factory.setNamespaceAware(true);
        SAXXmlContentHandler vpnUtils = new SAXXmlContentHandler();
        // Each handler gets its own parser and a fresh byte stream, because a parse consumes its
        // stream.
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), vpnUtils);
        assertEquals("vpn&a.example", vpnUtils.getServices().get(0).getGetway());
        com.seltevo.wenat.vpnservice.SAXXmlContentHandler vpnservice = new com.seltevo.wenat.vpnservice.SAXXmlContentHandler();
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), vpnservice);
        assertEquals("vpn&a.example", vpnservice.getServices().get(0).getGetway());
    }

    /** checkDescription: a known description (case and outer spaces ignored) -> text and code; unknown -> unchanged, no code. */
    @Test
    public void serverDescriptionMapsToTextAndCode() {
        // SAXHuBeiErr only needs a Context, so a plain set-up Activity is enough.
        SAXHuBeiErr err = new SAXHuBeiErr(Robolectric.buildActivity(Activity.class).setup().get());
        // The input differs from the known description in case and in outer spaces, so this match
        // shows that both are ignored.
        ErrorText known = err.checkDescription(" Wrong username or password ");
        assertEquals("1010", known.getCode());
        assertEquals("用户名或密码错误", known.getText());
        ErrorText unknown = err.checkDescription("disk full");
        assertNull(unknown.getCode());
        assertEquals("disk full", unknown.getText());
    }

    /** TabService schedules its periodic job for itself when created. */
    @Test
    public void tabServiceSchedulesItsJob() {
        // Only create() runs and no start command is sent, so the job must be scheduled on the
        // creation path.
        Robolectric.buildService(TabService.class).create();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new ComponentName(app, TabService.class), jobs.get(0).getService());
        assertTrue(jobs.get(0).isPeriodic());
    }

    /** What the capturing server saw: one line per request, and the content type it answers by path. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpServer http;

    /**
     * Sends one request through RestTransport to the server that startServer opened, on the port
     * read from its bound address. The path doubles as the content type the server answers with.
     * Every call carries the same parameters: ip with a space, mac with a null value and id with
     * two values.
     */
    private EntityEnclosingResponse call(String method, String path, UserCredentials user) throws Exception {
        Scheme scheme = new Scheme();
        scheme.setScheme("http");
        scheme.setHost("127.0.0.1");
        scheme.setPort(http.getAddress().getPort());
        // An empty anonymous AbstractRequest serves only as the holder of the entity parameters.
        AbstractRequest req = new AbstractRequest() { };
        req.getEntity().add("ip", "a b").add("mac", (String) null).add("id", "1", "2");
        return new RestTransport().executeTransport(new RestRequestWrapper(scheme, method, path, req, user), null);
    }

    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which call reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Fields are separated by spaces. A missing header prints as null, and an empty body
            // leaves a trailing space, as the expected strings show.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Seltevo-Auth")
                    + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // After the leading slash, '_' becomes '/' and '~' becomes ';', so
            // /application_json~charset=UTF-8 answers with application/json;charset=UTF-8. The
            // path none sends no Content-Type.
            String type = ex.getRequestURI().getPath().substring(1).replace('_', '/').replace('~', ';');
            if (!type.equals("none")) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            // Every reply has the same JSON body whatever type it declares, so only the
            // Content-Type decides how the client decodes it.
            byte[] out = "{\"authentication\": {\"code\": 1010, \"message\": \"wrong username or password\"}, \"authorization\": {\"code\": 121, \"message\": \"no such session\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
    }

    /** Parameters, each of their values, go in the query of GET and DELETE and in the form of POST; credentials only when given. */
    @Test
    public void restTransportEncodesRequests() throws Exception {
        startServer();
        try {
            UserCredentials user = new UserCredentials();
            user.setUsername(USER);
            user.setPassword(PASS);
            // GET and POST send credentials and DELETE sends none, so the header field shows both
            // cases.
            call("GET", "text_plain", user);
            call("DELETE", "text_plain", null);
            call("POST", "text_plain", user);
            // The space in "a b" becomes %20, the null mac stays a bare name in the query, and id
            // repeats once for each value.
            assertEquals("GET /text_plain?ip=a%20b&mac&id=1&id=2 YWxpY2U6c2VjcmV0 null ", seen.get(0));
            assertEquals("DELETE /text_plain?ip=a%20b&mac&id=1&id=2 null null ", seen.get(1));
            // POST moves the parameters into a form body, where the null mac becomes "mac=", and
            // sends no query.
            assertEquals("POST /text_plain YWxpY2U6c2VjcmV0 application/x-www-form-urlencoded ip=a%20b&mac=&id=1&id=2", seen.get(2));
        } finally {
            http.stop(0);
        }
    }

    /** Responses are decoded by type and subtype, any charset: JSON (refusals mapped), XML, text; form and others 1203, none 1202. */
    @Test
    public void restTransportDecodesByContentType() throws Exception {
        startServer();
        try {
            // The charset parameter must not stop JSON decoding, and both the authentication and
            // authorization sections are read.
            EntityEnclosingResponse json = call("GET", "application_json~charset=UTF-8", null);
            assertEquals(1010, json.getAuthentication().getCode());
            assertEquals("no such session", json.getAuthorization().getMessage());
            assertEquals(1010, call("GET", "application_json", null).getAuthentication().getCode());
            assertTrue(call("GET", "application_xml~charset=UTF-8", null).getEntity() instanceof XmlEntity);
            assertTrue(call("GET", "text_plain", null).getEntity() instanceof TextEntity);
            assertTrue(call("GET", "text_plain~charset=utf-8", null).getEntity() instanceof TextEntity);
            // Paired by index with codes: a form reply and an HTML reply give 1203, and a reply
            // without a Content-Type gives 1202.
            String[] types = {"application_x-www-form-urlencoded~charset=UTF-8", "text_html", "none"};
            int[] codes = {1203, 1203, 1202};
            for (int i = 0; i < types.length; i++) {
                try {
                    call("GET", types[i], null);
                    fail(types[i]);
                } catch (TransportException e) {
                    assertEquals(codes[i], e.getPortalError().getValue());
                }
            }
        } finally {
            http.stop(0);
        }
    }
}
