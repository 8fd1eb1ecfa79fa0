/*
 * Puts recording hooks into OkHttp 3 and OkHttp 2 clients, Ktor clients and Picasso's
 * OkHttp3Downloader, and wraps OkHttp WebSockets, so that each HTTP exchange or socket frame
 * becomes a GeneralEvent handed to NetworkEventFilterRegistry. Every hook first asks active()
 * whether the registry is recording and otherwise passes the call through untouched. For HTTP,
 * exchange() starts a parameter map from the method, URL and request headers. answered() or
 * failed() then add the outcome and timing, and record() files the map as a network_request event.
 * Bodies are added only when isText accepts the media type, and are cut to the core's body size
 * limit. Each installer first checks for its own hook, so calling it again adds nothing.
 */
package utils;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.squareup.picasso.OkHttp3Downloader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import io.ktor.client.HttpClient;
import io.ktor.client.call.HttpClientCall;
import io.ktor.client.request.HttpRequest;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpSendPipeline;
import io.ktor.client.statement.HttpResponse;
import io.ktor.http.content.TextContent;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import netlog.NetworkEventFilterRegistry;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Hooks the app's HTTP clients so that each exchange becomes a network event. Each library has
 * its own nested class, so an app without Ktor, OkHttp 2 or Picasso fails only that entry point.
 */
public final class NetworkLoggingInstaller {
    private static final String TAG = "NetworkLogging";

    private NetworkLoggingInstaller() {
    }

    public static OkHttpClient.Builder addToBuilder(OkHttpClient.Builder builder) {
        // Returns the builder it was given, with the interceptor added at most once.
        return OkHttp3.add(builder);
    }

    public static void addToClient(com.squareup.okhttp.OkHttpClient client) {
        OkHttp2.add(client);
    }

    public static void addToKtorClient(HttpClient client) {
        Ktor.add(client);
    }

    public static boolean addToPicassoDownloader(OkHttp3Downloader downloader) {
        return Picasso.add(downloader);
    }

    public static WebSocket newWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        // One object is both the listener OkHttp calls and the socket the app gets back. mSocket
        // is filled from newWebSocket's return value here, and again by the onOpen and onFailure
        // callbacks.
        LoggedWebSocket socket = new LoggedWebSocket(request, listener);
        socket.mSocket = client.newWebSocket(request, socket);
        return socket;
    }

    private static boolean active() {
        // Asked on every call, so recording can start or stop at any time without reinstalling
        // hooks.
        return NetworkEventFilterRegistry.getInstance().isRecording();
    }

    private static void record(String name, long start, HashMap<String, Object> params) {
        // The event is built from the request's start time, the name and the whole map, and passed
        // to the registry in one step.
        NetworkEventFilterRegistry.getInstance().record(new GeneralEvent(start).withName(name).withParams(params));
    }

    // A call that ended without a response is recorded with its error.
    private static void failed(HashMap<String, Object> p, long start, Exception e) {
        // toString keeps the exception class and its message, for example
        // "java.net.SocketTimeoutException: timeout".
        p.put("error", e.toString());
        // Measured at the moment the failure surfaced, so it covers the time spent waiting before
        // the error.
        p.put("duration_ms", System.currentTimeMillis() - start);
        record("network_request", start, p);
    }

    /**
     * Does not record: the caller may still add the response body, and then calls record itself.
     */
    private static void answered(HashMap<String, Object> p, long start, int status, String responseHeaders) {
        p.put("duration_ms", System.currentTimeMillis() - start);
        p.put("status", status);
        p.put("response_headers", responseHeaders);
    }

    private static HashMap<String, Object> exchange(String method, String url, String requestHeaders) {
        // Later helpers add the outcome keys (status, error, bodies, duration_ms) to this same
        // map.
        HashMap<String, Object> p = new HashMap<>();
        p.put("method", method);
        p.put("url", url);
        p.put("request_headers", requestHeaders);
        return p;
    }

    private static String headers(Iterable<Map.Entry<String, List<String>>> entries) {
        // Writes one line per value, so a header with two values gives two lines: Accept with a
        // and b becomes "Accept: a\nAccept: b\n". No headers gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : entries) {
            for (String v : e.getValue()) {
                sb.append(e.getKey()).append(": ").append(v).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Bodies are kept only for textual types, and without a type only with RecordHttpBodyWithoutType
     * (off by default). Event streams would block the peek.
     */
    private static boolean isText(String type, String subtype) {
        // The subtype is lower-cased with Locale.US so the substring tests do not change with the
        // device language, and the type is compared ignoring case. Examples:
        // application/vnd.api+json passes on "json", image/png fails, and text/event-stream is
        // rejected before the text test is reached.
        String s = subtype.toLowerCase(Locale.US);
        return !s.equals("event-stream") && (type.equalsIgnoreCase("text") || s.contains("json")
                || s.contains("xml") || s.contains("x-www-form-urlencoded") || s.contains("graphql")
                || s.contains("javascript"));
    }

    private static String cap(String s) {
        int limit = JalvibexCore.getInstance().getBodySizeLimit();
        // Null strings and strings at or under the limit come back unchanged, and longer ones are
        // cut to limit chars. Math.max keeps substring valid for a negative limit: with limit -1
        // every string, even an empty one, is longer, so the result is "".
        return s == null || s.length() <= limit ? s : s.substring(0, Math.max(limit, 0));
    }

    private static String read(Buffer buffer, long limit) throws IOException {
        // readUtf8 counts bytes, so the limit here is in bytes, while cap counts chars. Taking the
        // minimum avoids asking for more bytes than the buffer holds.
        return buffer.readUtf8(Math.min(buffer.size(), limit));
    }

    /**
     * Added with addInterceptor, so it runs as an application interceptor and records one event
     * per call that passes through the chain.
     */
    static final class OkHttp3 implements Interceptor {
        static OkHttpClient.Builder add(OkHttpClient.Builder builder) {
            // Looks through the builder's existing application interceptors, so a second add
            // returns the builder unchanged.
            for (Interceptor i : builder.interceptors()) {
                if (i instanceof OkHttp3) {
                    return builder;
                }
            }
            return builder.addInterceptor(new OkHttp3());
        }

        private static boolean isText(MediaType type) {
            return type == null ? JalvibexCore.getInstance().getSettings().isRecordHttpBodyWithoutType()
                    : NetworkLoggingInstaller.isText(type.type(), type.subtype());
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Not recording: no timing, no body copies and no event; the request goes on
            // untouched.
            if (!active()) {
                return chain.proceed(request);
            }
            long start = System.currentTimeMillis();
            // Read once per call, so the request and response bodies use the same limit even if
            // the setting changes during the call. A value of 0 or less turns body capture off.
            int limit = JalvibexCore.getInstance().getBodySizeLimit();
            HashMap<String, Object> p = exchange(request.method(), request.url().toString(),
                    headers(request.headers().toMultimap().entrySet()));
            RequestBody body = request.body();
            try {
                // One-shot bodies may be written only once, and duplex bodies stream together with
                // the response, so copying either here would take what the real request needs.
                // Other bodies can be written again, so the request still sends in full.
                if (body != null && limit > 0 && isText(body.contentType()) && !body.isOneShot() && !body.isDuplex()) {
                    Buffer buffer = new Buffer();
                    // The whole body is written into memory first; read then keeps only the first
                    // limit bytes.
                    body.writeTo(buffer);
                    p.put("request_body", read(buffer, limit));
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Request body not recorded: " + e);
            }
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException | RuntimeException e) {
                // The failure is recorded as its own event and the same exception is rethrown, so
                // the app sees OkHttp's error unchanged.
                failed(p, start, e);
                throw e;
            }
            // Status and headers go in before the body, so they are kept even if peeking the body
            // fails.
            answered(p, start, response.code(), headers(response.headers().toMultimap().entrySet()));
            try {
                if (limit > 0 && response.body() != null && isText(response.body().contentType())) {
                    // peekBody copies up to limit bytes without consuming the response, so the
                    // response returned below still gives the caller its full body.
                    p.put("response_body", response.peekBody(limit).string());
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Response body not recorded: " + e);
            }
            // Reached only after a response; the no-response path recorded in the catch above and
            // rethrew, so each call gives exactly one event.
            record("network_request", start, p);
            return response;
        }
    }

    /**
     * Follows the same steps as OkHttp3, for com.squareup.okhttp clients.
     */
    static final class OkHttp2 implements com.squareup.okhttp.Interceptor {
        static void add(com.squareup.okhttp.OkHttpClient client) {
            // The installer adds to this list directly, changing the client in place instead of
            // building a new one.
            List<com.squareup.okhttp.Interceptor> list = client.interceptors();
            for (com.squareup.okhttp.Interceptor i : list) {
                if (i instanceof OkHttp2) {
                    return;
                }
            }
            list.add(new OkHttp2());
        }

        private static boolean isText(com.squareup.okhttp.MediaType type) {
            return type == null ? JalvibexCore.getInstance().getSettings().isRecordHttpBodyWithoutType()
                    : NetworkLoggingInstaller.isText(type.type(), type.subtype());
        }

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            com.squareup.okhttp.Request request = chain.request();
            if (!active()) {
                return chain.proceed(request);
            }
            long start = System.currentTimeMillis();
            int limit = JalvibexCore.getInstance().getBodySizeLimit();
            // OkHttp 2 gives the URL through urlString rather than a url object.
            HashMap<String, Object> p = exchange(request.method(), request.urlString(),
                    headers(request.headers().toMultimap().entrySet()));
            com.squareup.okhttp.RequestBody body = request.body();
            try {
                if (body != null && limit > 0 && isText(body.contentType())) {
                    Buffer buffer = new Buffer();
                    body.writeTo(buffer);
                    p.put("request_body", read(buffer, limit));
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Request body not recorded: " + e);
            }
            com.squareup.okhttp.Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException | RuntimeException e) {
                failed(p, start, e);
                throw e;
            }
            answered(p, start, response.code(), headers(response.headers().toMultimap().entrySet()));
            try {
                com.squareup.okhttp.ResponseBody rb = response.body();
                if (limit > 0 && rb != null && isText(rb.contentType())) {
                    // v2 has no peekBody: buffer up to the limit and read a copy, leaving the body unread.
                    BufferedSource source = rb.source();
                    // request returns false when the body is shorter than limit, and that is
                    // ignored. The buffer then holds the whole body, and read takes only
                    // buffer.size() bytes.
                    source.request(limit);
                    p.put("response_body", read(source.buffer().clone(), limit));
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Response body not recorded: " + e);
            }
            record("network_request", start, p);
            return response;
        }
    }

    /** Wraps each send through the Ktor send pipeline, so failures are seen as well as responses. */
    static final class Ktor {
        /**
         * Weak keys let a discarded HttpClient be collected. The set only remembers which clients
         * already carry the interceptor.
         */
        private static final Set<HttpClient> CLIENTS = Collections.newSetFromMap(new WeakHashMap<>());

        static void add(HttpClient client) {
            // WeakHashMap is not thread-safe, hence the lock. add returns false for a client seen
            // before, and that client gets no second interceptor.
            synchronized (CLIENTS) {
                if (!CLIENTS.add(client)) {
                    return;
                }
            }
            // Runs in the Before phase of the send pipeline. Seen from Java, the suspend
            // interceptor takes the pipeline's continuation cont as its last argument and returns
            // either a value or COROUTINE_SUSPENDED.
            client.getSendPipeline().intercept(HttpSendPipeline.Phases.getBefore(), (ctx, subject, cont) -> {
                if (!active()) {
                    return Unit.INSTANCE;
                }
                long start = System.currentTimeMillis();
                // Kept so that a send that fails before producing a call can still be described by
                // the builder's method, URL and headers.
                HttpRequestBuilder builder = ctx.getContext();
                // Read now: the pipeline asks its top continuation (ours, later) for the context.
                CoroutineContext context = cont.getContext();
                // Handed to proceed in place of cont. When the rest of the pipeline resumes it
                // later, it records the outcome and then resumes cont itself.
                Continuation<Object> done = new Continuation<Object>() {
                    @Override
                    public CoroutineContext getContext() {
                        return context;
                    }

                    @SuppressWarnings({"unchecked", "rawtypes"})
                    @Override
                    public void resumeWith(Object result) {
                        try {
                            // throwOnFailure rethrows the Throwable held by a failed Result, so
                            // the catch handles failures and a success falls through.
                            ResultKt.throwOnFailure(result);
                        } catch (Throwable t) {
                            // The failed result is passed on unchanged, so the caller's coroutine
                            // resumes with the same exception.
                            finish(builder, start, null, t);
                            ((Continuation) cont).resumeWith(result);
                            return;
                        }
                        // On success cont is resumed with Unit, the interceptor's own return
                        // value, not with the call.
                        finish(builder, start, result, null);
                        ((Continuation) cont).resumeWith(Unit.INSTANCE);
                    }
                };
                Object result;
                try {
                    // proceed either returns a finished result, throws, or suspends; when it
                    // suspends, done gets the outcome later.
                    result = ctx.proceed(done);
                } catch (Throwable t) {
                    finish(builder, start, null, t);
                    throw t;
                }
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    // Nothing is recorded here, because done records when it is resumed; each send
                    // is therefore recorded exactly once.
                    return result;
                }
                // Finished without suspending, so done is never resumed and the record has to be
                // made here.
                finish(builder, start, result, null);
                return Unit.INSTANCE;
            });
        }

        private static void finish(HttpRequestBuilder builder, long start, Object result, Throwable error) {
            try {
                HashMap<String, Object> p;
                // A successful send carries an HttpClientCall. Any other result, including null
                // after a failure, is described from the builder instead.
                if (result instanceof HttpClientCall) {
                    HttpRequest request = ((HttpClientCall) result).getRequest();
                    HttpResponse response = ((HttpClientCall) result).getResponse();
                    p = exchange(request.getMethod().getValue(), request.getUrl().toString(),
                            headers(request.getHeaders().entries()));
                    p.put("status", response.getStatus().getValue());
                    p.put("response_headers", headers(response.getHeaders().entries()));
                    // The response body is a one-read channel, so only a text request body is kept.
                    if (request.getContent() instanceof TextContent) {
                        // cap cuts the text to the body size limit in chars.
                        p.put("request_body", cap(((TextContent) request.getContent()).getText()));
                    }
                } else {
                    p = exchange(builder.getMethod().getValue(), builder.getUrl().buildString(),
                            headers(builder.getHeaders().entries()));
                    if (error != null) {
                        p.put("error", error.toString());
                    }
                }
                // Taken when the outcome arrives, so for a suspended send it includes the whole
                // time spent suspended.
                p.put("duration_ms", System.currentTimeMillis() - start);
                record("network_request", start, p);
            } catch (RuntimeException e) {
                Logger.error(TAG, "Ktor call not recorded", e);
            }
        }
    }

    static final class Picasso {
        static boolean add(OkHttp3Downloader downloader) {
            try {
                // The downloader keeps its client in a private field named client. A missing
                // field, a different type or a blocked access returns false with a logged error
                // rather than throwing.
                Field field = OkHttp3Downloader.class.getDeclaredField("client");
                field.setAccessible(true);
                Object client = field.get(downloader);
                if (!(client instanceof OkHttpClient)) {
                    return false;
                }
                // newBuilder() shares the pool and cache with the downloader's client.
                field.set(downloader, addToBuilder(((OkHttpClient) client).newBuilder()).build());
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Logger.error(TAG, "Could not add network logging to Picasso", e);
                return false;
            }
        }
    }

    /** Both the listener given to OkHttp and the socket given to the app, so both sides are recorded. */
    static final class LoggedWebSocket extends WebSocketListener implements WebSocket {
        /**
         * May be null; events are then still recorded, but there is no one to forward them to.
         */
        private final WebSocketListener mListener;
        private final String mUrl;
        /**
         * Volatile because the caller's thread sets it in newWebSocket, OkHttp's thread sets it in
         * onOpen and onFailure, and the app may send from any thread.
         */
        volatile WebSocket mSocket;

        LoggedWebSocket(Request request, WebSocketListener listener) {
            mListener = listener;
            mUrl = request.url().toString();
        }

        private void log(String type, String message, Integer code, String reason, Throwable error) {
            // Checked per frame, so frames are recorded only while the registry is recording.
            if (!active()) {
                return;
            }
            HashMap<String, Object> p = new HashMap<>();
            p.put("url", mUrl);
            p.put("type", type);
            p.put("message", cap(message));
            p.put("code", code);
            p.put("reason", reason);
            p.put("error", error == null ? null : error.toString());
            // Null entries are dropped so each event carries only the keys that apply. A text
            // receive, for example, keeps url, type and message.
            p.values().removeIf(v -> v == null);
            record("websocket", System.currentTimeMillis(), p);
        }

        private static String binary(ByteString bytes) {
            // A binary frame becomes its size plus lowercase hex: the two bytes 0x01 0xFF give "<2
            // bytes> 01ff". cap then limits the length of that string.
            return "<" + bytes.size() + " bytes> " + bytes.hex();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Also set from the callback, so the wrapper holds the real socket if callbacks begin
            // before newWebSocket has returned.
            mSocket = webSocket;
            log("open", null, response.code(), null, null);
            if (mListener != null) {
                // The app's listener gets the wrapper rather than OkHttp's socket, so sends it
                // makes from inside callbacks are recorded too.
                mListener.onOpen(this, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log("receive", text, null, null, null);
            if (mListener != null) {
                mListener.onMessage(this, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            log("receive", binary(bytes), null, null, null);
            if (mListener != null) {
                mListener.onMessage(this, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            log("closing", null, code, reason, null);
            if (mListener != null) {
                mListener.onClosing(this, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            log("closed", null, code, reason, null);
            if (mListener != null) {
                mListener.onClosed(this, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mSocket = webSocket;
            // response is null when the failure came before any HTTP response; the event then has
            // no code.
            log("failure", null, response == null ? null : response.code(), null, t);
            if (mListener != null) {
                mListener.onFailure(this, t, response);
            }
        }

        @Override
        public Request request() {
            return mSocket.request();
        }

        @Override
        public long queueSize() {
            return mSocket.queueSize();
        }

        @Override
        public boolean send(String text) {
            // Recorded only when OkHttp accepted the frame. A false return, as after close or with
            // a full queue, leaves no send event.
            boolean queued = mSocket.send(text);
            if (queued) {
                log("send", text, null, null, null);
            }
            return queued;
        }

        @Override
        public boolean send(ByteString bytes) {
            boolean queued = mSocket.send(bytes);
            if (queued) {
                log("send", binary(bytes), null, null, null);
            }
            return queued;
        }

        @Override
        public boolean close(int code, String reason) {
            // Not recorded here; OkHttp reports the closing and closed steps through the listener
            // callbacks above.
            return mSocket.close(code, reason);
        }

        @Override
        public void cancel() {
            mSocket.cancel();
        }
    }
}
