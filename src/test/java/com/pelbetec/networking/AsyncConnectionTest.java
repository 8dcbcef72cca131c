/*
 * Drives AsyncConnection against the recording server from HttpTestBase. For each HTTP method and
 * body kind, it checks what reaches the server and which handler callbacks arrive in what order.
 * Each test registers canned replies with respond, starts a request, then blocks in await until
 * the handler's completion counter or flag moves, so the assertions read state written on the main
 * looper. The shared requests list is in arrival order, which lets tests index it when calls are
 * awaited one after another. Failure cases cover refused and dropped connections, connect
 * time-outs, a busy connection, reuse after completion and cancelling before the task starts.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class AsyncConnectionTest extends HttpTestBase {

    @Test
    public void getWithHeadersDeliversCallbacksInOrder() throws Exception {
        respond("/get", 200, "hello", "X-Reply", "yes");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", "abc");
        Recorder recorder = new Recorder();

        new AsyncConnection().get(url("/get"), headers, recorder);
        await(() -> recorder.completes > 0);

        // A single "download" entry stands for any number of progress calls, since Recorder logs
        // only the first one.
        assertEquals(Arrays.asList("start", "download", "succeed", "complete"), recorder.events);
        assertEquals(200, recorder.status);
        assertEquals("hello", recorder.text());
        // com.sun.net.httpserver.Headers keeps names with only the first letter upper-case, so the
        // X-Reply header reaches the client as X-reply.
        assertEquals("yes", recorder.headers.get("X-reply"));
        // Both the last byte count and the total equal the five bytes of "hello".
        assertEquals(5, recorder.downloaded);
        assertEquals(5, recorder.downloadTotal);
        assertEquals("abc", requests.get(0).headers.getFirst("X-Token"));
    }

    @Test
    public void postOfParametersSendsFormBodyAndUploadProgress() throws Exception {
        respond("/form", 200, "ok");
        Parameters parameters = new Parameters();
        parameters.put("a", "1");
        // Key and value both need form encoding: a space becomes +, & becomes %26 and = becomes
        // %3D.
        parameters.put("b c", "2&3=4");
        Recorder recorder = new Recorder();

        new AsyncConnection().post(url("/form"), parameters, recorder);
        await(() -> recorder.completes > 0);

        String body = new String(requests.get(0).body, StandardCharsets.UTF_8);
        // Either order of the two pairs is accepted, since the order in which Parameters yields
        // its entries is not fixed here.
        assertTrue(body, body.equals("a=1&b+c=2%263%3D4") || body.equals("b+c=2%263%3D4&a=1"));
        assertEquals("POST", requests.get(0).method);
        // The expected 6 is the sum of the raw value lengths, 1 for "1" plus 5 for "2&3=4", not
        // the 17 bytes of the encoded body.
        assertEquals(6, recorder.uploaded);
        assertEquals(6, recorder.uploadTotal);
    }

    @Test
    public void formBodySendsBytesAndStreamItemsAsEncodedValues() throws Exception {
        respond("/raw", 200, "ok");
        Parameters parameters = new Parameters();
        // The cast to Object selects the put overload taking Object rather than a more specific
        // one.
        parameters.put("bytes", (Object) new BytesItem("x y".getBytes(StandardCharsets.UTF_8)));
        parameters.put("stream", (Object) new InputStreamItem(4, new ByteArrayInputStream("abcd".getBytes(StandardCharsets.UTF_8))));
        Recorder recorder = new Recorder();

        new AsyncConnection().post(url("/raw"), parameters, recorder);
        await(() -> recorder.completes > 0);

        String[] pairs = new String(requests.get(0).body, StandardCharsets.UTF_8).split("&");
        Arrays.sort(pairs);
        // Sorting removes the dependence on map order; the byte item's space is form encoded just
        // like a string value's.
        assertEquals(Arrays.asList("bytes=x+y", "stream=abcd"), Arrays.asList(pairs));
        // 7 is the three bytes of "x y" plus the four bytes the stream item declares.
        assertEquals(7, recorder.uploaded);
        assertEquals(7, recorder.uploadTotal);
    }

    @Test
    public void putOfJsonSendsItsText() throws Exception {
        respond("/json", 200, "ok");
        JSONObject json = new JSONObject().put("k", 1).put("name", "v");
        Recorder recorder = new Recorder();

        new AsyncConnection().put(url("/json"), json, recorder);
        await(() -> recorder.completes > 0);

        assertEquals("PUT", requests.get(0).method);
        assertEquals(json.toString(), new String(requests.get(0).body, StandardCharsets.UTF_8));
        // Upload progress here equals the length of the JSON text, which is ASCII, so chars and
        // bytes agree.
        assertEquals(json.toString().length(), recorder.uploaded);
    }

    @Test
    public void multipartUploadKeepsEveryPartByteForByte() throws Exception {
        respond("/upload", 200, "ok");
        File one = File.createTempFile("one", ".txt");
        File two = File.createTempFile("two", ".bin");
        File three = File.createTempFile("three", ".txt");
        Files.write(one.toPath(), "first file\r\n".getBytes(StandardCharsets.UTF_8));
        // A zero byte and byte 255 check that binary content passes through unaltered.
        Files.write(two.toPath(), new byte[]{0, 1, 2, (byte) 255});
        Files.write(three.toPath(), "third".getBytes(StandardCharsets.UTF_8));
        byte[] streamed = "from a stream".getBytes(StandardCharsets.UTF_8);
        Parameters parameters = new Parameters();
        parameters.put("field", "text value");
        parameters.put("single", one);
        // An array is stored under indexed keys files[0] and files[1], which the expected map
        // below relies on.
        parameters.put("files", new File[]{two, three});
        // One item is built from a byte array, the other from a declared length and a stream.
        parameters.put("items", new FileItem[]{
                new FileItem("bytes.txt", "hello".getBytes(StandardCharsets.UTF_8)),
                new FileItem("stream.txt", streamed.length, new ByteArrayInputStream(streamed))});
        Recorder recorder = new Recorder();

        new AsyncConnection().post(url("/upload"), parameters, recorder);
        await(() -> recorder.completes > 0);

        String type = requests.get(0).headers.getFirst("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        String boundary = type.substring(type.indexOf('=') + 1);
        // ISO-8859-1 maps each byte to exactly one char, so the binary part can be compared as a
        // string.
        String body = new String(requests.get(0).body, StandardCharsets.ISO_8859_1);
        assertTrue(body, body.endsWith("\r\n--" + boundary + "--\r\n"));
        // After the closing delimiter is cut off, splitting on each opening delimiter with limit
        // -1 gives an empty first piece when the body starts with a delimiter, then one piece per
        // part.
        String[] pieces = body.substring(0, body.length() - ("--" + boundary + "--\r\n").length())
                .split("--" + Pattern.quote(boundary) + "\r\n", -1);
        assertEquals("", pieces[0]);
        HashMap<String, String> contents = new HashMap<String, String>();
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];
            // Each part ends with the CRLF that precedes the next delimiter; it belongs to the
            // framing, not the content, and is stripped below.
            assertTrue(piece, piece.endsWith("\r\n"));
            int split = piece.indexOf("\r\n\r\n");
            String head = piece.substring(0, split);
            // Parts are keyed by form name and filename, with an empty filename for plain fields,
            // so the comparison ignores part order.
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            String fileName = head.contains("filename=") ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : "";
            // Content starts four chars past the blank line's start and stops before the trailing
            // CRLF.
            contents.put(name + "|" + fileName, piece.substring(split + 4, piece.length() - 2));
        }
        HashMap<String, String> expected = new HashMap<String, String>();
        expected.put("field|", "text value");
        // The first file's own trailing CRLF must survive as content.
        expected.put("single|" + one.getName(), "first file\r\n");
        expected.put("files[0]|" + two.getName(), new String(new byte[]{0, 1, 2, (byte) 255}, StandardCharsets.ISO_8859_1));
        expected.put("files[1]|" + three.getName(), "third");
        expected.put("items[0]|bytes.txt", "hello");
        expected.put("items[1]|stream.txt", "from a stream");
        assertEquals(expected, contents);
    }

    @Test
    public void getIntoFileWritesTheBody() throws Exception {
        respond("/file", 200, "file body", "Content-Type", "text/plain");
        File target = File.createTempFile("download", ".txt");
        FileRecorder recorder = new FileRecorder(target);

        new AsyncConnection().get(url("/file"), recorder);
        await(() -> recorder.complete);

        assertEquals("text/plain", recorder.contentType);
        assertEquals(200, recorder.status);
        assertEquals(target.getAbsolutePath(), recorder.file.getAbsolutePath());
        assertEquals("file body", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // A parent folder that doesn't exist makes this target unwritable.
        FileRecorder unwritable = new FileRecorder(new File(target.getParentFile(), "no-such-folder/file.txt"));
        new AsyncConnection().get(url("/file"), unwritable);
        await(() -> unwritable.complete);
        // The server still answers 200, and FileRecorder sets file only in onSucceed, so null
        // shows no File was handed over.
        assertEquals(200, unwritable.status);
        assertNull(unwritable.file);
    }

    @Test
    public void headDeleteAndOptionsReachTheServerAndErrorStatusesSucceed() throws Exception {
        respond("/missing", 404, "not here");
        // respond sends an empty body as no body at all, which is also what HEAD requires.
        respond("/any", 200, "");
        Recorder deleted = new Recorder();
        Recorder head = new Recorder();
        Recorder options = new Recorder();

        new AsyncConnection().delete(url("/missing"), deleted);
        await(() -> deleted.completes > 0);
        new AsyncConnection().head(url("/any"), head);
        await(() -> head.completes > 0);
        new AsyncConnection().options(url("/any"), options);
        await(() -> options.completes > 0);

        // A 404 still counts as a received response: the expected events contain succeed, not
        // fail.
        assertEquals(Arrays.asList("start", "download", "succeed", "complete"), deleted.events);
        assertEquals(404, deleted.status);
        assertEquals("not here", deleted.text());
        assertEquals(200, head.status);
        assertEquals(200, options.status);
        List<String> methods = new ArrayList<String>();
        // Each await ends one request before the next starts, so the recorded order is DELETE,
        // HEAD, OPTIONS.
        for (Request request : requests)
            methods.add(request.method);
        assertEquals(Arrays.asList("DELETE", "HEAD", "OPTIONS"), methods);
    }

    @Test
    public void failedConnectionAndConnectTimeOutReachOnFail() throws Exception {
        Recorder refused = new Recorder();
        // Nothing listens on closedUrl, so the connect is refused; status 0 marks that no response
        // arrived.
        new AsyncConnection().get(closedUrl(), refused);
        await(() -> refused.completes > 0);
        assertEquals(Arrays.asList("start", "fail", "complete"), refused.events);
        assertEquals(0, refused.status);
        assertTrue(String.valueOf(refused.exception), refused.exception instanceof ConnectException);

        // The server drops the connection in the middle of a chunked body.
        server.createContext("/cut", exchange -> {
            // Length 0 makes the JDK server send a chunked body; the thrown IOException then ends
            // the exchange mid-body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("partial".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        Recorder cut = new Recorder();
        new AsyncConnection().get(url("/cut"), cut);
        await(() -> cut.completes > 0);
        // The partial bytes produce a download event before the failure.
        assertEquals(Arrays.asList("start", "download", "fail", "complete"), cut.events);
        assertTrue(String.valueOf(cut.exception), cut.exception instanceof IOException);

        // A backlog of one that is filled and never accepted lets no further connect complete.
        List<Socket> fillers = new ArrayList<Socket>();
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", full.getLocalPort());
            // Four attempts with a 200 ms limit fill the backlog; attempts past it time out, which
            // is expected and ignored.
            for (int i = 0; i < 4; i++) {
                Socket socket = new Socket();
                fillers.add(socket);
                try {
                    socket.connect(address, 200);
                } catch (SocketTimeoutException expected) {
                }
            }
            Recorder timedOut = new Recorder();
            // setTimeOut returns the connection, so the call chains into get; 300 ms must end in
            // SocketTimeoutException.
            new AsyncConnection().setTimeOut(300).get("http://127.0.0.1:" + full.getLocalPort() + "/", timedOut);
            await(() -> timedOut.completes > 0);
            assertEquals(Arrays.asList("start", "fail", "complete"), timedOut.events);
            assertTrue(String.valueOf(timedOut.exception), timedOut.exception instanceof SocketTimeoutException);
        } finally {
            // The listener closes through try-with-resources, but the client sockets must be
            // closed here.
            for (Socket socket : fillers)
                socket.close();
        }
    }

    @Test
    public void basicAuthenticationIsSentWithEveryRequest() throws Exception {
        respond("/auth", 200, "ok");
        // Authentication is set once on the connection and must accompany each later request.
        AsyncConnection connection = new AsyncConnection().setBasicAuthentication("user", "pass");
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        connection.get(url("/auth"), first);
        await(() -> first.completes > 0);
        connection.get(url("/auth"), second);
        await(() -> second.completes > 0);

        // Both requests carry the same fixed value with a lowercase scheme word.
        assertEquals("basic dXNlcjpwYXNz", requests.get(0).headers.getFirst("Authorization"));
        assertEquals("basic dXNlcjpwYXNz", requests.get(1).headers.getFirst("Authorization"));
    }

    @Test
    public void redirectIsFollowedAsGetWithCookieOnlyWhenSet() throws Exception {
        // The 302 carries a Location on the same server and a cookie that the followed request
        // must echo.
        respond("/from", 302, "", "Location", url("/to"), "Set-Cookie", "session=42");
        respond("/to", 200, "arrived");
        Recorder followed = new Recorder();
        Recorder notFollowed = new Recorder();

        // Following is switched on only for this connection; the redirected POST is expected to be
        // retried as GET.
        new AsyncConnection().setFollowProtocolShiftRedirects(true).post(url("/from"), new Parameters(), followed);
        await(() -> followed.completes > 0);
        new AsyncConnection().post(url("/from"), new Parameters(), notFollowed);
        await(() -> notFollowed.completes > 0);

        assertEquals(200, followed.status);
        assertEquals("arrived", followed.text());
        // Index 1 is the followed request, because notFollowed starts only after followed has
        // completed.
        assertEquals("GET", requests.get(1).method);
        assertEquals("/to", requests.get(1).path);
        assertEquals("session=42", requests.get(1).headers.getFirst("Cookie"));
        // Without following, the 302 itself arrives through onSucceed.
        assertEquals(302, notFollowed.status);
        assertEquals(Arrays.asList("start", "download", "succeed", "complete"), notFollowed.events);
    }

    @Test
    public void busyConnectionRefusesASecondRequest() throws Exception {
        respond("/busy", 200, "first");
        AsyncConnection connection = new AsyncConnection();
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        connection.get(url("/busy"), first);
        // The second call is made while the first is still running on the same connection.
        connection.get(url("/busy"), second);
        // The refusal is synchronous: it is checked before any looper idling, and it gets neither
        // start nor complete.
        assertEquals(Arrays.asList("fail"), second.events);
        assertEquals(0, second.status);
        assertTrue(second.exception.getMessage().startsWith("AsyncConnection has not been released"));
        await(() -> first.completes > 0);

        assertEquals(Arrays.asList("start", "download", "succeed", "complete"), first.events);
        assertEquals("first", first.text());
        // Only the first request ever reaches the server.
        assertEquals(1, requests.size());
    }

    @Test
    public void reusedConnectionReportsOnlyItsOwnResult() throws Exception {
        respond("/one", 200, "one");
        AsyncConnection connection = new AsyncConnection();
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        connection.get(url("/one"), first);
        await(() -> first.completes > 0);
        // The reused connection now targets a closed port, so this request fails to connect.
        connection.post(closedUrl(), new Parameters(), second);
        await(() -> second.completes > 0);

        assertEquals("one", first.text());
        assertEquals(Arrays.asList("start", "fail", "complete"), second.events);
        assertEquals(0, second.status);
        // An empty body rather than "one" shows no data carried over from the earlier request.
        assertArrayEquals(new byte[0], second.body);
    }

    @Test
    public void reusedConnectionSendsEachRequestToItsOwnHandlerOnly() throws Exception {
        respond("/file", 200, "file body");
        respond("/memory", 200, "memory body");
        AsyncConnection connection = new AsyncConnection();
        File target = File.createTempFile("download", ".txt");
        FileRecorder file = new FileRecorder(target);
        Recorder memory = new Recorder();

        connection.get(url("/file"), file);
        await(() -> file.complete);
        connection.get(url("/memory"), memory);
        await(() -> memory.completes > 0);

        assertEquals("memory body", memory.text());
        // The file handler is asked for a path once, so the later memory request doesn't go
        // through it.
        assertEquals(1, file.pathRequests);
        assertEquals("file body", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelBeforeStartEndsInOnFailAndReleasesTheConnection() throws Exception {
        respond("/cancel", 200, "after");
        AsyncConnection connection = new AsyncConnection();
        Recorder earlier = new Recorder();
        connection.get(url("/cancel"), earlier);
        await(() -> earlier.completes > 0);
        // Starts one blocking task per processor; the test assumes this occupies the task
        // executor, so the next request cannot start before release.
        int threads = Runtime.getRuntime().availableProcessors();
        CountDownLatch started = new CountDownLatch(threads);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            new ConnectionAsyncTask() {
                @Override public void doInBackground(Object object) {
                    started.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            }.execute();
        }
        // Waits until every blocker is running before queuing the request that will be cancelled.
        await(() -> started.getCount() == 0);
        Recorder cancelled = new Recorder();

        connection.get(url("/cancel"), cancelled);
        // Cancel happens while the request is still queued, before its onStart.
        connection.cancel();
        // Releasing the blockers lets the cancelled task run to its end.
        release.countDown();
        await(() -> cancelled.completes > 0);

        // A cancelled request gets fail and complete but no start, and its message names the
        // interruption.
        assertEquals(Arrays.asList("fail", "complete"), cancelled.events);
        assertEquals(0, cancelled.status);
        assertTrue(String.valueOf(cancelled.exception), cancelled.exception.getMessage().contains("Interrupted"));
        Recorder next = new Recorder();
        connection.get(url("/cancel"), next);
        await(() -> next.completes > 0);
        assertEquals("after", next.text());
        // Two requests means the cancelled one never reached the server.
        assertEquals(2, requests.size());
        // Rechecked after the next request so that any late callback to the cancelled handler
        // would show here.
        assertEquals(Arrays.asList("fail", "complete"), cancelled.events);
        assertNull(next.exception);
        assertFalse(next.events.contains("fail"));
    }
}
