/*
 * Tests that the library's network hooks for OkHttp 3 builders, OkHttp 2 clients, Ktor clients,
 * Picasso's OkHttp3Downloader and OkHttp web sockets record each exchange as a GeneralEvent passed
 * through the network event filter, while the caller still gets the full response or exception.
 * setUp clears the filter registry by reflection, starts the report server and a loopback
 * HttpServer that echoes the request body, and installs a filter that adds every event to seen and
 * returns it unchanged. launch turns on MonitorNetwork with a body size limit of 12 bytes, so
 * recorded bodies are cut short. only and assertExchange check the single recorded event against
 * the echo server's answer.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.squareup.picasso.OkHttp3Downloader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientKt;
import io.ktor.client.engine.okhttp.OkHttp;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpRequestKt;
import io.ktor.client.statement.HttpResponse;
import io.ktor.client.statement.HttpResponseKt;
import io.ktor.client.statement.HttpStatement;
import io.ktor.http.ContentType;
import io.ktor.http.HttpMethod;
import io.ktor.http.content.TextContent;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import netlog.NetworkEventFilterRegistry;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLoggingTest {
    /**
     * The first 12 characters are {"items":[1, so the recorded request body is cut inside the
     * array.
     */
    private static final String BODY = "{\"items\":[1,2,3,4,5,6,7,8,9]}";
    /**
     * The echo answer begins with the 8 characters {"echo":, so its recorded form, {"echo":{"it,
     * keeps only LIMIT - 8 = 4 characters of BODY.
     */
    private static final int LIMIT = 12;
    /**
     * Filled by the filter, which may run on other threads than the test's, such as those that
     * deliver web socket events.
     */
    private final List<GeneralEvent> seen = Collections.synchronizedList(new ArrayList<>());
    private ReportServer reports;
    private HttpServer http;
    private String url;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The registry is a process singleton that TestHost.reset() does not clear.
        for (String name : new String[]{"mInitialized", "mStarted", "mFilter"}) {
            Field f = NetworkEventFilterRegistry.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(NetworkEventFilterRegistry.getInstance(), f.getType() == boolean.class ? false : null);
        }
        reports = TestHost.startServer();
        // Echoes the request body in a JSON answer, with a header of its own.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // An empty body is echoed as null, so a GET gets {"echo":null}; other bodies are put
            // in unchanged, so the answer is valid JSON only when the request body is.
            byte[] out = ("{\"echo\":" + (in.length == 0 ? "null" : new String(in, StandardCharsets.UTF_8)) + "}").getBytes(StandardCharsets.UTF_8);
            // The answer is typed JSON when the request has a content type, else untyped.
            if (exchange.getRequestHeaders().containsKey("Content-Type")) exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("X-Served-By", "loopback");
            // Status 201 instead of 200, so the recorded status is shown to come from this
            // response.
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
        // The query string is part of the URL, so the recorded url must keep it.
        url = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/items?q=1";
        JalvibexInternal.setNetworkEventFilter(e -> {
            seen.add(e);
            return e;
        });
    }

    @After
    public void tearDown() {
        JalvibexInternal.stop();
        TestHost.idle(200);
        http.stop(0);
        reports.stop();
    }

    /**
     * The fixed keys are put after the extra pairs, so a test cannot override ServerUrl,
     * MonitorNetwork or bodySizeLimit.
     */
    private void launch(boolean monitorNetwork, Object... pairs) {
        HashMap<String, Object> options = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        options.put("ServerUrl", reports.getUrl());
        options.put("MonitorNetwork", monitorNetwork);
        options.put("bodySizeLimit", LIMIT);
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "net-token", options);
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle(1500);
    }

    private Request post() {
        return new Request.Builder().url(url).header("X-Client", "app")
                .post(RequestBody.create(BODY, MediaType.get("application/json"))).build();
    }

    /**
     * Exactly one event named network_request must have been seen; its params map is returned for
     * further checks.
     */
    private Map<String, Object> only() {
        assertEquals(1, seen.size());
        assertEquals("network_request", seen.get(0).name);
        return seen.get(0).params;
    }

    /** What every HTTP hook must record for the echo server's POST. */
    private void assertExchange(Map<String, Object> p, boolean responseBody) {
        assertEquals("POST", p.get("method"));
        assertEquals(url, p.get("url"));
        assertEquals(201, p.get("status"));
        // Header names are case-insensitive, and OkHttp 3 gives them in lower case.
        assertTrue(String.valueOf(p.get("request_headers")), String.valueOf(p.get("request_headers")).toLowerCase().contains("x-client: app"));
        assertTrue(String.valueOf(p.get("response_headers")), String.valueOf(p.get("response_headers")).toLowerCase().contains("x-served-by: loopback"));
        assertEquals(BODY.substring(0, LIMIT), p.get("request_body"));
        if (responseBody) {
            assertEquals("{\"echo\":" + BODY.substring(0, LIMIT - 8), p.get("response_body"));
        }
        // The duration must be a boxed Long, not an Integer or a Double.
        assertTrue(p.get("duration_ms") instanceof Long);
    }

    @Test
    public void okHttp3BuilderRecordsTheExchangeAndLeavesTheResponseWhole() throws Exception {
        launch(true);
        // The hook returns the builder it was given, so build() can follow directly.
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        try (Response r = client.newCall(post()).execute()) {
            assertEquals(201, r.code());
            // The whole body is still readable after the hook recorded its first 12 bytes.
            assertEquals("{\"echo\":" + BODY + "}", r.body().string());
        }
        assertExchange(only(), true);
    }

    @Test
    public void okHttp3BodiesWithoutTypeAreRecordedWithRecordHttpBodyWithoutType() throws Exception {
        launch(true, "RecordHttpBodyWithoutType", true);
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        // The body has no media type, so no Content-Type is sent and the echo server answers
        // untyped; RecordHttpBodyWithoutType must make both bodies recorded anyway.
        Request request = new Request.Builder().url(url).header("X-Client", "app").post(RequestBody.create(BODY, null)).build();
        try (Response r = client.newCall(request).execute()) {
            assertNull(r.header("Content-Type"));
            assertEquals("{\"echo\":" + BODY + "}", r.body().string());
        }
        assertExchange(only(), true);
    }

    @Test
    public void okHttp3FailureIsRecordedAndStillThrown() throws Exception {
        launch(true);
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        // The echo server is stopped before the call, so the connection is refused.
        http.stop(0);
        try {
            client.newCall(post()).execute().close();
            fail("connection refused expected");
        } catch (IOException expected) {
            Map<String, Object> p = only();
            // The failed call is recorded with an error naming the exception and without a status,
            // and the IOException still reaches the caller.
            assertTrue(String.valueOf(p.get("error")), String.valueOf(p.get("error")).contains("Exception"));
            assertFalse(p.containsKey("status"));
        }
    }

    @Test
    public void okHttp2ClientRecordsTheExchange() throws Exception {
        launch(true);
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        // The OkHttp 2 client is changed in place rather than rebuilt.
        JalvibexInternal.addNetworkLoggingToOkHttpClient(client);
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(url).header("X-Client", "app")
                .post(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("application/json"), BODY)).build();
        com.squareup.okhttp.Response r = client.newCall(request).execute();
        assertEquals(201, r.code());
        assertEquals("{\"echo\":" + BODY + "}", r.body().string());
        assertExchange(only(), true);
    }

    @Test
    public void ktorClientRecordsTheExchange() throws Exception {
        launch(true);
        // A Ktor client on the OkHttp engine, with a configuration lambda that sets nothing.
        HttpClient client = HttpClientKt.HttpClient(OkHttp.INSTANCE, c -> Unit.INSTANCE);
        JalvibexInternal.addNetworkLoggingToKtorHttpClient(client);
        HttpRequestBuilder b = new HttpRequestBuilder();
        HttpRequestKt.url(b, url);
        b.setMethod(HttpMethod.Companion.getPost());
        b.getHeaders().append("X-Client", "app");
        // TextContent sends the body typed as JSON, so the echo answer is typed too.
        b.setBody(new TextContent(BODY, ContentType.Application.INSTANCE.getJson(), null));
        // Tail calls hand each suspend function the caller's continuation.
        String text = (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                new HttpStatement(b, client).execute((HttpResponse r, kotlin.coroutines.Continuation<? super String> c) ->
                        HttpResponseKt.bodyAsText(r, StandardCharsets.UTF_8, c), cont));
        assertEquals("{\"echo\":" + BODY + "}", text);
        assertExchange(only(), false);
        // Closed at the end, since the client holds engine resources.
        client.close();
    }

    @Test
    public void picassoDownloaderCallsAreRecorded() throws Exception {
        launch(true);
        // The downloader wraps a plain OkHttp 3 client, and the hook reports true when it attached
        // to it.
        OkHttp3Downloader downloader = new OkHttp3Downloader(new OkHttpClient());
        assertTrue(JalvibexInternal.addNetworkLoggingToPicassoDownloader(downloader));
        try (Response r = downloader.load(post())) {
            assertEquals("{\"echo\":" + BODY + "}", r.body().string());
        }
        assertExchange(only(), true);
    }

    @Test
    public void wrappedWebSocketWorksAndIsRecorded() throws Exception {
        launch(true);
        MockWebServer server = new MockWebServer();
        // The server's side answers each message with "echo " plus the text and then closes with
        // code 1000.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                ws.send("echo " + text);
                ws.close(1000, "bye");
            }
        }));
        server.start(InetAddress.getLoopbackAddress(), 0);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch closed = new CountDownLatch(1);
        // The wrapper opens the socket with the given client and request and forwards callbacks to
        // this listener. onOpen sends "hi", and onClosing answers the server's close so that
        // onClosed is reached.
        WebSocket socket = JalvibexInternal.newOkHttpWrappedWebSocket(new OkHttpClient(),
                new Request.Builder().url(server.url("/ws")).build(), new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        got.add("open " + response.code());
                        ws.send("hi");
                    }

                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        got.add(text);
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        ws.close(code, reason);
                    }

                    @Override
                    public void onClosed(WebSocket ws, int code, String reason) {
                        got.add("closed " + code);
                        closed.countDown();
                    }
                });
        // Up to 10 s for the full open, message and close exchange.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        server.shutdown();
        assertEquals(List.of("open 101", "echo hi", "closed 1000"), got);
        List<String> types = new ArrayList<>();
        // Every event must be named websocket; its type and, where present, its message are joined
        // so that the whole order can be compared at once.
        for (GeneralEvent e : seen) {
            assertEquals("websocket", e.name);
            types.add(e.params.get("type") + (e.params.containsKey("message") ? " " + e.params.get("message") : ""));
        }
        // Five events in order, matching the listener's view plus the send and the closing step.
        assertEquals(List.of("open", "send hi", "receive echo hi", "closing", "closed"), types);
        assertNotNull(socket.request());
    }

    @Test
    public void filteredEventsAppearInTheNextReport() throws Exception {
        launch(true);
        // Replaces the collecting filter after launch: URLs containing "drop" return null so that
        // the event is dropped, and other events have their request headers overwritten before
        // being collected and returned.
        JalvibexInternal.setNetworkEventFilter(e -> {
            if (String.valueOf(e.params.get("url")).contains("drop")) {
                return null;
            }
            e.params.put("request_headers", "hidden");
            seen.add(e);
            return e;
        });
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        client.newCall(post()).execute().close();
        // A GET to the same server whose URL contains "drop".
        client.newCall(new Request.Builder().url(url + "&drop").build()).execute().close();
        JalvibexInternal.upload("Network", "filtered", IssueSeverity.Low);
        // Waits up to 20 s for the first report directory to hold report.json.
        assertTrue(TestHost.waitFor(() -> {
            File[] dirs = TestHost.received.listFiles();
            return dirs.length > 0 && new File(dirs[0], "report.json").isFile();
        }, 20000));
        JSONObject report = TestHost.reports().get(0);
        String events = TestHost.file(report, "events.json");
        assertTrue(events, events.contains("\"name\":\"network_request\"") && events.contains("\"method\":\"POST\""));
        assertTrue(events, events.contains("\"request_headers\":\"hidden\""));
        // The original header text is gone, so the report stores the event as the filter returned
        // it.
        assertFalse(events, events.contains("X-Client"));
        // Nothing from the dropped request, not even its URL, may reach the report.
        assertFalse(events, events.contains("drop"));
    }

    @Test
    public void monitorNetworkOffRecordsNothing() throws Exception {
        // With MonitorNetwork off the hooked client still works and returns the full body, but the
        // filter must never be called.
        launch(false);
        OkHttpClient client = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new OkHttpClient.Builder()).build();
        try (Response r = client.newCall(post()).execute()) {
            assertEquals("{\"echo\":" + BODY + "}", r.body().string());
        }
        assertTrue(seen.isEmpty());
    }
}
