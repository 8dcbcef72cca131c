/*
 * Queues a POST and a GET on two connections made by MultipleAsyncConnections, then starts both
 * with one combined handler. The test checks that nothing is sent before startConnections. The
 * combined handler must start first and complete only after each connection's own onComplete. Its
 * progress totals must add up across both connections.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MultipleAsyncConnectionsTest extends HttpTestBase {

    @Test
    public void startedConnectionsReportCombinedTotalsAndOneCompletion() throws Exception {
        respond("/post", 200, "posted");
        respond("/get", 200, "fetched!!");
        final List<String> order = new ArrayList<String>();
        final long[] totals = new long[4];
        MultipleAsyncConnections multiple = new MultipleAsyncConnections();
        List<AsyncConnection> connections = multiple.generateConnections(2);
        Parameters parameters = new Parameters();
        parameters.put("field", "value");
        Recorder poster = new Recorder() {
            @Override public void onComplete() { super.onComplete(); order.add("post complete"); }
        };
        Recorder getter = new Recorder() {
            @Override public void onComplete() { super.onComplete(); order.add("get complete"); }
        };

        connections.get(0).post(url("/post"), parameters, poster);
        connections.get(1).get(url("/get"), getter);
        // Requests only queue here; nothing reaches the server before startConnections.
        assertEquals(0, requests.size());
        multiple.startConnections(new MultipleAsyncConnectionsHandler() {
            @Override public void onStart() { order.add("start"); }

            @Override public void onUploadProgressUpdate(long uploaded, long total) {
                totals[0] = uploaded;
                totals[1] = total;
            }

            @Override public void onDownloadProgressUpdate(long downloaded, long total) {
                totals[2] = downloaded;
                totals[3] = total;
            }

            @Override public void onComplete() { order.add("complete"); }
        });
        await(() -> order.contains("complete") && poster.completes > 0 && getter.completes > 0);

        assertEquals("start", order.get(0));
        // The two per-connection completions may arrive in either order.
        assertEquals(new HashSet<String>(Arrays.asList("post complete", "get complete")), new HashSet<String>(order.subList(1, 3)));
        assertEquals(Arrays.asList("complete"), order.subList(3, order.size()));
        // The order in which the server saw the two requests isn't fixed, so the POST is found by
        // its method.
        assertEquals("field=value", new String(requests.get(0).method.equals("POST") ? requests.get(0).body : requests.get(1).body, StandardCharsets.UTF_8));
        // Upload totals are 5, the length of "value"; download totals are 15, that is 6 for
        // "posted" plus 9 for "fetched!!".
        assertEquals(5, totals[0]);
        assertEquals(5, totals[1]);
        assertEquals(15, totals[2]);
        assertEquals(15, totals[3]);
    }
}
