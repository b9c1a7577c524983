package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend (the real one can't be had here): a small HTTP server on this
 * machine. Each area of the app has a class that registers its paths; every reply is computed
 * from the request and the server's state. Data it starts from lives under stubs/server/data.
 *
 * Run alone: java -cp target/test-classes stubserver.StubServer [port] (port 0 = any free port;
 * default: the system property stub.port, else 8180).
 */
public class StubServer {

    private final HttpServer http;
    private final String baseUrl;
    final File dataDir;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

    public final MemberArea members;
    final ConfigArea config;
    public final ParcelArea parcels;
    public final LaundryArea laundry;
    public final TollArea tolls;
    public final UBusArea ubus;
    public final CoachArea coach;
    public final PointsArea points;
    public final RewardsArea rewards;
    public final PartnerArea partners;

    public StubServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        config = new ConfigArea(this);
        new ImageArea(this);
        members = new MemberArea(this);
        new WebArea(this);
        new HomeArea(this);
        parcels = new ParcelArea(this);
        new WalletArea(this);
        new ProductArea(this);
        laundry = new LaundryArea(this);
        new BillArea(this);
        tolls = new TollArea(this);
        ubus = new UBusArea(this);
        coach = new CoachArea(this);
        points = new PointsArea(this);
        rewards = new RewardsArea(this);
        partners = new PartnerArea(this);
        http.start();
    }

    /** the server's root URL, ending with / */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** how many requests reached a path */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        http.stop(0);
    }

    /** A request as the areas see it: path, form or query fields, body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new TreeMap<String, String>();
        public final byte[] body;
        public final Map<String, java.util.List<String>> headers;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** Serves the path and everything below it. */
    public void route(String path, final Route route) {
        http.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Reply reply;
                try {
                    Request req = new Request(ex);
                    hits.computeIfAbsent(req.path, k -> new AtomicInteger()).incrementAndGet();
                    reply = route.handle(req);
                } catch (Exception e) {
                    reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        });
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8180);
        StubServer server = new StubServer(port, new File(System.getProperty("stub.data", "stubs/server/data")));
        System.out.println("stand-in server at " + server.getBaseUrl());
    }
}
