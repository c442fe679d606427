/*
 * Two Robolectric tests of HttpRequest. The first starts a loopback HttpServer that records each
 * request path. It passes execute a dead URL and then a live one, waits, and checks what was
 * fetched and logged. The second checks buildQuery on a null map and on values that need encoding
 * or are null.
 */
package me.tango.slotsmoneyrain.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void executeFetchesEveryUrlPastAFailingOne() throws Exception {
        // Synchronized because the handler adds entries on the server's threads while the test
        // thread reads the list afterwards.
        final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, and a backlog of 0 takes its default; the real
        // port is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetched.add(exchange.getRequestURI().toString());
                // Status 204 with a length of -1 sends no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        String host = "http://" + server.getAddress().getHostString() + ":";
        int closedPort;
        // Binding a socket and then closing it yields a loopback port with nothing listening, so
        // the first URL fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try {
            // The failing URL comes first, so the second one being fetched shows that one failure
            // does not stop the rest. get blocks for up to 10 seconds, so fetched is complete
            // before the asserts run.
            new HttpRequest().execute(host + closedPort + "/down", host + server.getAddress().getPort() + "/track?spin=1")
                    .get(10, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }

        assertEquals(Arrays.asList("/track?spin=1"), fetched);
        // Exactly one log entry under the HttpRequest tag is expected, for the failed URL.
        assertEquals(1, ShadowLog.getLogsForTag("HttpRequest").size());
    }

    @Test
    public void buildQueryEncodesValuesAndSkipsNullOnes() {
        assertNull(HttpRequest.buildQuery(null));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bet", "10 coins");
        params.put("line", "a&b");
        params.put("skipped", null);
        String query = HttpRequest.buildQuery(params);
        // Compared as sets because HashMap order is unspecified: the space becomes + and & becomes
        // %26.
        assertEquals(new HashSet<String>(Arrays.asList("bet=10+coins", "line=a%26b")),
                new HashSet<String>(Arrays.asList(query.split("&"))));
        // The null-valued entry is dropped entirely, its name included.
        assertFalse(query.contains("skipped"));
    }
}
