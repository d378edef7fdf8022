/*
 * Integration tests that send real requests through OkHttp, the Apache async client, the JDK
 * HttpClient and an async Tomcat servlet, then check the record lines the agent prints. A tee on
 * System.out copies every printed byte into records, and each test polls records through
 * awaitRecord until a line holds all the expected parts. The local HttpServer answers with the
 * status named by the request path and keeps the correlation header it received, so a test can
 * match that header against the flowpath of a recorded call.
 */
package com.dorrerio.javaagent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorrerio.ndutils.NDHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The four jobs, run in the JVM that failsafe starts with -javaagent on the packaged agent jar and status-code error
 * detection on (agent/pom.xml), against a server on 127.0.0.1 that answers the status named by the request's path.
 */
class AgentIT {

    /**
     * Everything printed to System.out since the last clearRecords; the ND-CALL and ND-FP lines
     * land here because BackendCall.end and dumpCompleteSeqBlobForAsync print to System.out.
     */
    static final ByteArrayOutputStream records = new ByteArrayOutputStream();
    /**
     * One entry per request the server gets; String.valueOf turns a missing header into the text
     * "null" rather than a null element.
     */
    static final List<String> correlationHeaders = new CopyOnWriteArrayList<>();
    static final OkHttpClient okHttp = new OkHttpClient();
    static HttpServer server;
    static String base;
    /**
     * Port 1 on loopback: the tests expect a connection to it to fail, with IOException from
     * OkHttp and ConnectException from the JDK client.
     */
    static final String refused = "http://127.0.0.1:1/";

    @BeforeAll
    static void startServer() throws IOException {
        PrintStream stdout = System.out;
        // Each byte goes both to records and to the real stdout, so output stays visible;
        // autoflush is on, and the tee is installed once for the whole class and never removed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                records.write(b);
                stdout.write(b);
            }
        }, true));
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            correlationHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst(NDHelper.headerName)));
            // The path "/404" gives substring(1) = "404" and so status 404; a length of -1 sends
            // no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        server.start();
        // base ends in "/", so base + 503 is the URL whose path the handler turns into status 503.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void clearRecords() {
        // Reset before each test, so counts and matches only see lines written from this point on.
        records.reset();
    }

    /** Waits for the record line that holds all parts; async calls are written after the application has its response. */
    static String awaitRecord(String... parts) throws InterruptedException {
        // Up to 100 scans with a 100 ms sleep after each failed one, about ten seconds in all; the
        // whole buffer is rescanned every time, because async records arrive late.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (String line : records.toString().split("\n"))
                if (Arrays.stream(parts).allMatch(line::contains))
                    return line;
        // fail throws, so the return only satisfies the compiler; the message shows everything
        // captured.
        return fail("no record with " + Arrays.toString(parts) + " in:\n" + records);
    }

    @Test
    void okHttpCallsAreRecordedWithTheirStatus() throws Exception {
        for (int status : new int[] {200, 404})
            try (Response response = okHttp.newCall(new Request.Builder().url(base + status).build()).execute()) {
                assertEquals(status, response.code());
            }
        // Matches the start of the text that BackendCall.end writes for a call to this server.
        String hostAndPort = "{host=127.0.0.1 port=" + server.getAddress().getPort();
        awaitRecord("ND-CALL", hostAndPort, "status=200 error=false");
        awaitRecord("ND-CALL", hostAndPort, "status=404 error=true");
        // The refused call never gets a status, so its record still shows status=0.
        assertThrows(IOException.class, () -> okHttp.newCall(new Request.Builder().url(refused).build()).execute());
        // The space after "port=1" keeps the match from accepting a port such as 10 or 1234.
        awaitRecord("ND-CALL", "{host=127.0.0.1 port=1 ", "status=0");
    }

    @Test
    void asyncHttpClientCallsAreCorrelatedAndRecordedOnCompletion() throws Exception {
        List<Integer> completed = new CopyOnWriteArrayList<>();
        // One count per request, counted down on every outcome, so await returns even when a
        // request fails or is cancelled.
        CountDownLatch callbacks = new CountDownLatch(2);
        try (CloseableHttpAsyncClient client = HttpAsyncClients.custom().disableAutomaticRetries().build()) {
            client.start();
            for (int status : new int[] {200, 503})
                client.execute(SimpleRequestBuilder.get(base + status).build(), new FutureCallback<SimpleHttpResponse>() {
                    public void completed(SimpleHttpResponse response) {
                        completed.add(response.getCode());
                        callbacks.countDown();
                    }

                    public void failed(Exception ex) {
                        callbacks.countDown();
                    }

                    public void cancelled() {
                        callbacks.countDown();
                    }
                });
            assertTrue(callbacks.await(10, SECONDS));
        }
        // Compared as sets because the two callbacks may complete in either order.
        assertEquals(Set.of(200, 503), Set.copyOf(completed));
        // The space after the path ends the url field, so "200 " cannot match a longer path.
        awaitRecord("ND-CALL", "url=" + base + "200 ", "status=200 error=false");
        // Token 2 of "ND-CALL tr=0 fp=N ..." is "fp=N"; the header sent is
        // "tr=<run>;fp=<flowpath>", and the run is 0 unless ndTestRunId is set.
        String flowpath = awaitRecord("ND-CALL", "url=" + base + "503 ", "status=503 error=true").split(" ")[2];
        assertTrue(correlationHeaders.contains("tr=0;" + flowpath), correlationHeaders::toString);
    }

    @Test
    void asyncHttpClientCallsAreEndedOnceWithoutCallbackWhenTheCallbackThrowsAndWhenCancelled() throws Exception {
        List<Exception> failures = new CopyOnWriteArrayList<>();
        try (CloseableHttpAsyncClient client = HttpAsyncClients.custom().disableAutomaticRetries().build();
                ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.start();
            // With no callback, the call is still expected to produce a record.
            assertEquals(404, client.execute(SimpleRequestBuilder.get(base + 404).build(), null).get(10, SECONDS).getCode());
            client.execute(SimpleRequestBuilder.get(base + 201).build(), new FutureCallback<SimpleHttpResponse>() {
                public void completed(SimpleHttpResponse response) {
                    // The application's callback throws; the call must be recorded once and failed
                    // must not be called as a result.
                    throw new IllegalStateException("the application's callback fails");
                }

                public void failed(Exception ex) {
                    failures.add(ex);
                }

                public void cancelled() {
                }
            });
            // The silent socket is never accepted from or written to, so a request to it stays
            // pending until it is cancelled.
            String unanswered = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            Future<SimpleHttpResponse> pending = client.execute(SimpleRequestBuilder.get(unanswered).build(), null);
            // A cancelled call gets no status, so its record is expected with status=0.
            assertTrue(pending.cancel(true));
            awaitRecord("ND-CALL", "url=" + base + "404 ", "status=404 error=true");
            awaitRecord("ND-CALL", "url=" + base + "201 ", "status=201 error=false");
            awaitRecord("ND-CALL", "url=" + unanswered + " ", "status=0");
        }
        assertEquals(List.of(), failures);
        // Splitting on "ND-CALL" gives one more piece than there are occurrences, so exactly three
        // records means each of the three calls was ended once.
        assertEquals(3, records.toString().split("ND-CALL").length - 1, records::toString);
    }

    @Test
    void jdkSendIsRecordedWithItsStatusAndDurationAndWhenItThrows() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + 404)).build();
        assertEquals(404, client.send(request, BodyHandlers.discarding()).statusCode());
        // The whole line must end in the duration field that BackendCall.end writes, here with
        // status 404.
        assertTrue(awaitRecord("ND-CALL").matches(".* status=404 error=true duration=\\d+ms}"), records::toString);
        // Cleared so the next search sees only the record of the failing send.
        records.reset();
        assertThrows(ConnectException.class, () -> client.send(HttpRequest.newBuilder(URI.create(refused)).build(), BodyHandlers.discarding()));
        // No status is set when send throws, and 0 is below 400, so error=false.
        awaitRecord("ND-CALL", "status=0 error=false");
    }

    @Test
    void jdkSendAsyncIsRecordedWhenItsStageCompletes() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        for (int status : new int[] {200, 404}) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + status)).build();
            // Each stage is awaited before the next request, so both records should follow.
            assertEquals(status, client.sendAsync(request, BodyHandlers.discarding()).get(10, SECONDS).statusCode());
        }
        awaitRecord("ND-CALL", "url=" + base + "200 ", "status=200 error=false");
        awaitRecord("ND-CALL", "url=" + base + "404 ", "status=404 error=true");
    }

    @Test
    void asyncServletRequestsAreDumpedWithTheirStatusAndCalls() throws Exception {
        Tomcat tomcat = new Tomcat();
        // A temporary base directory and port 0 keep this Tomcat apart from any other instance;
        // the connector binds to 127.0.0.1.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "async", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // One synchronous call made on the request thread before startAsync; the flowpath
                // record is expected to hold exactly this call (calls=1).
                okHttp.newCall(new Request.Builder().url(base + 200).build()).execute().close();
                int status = Integer.parseInt(request.getParameter("status"));
                AsyncContext async = request.startAsync();
                async.start(() -> {
                    // The status is set on the thread started by async.start, after doGet has
                    // returned, and is expected in the request's ND-FP record.
                    response.setStatus(status);
                    async.complete();
                });
            }
        }).setAsyncSupported(true);
        context.addServletMappingDecoded("/async", "async");
        tomcat.start();
        try {
            for (int status : new int[] {201, 500}) {
                URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/async?status=" + status);
                // getResponseCode blocks until async.complete has sent the response.
                assertEquals(status, ((HttpURLConnection) url.openConnection()).getResponseCode());
            }
            // The call list is printed as a list, so it opens with "[" followed by the call's host
            // and port.
            String call = "calls=1 [{host=127.0.0.1 port=" + server.getAddress().getPort();
            String first = awaitRecord("ND-FP", "status=201 " + call);
            String second = awaitRecord("ND-FP", "status=500 " + call);
            // Token 2 is "fp=N"; the two requests must have different flowpaths.
            assertNotEquals(first.split(" ")[2], second.split(" ")[2]);
        } finally {
            // Tomcat is stopped and destroyed even when an assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
