package com.pelbetec.networking;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConnectionAsyncTaskTest extends HttpTestBase {

    @Test
    public void taskRunsItsObjectAndPostsProgressAndLifecycle() throws Exception {
        final List<String> events = new ArrayList<String>();
        final List<Object> received = new ArrayList<Object>();

        new ConnectionAsyncTask("input") {
            @Override public void onPreExecute() { events.add("pre"); }

            @Override public void doInBackground(Object object) {
                received.add(object);
                publishProgress("half", 50);
            }

            @Override public void onProgressUpdate(Object... values) { events.add("progress " + Arrays.toString(values)); }

            @Override public void onPostExecute() { events.add("post"); }
        }.execute();
        await(() -> events.contains("post"));

        assertEquals(Arrays.asList((Object) "input"), received);
        assertEquals(Arrays.asList("pre", "progress [half, 50]", "post"), events);
    }
}
