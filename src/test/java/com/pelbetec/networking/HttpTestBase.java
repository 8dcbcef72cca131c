/*
 * Gives each test a fresh JDK HttpServer on an ephemeral loopback port and stops it afterwards.
 * respond registers a context that records the method, path, headers and body of each hit into the
 * shared requests list, then sends a canned reply. await idles the Robolectric main looper so that
 * callbacks posted there run on the test thread. Recorder and FileRecorder are handlers that keep
 * what they receive for later assertions.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts an HTTP server on 127.0.0.1 that records every request it receives, and waits for
 * callbacks by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HttpTestBase {
    /**
     * One recorded request; headers is the exchange's own header object, looked up by name with
     * getFirst.
     */
    static final class Request {
        String method;
        String path;
        Headers headers;
        byte[] body;
    }

    HttpServer server;
    /**
     * Handlers add from server threads while tests read on the test thread, hence the synchronized
     * wrapper.
     */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets concurrent requests, as from MultipleAsyncConnections, be served in
        // parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Answers requests under path with status, body and header name/value pairs. */
    void respond(String path, int status, String body, String... headers) {
        server.createContext(path, exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            // The whole body is read before the reply so the tests can inspect it afterwards.
            request.body = readAll(exchange.getRequestBody());
            requests.add(request);
            // Headers come as name/value pairs; a trailing name without a value is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2)
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells the server there is no body, which is used for an empty body and for
            // HEAD, since HEAD must not carry one.
            boolean noBody = bytes.length == 0 || request.method.equals("HEAD");
            exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody)
                exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A URL on a loopback port where nothing listens. */
    static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket is closed once the URL is built, so nothing listens there and connects to
            // it are refused.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KB chunks until read returns -1 at end of stream.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /** Idles the main looper until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A final idle runs callbacks posted just before the condition held or the deadline
        // passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Records the callbacks an AsyncConnectionHandler gets, in order. */
    static class Recorder extends AsyncConnectionHandler {
        final List<String> events = new ArrayList<String>();
        /**
         * -1 marks that no status arrived; failures report status 0.
         */
        int status = -1;
        HashMap<String, String> headers;
        byte[] body;
        Exception exception;
        /**
         * -1 marks no progress yet; onDownloadProgressUpdate uses it to log "download" only on its
         * first call.
         */
        long uploaded = -1, uploadTotal = -1, downloaded = -1, downloadTotal = -1;
        /**
         * Counts onComplete calls; tests wait for it to rise above zero.
         */
        int completes;

        @Override public void onStart() { events.add("start"); }

        @Override public void onSucceed(int code, HashMap<String, String> headers, byte[] body) {
            events.add("succeed");
            this.status = code;
            this.headers = headers;
            this.body = body;
        }

        @Override public void onFail(int code, HashMap<String, String> headers, byte[] body, Exception exception) {
            events.add("fail");
            this.status = code;
            this.headers = headers;
            this.body = body;
            this.exception = exception;
        }

        @Override public void onComplete() {
            events.add("complete");
            completes++;
        }

        @Override public void onUploadProgressUpdate(long bytes, long total) {
            uploaded = bytes;
            uploadTotal = total;
        }

        @Override public void onDownloadProgressUpdate(long bytes, long total) {
            if (downloaded < 0)
                events.add("download");
            downloaded = bytes;
            downloadTotal = total;
        }

        String text() {
            // Decodes the last body as UTF-8; it throws NullPointerException if no body was
            // delivered.
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Records the callbacks of a FileAsyncConnectionHandler that saves into target. */
    static class FileRecorder extends FileAsyncConnectionHandler {
        final File target;
        String contentType;
        /**
         * pathRequests counts calls to onGetFileAbsolutePath.
         */
        int status = -1, pathRequests;
        File file;
        boolean complete;

        FileRecorder(File target) { this.target = target; }

        @Override public void onStart() { }

        @Override public String onGetFileAbsolutePath(String contentType) {
            this.contentType = contentType;
            pathRequests++;
            return target.getAbsolutePath();
        }

        @Override public void onSucceed(int code, HashMap<String, String> headers, File file) {
            this.status = code;
            this.file = file;
        }

        @Override public void onFail(int code, HashMap<String, String> headers, byte[] body, Exception exception) {
            // Only the status is kept, so file stays null when a request fails.
            this.status = code;
        }

        @Override public void onComplete() { complete = true; }
    }
}
