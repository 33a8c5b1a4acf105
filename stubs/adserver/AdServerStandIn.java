/* Stand-in for the ad server that the draratix placements load their ads from, which is outside
   this project: an HTTP server on this machine that serves, for a placement name, the ad JSON it
   was given (GET /ad?placement=NAME; 204 when it holds none). */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServerStandIn implements AutoCloseable {
    private final Map<String, String> ads = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on a free port of the loopback address. */
    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad", this::handle);
        server.start();
    }

    /** The base URL to point the SDK's adServerUrl setting at. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Holds the ad to serve for the placement from now on. */
    public void put(String placement, String adJson) {
        ads.put(placement, adJson);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String placement = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("placement=")) {
                placement = URLDecoder.decode(pair.substring("placement=".length()), StandardCharsets.UTF_8);
            }
        }
        String ad = placement == null ? null : ads.get(placement);
        if (ad == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = ad.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
