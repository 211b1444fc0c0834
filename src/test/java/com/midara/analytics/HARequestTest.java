/*
 * Runs HA.doHttpsRequest against a JDK HttpServer on a free loopback port so each request can be
 * inspected on the server side. The handler stores the exchange and body in volatile fields, and
 * the test thread reads them after the call returns. Params and headers are passed as flat
 * key/value arrays, and a null payload or a byte array selects GET or POST.
 */
package com.midara.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HARequestTest {
    private static final String[] NONE = new String[0];

    private HttpServer server;
    /**
     * The slow handler blocks on this latch, and teardown counts it down so that handler's thread
     * can finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * These are volatile because the server thread writes them and the test thread reads them once
     * doHttpsRequest has returned.
     */
    private volatile HttpExchange seen;
    private volatile byte[] received;

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(int code, String body) throws IOException {
        return serve(exchange -> {
            seen = exchange;
            received = exchange.getRequestBody().readAllBytes();
            // The content length is the body's char count, which equals its byte count only for
            // single-byte text such as the ASCII bodies these tests send.
            exchange.sendResponseHeaders(code, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the OS choose a free port, and the returned host:port string carries it into
        // the request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void getSendsPathParamsAndHeaders() throws Exception {
        String endpoint = serve(200, "hello");

        String[] result = HA.doHttpsRequest(endpoint, "api/v1", "http",
                new String[]{"a", "1", "q", "x y&z"}, new String[]{"X-Test", "yes"}, null);

        assertArrayEquals(new String[]{"200", "hello"}, result);
        assertEquals("GET", seen.getRequestMethod());
        assertEquals("/api/v1", seen.getRequestURI().getRawPath());
        // Pairs are joined as key=value with & and each value is percent-encoded, so the space in
        // "x y&z" becomes %20 and the & becomes %26.
        assertEquals("a=1&q=x%20y%26z", seen.getRequestURI().getRawQuery());
        assertEquals("yes", seen.getRequestHeaders().getFirst("X-Test"));
    }

    @Test
    public void postSendsPayload() throws Exception {
        String endpoint = serve(201, "stored");

        String[] result = HA.doHttpsRequest(endpoint, "upload", "http", NONE, NONE, new byte[]{1, 2, 3});

        assertArrayEquals(new String[]{"201", "stored"}, result);
        assertEquals("POST", seen.getRequestMethod());
        assertArrayEquals(new byte[]{1, 2, 3}, received);
    }

    @Test
    public void terminateAllEndsPendingRequest() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        String endpoint = serve(exchange -> {
            arrived.countDown();
            try {
                // The handler never responds, so the request stays pending until terminateAll ends
                // it.
                release.await();
            } catch (InterruptedException e) {
            }
        });
        // This thread waits until the handler holds the request, so terminateAll cancels an
        // in-flight call instead of running before the request starts.
        new Thread(() -> {
            try {
                arrived.await();
            } catch (InterruptedException e) {
            }
            HA.terminateAll();
        }).start();

        long start = System.nanoTime();
        String[] result = HA.doHttpsRequest(endpoint, "slow", "http", NONE, NONE, null);

        // A terminated request is expected to return code 404 with an empty body, and to do so
        // well within ten seconds.
        assertArrayEquals(new String[]{"404", ""}, result);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }
}
