/*
 * Stand-in for the licence server, which cannot be reached from here. It answers every licence
 * check with a refusal (never "OK:<date>"), so no licence is ever granted through it.
 *
 * Start: java stubs/licenceserver/LicenceServerStub.java [port]   (default port 8085)
 * then run the app with -Dbtool.licenceCheckUrl=http://127.0.0.1:<port>/check-licence?key=%s&deviceId=%s
 */
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenceServerStub {

    private final HttpServer server;
    private final List<String> queries = Collections.synchronizedList(new ArrayList<>());

    public LicenceServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check-licence", exchange -> {
            URI uri = exchange.getRequestURI();
            queries.add(uri.getRawQuery());
            System.out.println("licence check refused: " + uri);
            byte[] body = "REFUSED".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the raw query of each check received, in order
     */
    public List<String> getQueries() {
        return queries;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenceServerStub stub = new LicenceServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("licence server stand-in on http://127.0.0.1:" + stub.getPort() + "/check-licence");
    }
}
