/*
 * STAND-IN. This server is not part of the product: it stands in for servers that cannot be had
 * here, namely the campus captive gateway, the portal session API, the update server and the QR
 * login server (plain HTTP with JSON answers). JDK only; all state in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers proxied requests for port-80 hosts with a 302 to the portal, and serves by path the
 * portal API (/portal...), updates (/checkupdate/android/V, /apps/android) and QR login
 * (/sessions..., /scan).
 */
public class PortalStandInServer {

    private static final String USAGE = "usage: java standin.PortalStandInServer [--port 8080] --secret SECRET"
            + " --newest VERSION [--package FILE.apk] [--user NAME:PASSWORD]... [--qr-lifetime SECONDS]";
    private static final String JSON = "application/json;charset=UTF-8";
    /** HMAC key of QR signatures and AES key of the scanned credentials, as the app has them. */
    private static final String QR_SIGN_KEY = "test";
    private static final String QR_AES_KEY = "1234567890123456";
    /** How long a checkQrcode poll waits for a scan. */
    private static final long QR_HOLD_MILLIS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final String sharedSecret;
    private final String newestVersion;
    private final Path packageFile;
    private final Map<String, String> users;
    private final int qrLifetimeSeconds;

    /** State, guarded by this. */
    private final Set<String> issuedLocations = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();
    private final Map<String, Integer> keepAlives = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    private static final class Session {
        String id, context, user, ip, mac;
        long startTime, lastSeen;
    }

    private static final class Qr {
        String id, token, user, pass;
        long createdMillis;
    }

    public PortalStandInServer(int port, String sharedSecret, String newestVersion, Path packageFile,
                               Map<String, String> users, int qrLifetimeSeconds) {
        this.port = port;
        this.sharedSecret = sharedSecret;
        this.newestVersion = newestVersion;
        this.packageFile = packageFile;
        this.users = users;
        this.qrLifetimeSeconds = qrLifetimeSeconds;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Several threads: a checkQrcode long poll must not hold up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized boolean hasSession(String user) {
        return sessionOf(user) != null;
    }

    /** Keep-alives received for the user's sessions, all sessions counted. */
    public synchronized int keepAlives(String user) {
        return keepAlives.getOrDefault(user, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // A proxy request has an absolute URI: a host on port 80 is caught by the gateway.
            URI uri = ex.getRequestURI();
            if (uri.getHost() != null && (uri.getPort() == -1 || uri.getPort() == 80)) {
                redirect(ex);
                return;
            }
            String path = uri.getPath();
            String method = ex.getRequestMethod();
            Map<String, String> p = params(ex);
            StringBuilder answer;
            if (path.equals("/portal") && method.equals("GET")) {
                answer = obj("name", hostName(ex));
            } else if (path.equals("/portal/sessions") && method.equals("POST")) {
                answer = connect(ex, p);
            } else if (path.equals("/portal/sessions") && method.equals("GET")) {
                answer = find(p);
            } else if (path.startsWith("/portal/sessions/") && method.equals("GET")) {
                answer = keepAlive(path.substring("/portal/sessions/".length()));
            } else if (path.startsWith("/portal/sessions/") && method.equals("DELETE")) {
                answer = disconnect(path.substring("/portal/sessions/".length()));
            } else if (path.startsWith("/checkupdate/android/") && method.equals("GET")) {
                String version = path.substring("/checkupdate/android/".length());
                answer = obj("app", obj("version", newestVersion, "up_to_date", version.equals(newestVersion),
                        "download_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/apps/android"));
            } else if (path.equals("/apps/android") && method.equals("GET")) {
                if (packageFile == null || !Files.isRegularFile(packageFile)) {
                    send(ex, 404, "text/plain;charset=UTF-8", "no package".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(packageFile));
                }
                return;
            } else if (path.equals("/sessions") && method.equals("POST")) {
                answer = createQr(ex, p);
            } else if (path.startsWith("/sessions") && method.equals("GET")) {
                // The app glues the session id to the path; the query repeats it.
                answer = checkQr(p);
            } else if (path.equals("/scan") && method.equals("POST")) {
                answer = scan(p);
            } else {
                send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void redirect(HttpExchange ex) throws IOException {
        String location = "http://portal.example:" + server.getAddress().getPort()
                + "/portal?version=1.0&wlanuserip=" + ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            issuedLocations.add(location);
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private synchronized StringBuilder connect(HttpExchange ex, Map<String, String> p)
            throws GeneralSecurityException {
        String signed = p.get("id") + "$" + p.get("ip") + "$" + p.get("mac") + "$" + p.get("timestamp");
        if (!hmacHex(signed, sharedSecret).equalsIgnoreCase(String.valueOf(p.get("signature")))) {
            return refusal("authentication", 1011, "bad signature");
        }
        String auth = ex.getRequestHeaders().getFirst("X-Seltevo-Auth");
        String credentials = auth == null ? "" : new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? null : credentials.substring(0, colon);
        if (user == null || !credentials.substring(colon + 1).equals(users.get(user))) {
            return refusal("authentication", 1010, "wrong username or password");
        }
        if (!issuedLocations.contains(p.get("redirect"))) {
            return refusal("authorization", 209, "redirect url not issued by this gateway");
        }
        if (sessionOf(user) != null) {
            return refusal("authorization", 1030, "user is online in another session");
        }
        Session s = new Session();
        s.id = randomHex(8);
        s.context = randomHex(16);
        s.user = user;
        s.ip = p.get("ip");
        s.mac = p.get("mac");
        s.startTime = now();
        s.lastSeen = s.startTime;
        sessions.put(s.id, s);
        return sessionAnswer(s);
    }

    /** By context, or without one by the device's ip and mac. */
    private synchronized StringBuilder find(Map<String, String> p) {
        String context = p.get("context");
        for (Session s : sessions.values()) {
            if (context != null ? context.equals(s.context)
                    : Objects.equals(p.get("ip"), s.ip) && Objects.equals(p.get("mac"), s.mac)) {
                return sessionAnswer(s);
            }
        }
        return noSuchSession();
    }

    private synchronized StringBuilder keepAlive(String id) {
        Session s = sessions.get(id);
        if (s == null) {
            return noSuchSession();
        }
        s.lastSeen = now();
        keepAlives.merge(s.user, 1, Integer::sum);
        return sessionAnswer(s);
    }

    private synchronized StringBuilder disconnect(String id) {
        return sessions.remove(id) == null ? noSuchSession() : obj("created_at", now());
    }

    private synchronized StringBuilder createQr(HttpExchange ex, Map<String, String> p)
            throws GeneralSecurityException {
        String signed = p.get("strMAC") + "$" + p.get("dialType") + "$" + p.get("ip") + "$" + p.get("timestamp");
        if (!"getQrcode".equals(p.get("type")) || !hmacHex(signed, QR_SIGN_KEY).equals(p.get("signature"))) {
            return obj("success", "2", "checkMessage", "bad signature");
        }
        Qr q = new Qr();
        q.id = randomHex(8);
        q.token = randomHex(16);
        q.createdMillis = System.currentTimeMillis();
        qrs.put(q.id, q);
        return obj("success", "1", "checkMessage", "通过",
                "url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/scan",
                "sessionid", q.id, "token", q.token);
    }

    /** Long poll: waits up to QR_HOLD_MILLIS for a scan (wait releases the lock). */
    private synchronized StringBuilder checkQr(Map<String, String> p) throws Exception {
        Qr q = qrs.get(p.get("sessionid"));
        if (q == null || !q.token.equals(p.get("token"))) {
            return obj("success", "2");
        }
        if (System.currentTimeMillis() - q.createdMillis > qrLifetimeSeconds * 1000L) {
            return obj("success", "3");
        }
        long end = System.currentTimeMillis() + QR_HOLD_MILLIS;
        for (long left = QR_HOLD_MILLIS; q.user == null && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        if (q.user != null) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(QR_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] sealed = cipher.doFinal((q.user + "$" + q.pass).getBytes(StandardCharsets.UTF_8));
            return obj("success", "1", "entryptData", Base64.getEncoder().encodeToString(sealed));
        }
        return obj("sessionid", q.id, "token", q.token, "created_at", q.createdMillis / 1000, "truncated", true);
    }

    /** Stands in for the phone that scans the code and hands over its user's credentials. */
    private synchronized StringBuilder scan(Map<String, String> p) {
        Qr q = qrs.get(p.get("sessionid"));
        if (q == null) {
            return obj("success", "2");
        }
        q.user = p.get("user");
        q.pass = p.get("pass");
        notifyAll();
        return obj("success", "1");
    }

    private Session sessionOf(String user) {
        for (Session s : sessions.values()) {
            if (s.user.equals(user)) {
                return s;
            }
        }
        return null;
    }

    private static StringBuilder sessionAnswer(Session s) {
        return obj("created_at", now(),
                "session", obj("id", s.id, "context", s.context, "start_time", s.startTime));
    }

    private static StringBuilder noSuchSession() {
        return refusal("authorization", 121, "no such session");
    }

    private static StringBuilder refusal(String kind, int code, String message) {
        return obj(kind, obj("code", code, "message", message));
    }

    /** Query parameters, and for a POST the form body too. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = ex.getRequestMethod().equals("POST")
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        for (String form : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** The provider is named after the host the request was sent to. */
    private static String hostName(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** A JSON object of name/value pairs; a StringBuilder value is a JSON object already built. */
    private static StringBuilder obj(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            quote(sb.append(i == 0 ? "" : ", "), (String) pairs[i]).append(": ");
            if (pairs[i + 1] instanceof String) {
                quote(sb, (String) pairs[i + 1]);
            } else {
                sb.append(pairs[i + 1]);
            }
        }
        return sb.append('}');
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"');
    }

    private static String hmacHex(String text, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        int qrLifetime = 120;
        String secret = null;
        String newest = null;
        Path apk = null;
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--secret": secret = v; break;
                case "--newest": newest = v; break;
                case "--package": apk = Paths.get(v); break;
                case "--user": users.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1)); break;
                case "--qr-lifetime": qrLifetime = Integer.parseInt(v); break;
                default: usage();
            }
        }
        if (secret == null || newest == null || args.length % 2 != 0) {
            usage();
        }
        new PortalStandInServer(port, secret, newest, apk, users, qrLifetime).start();
        System.out.println("PortalStandInServer (stand-in) listening on port " + port + ", users " + users.keySet());
    }
}
