/*
 * Checks ConnectionAsyncTask on its own, without a connection. The object given to the constructor
 * reaches doInBackground, and publishProgress values reach onProgressUpdate. The lifecycle runs in
 * the order pre, background, progress, post. A runtime exception thrown in the background reaches
 * onError as the exception's string form.
 */
package com.pelbetec.networking;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ConnectionAsyncTaskTest extends HttpTestBase {

    @Test
    public void taskRunsItsObjectAndPostsProgressAndLifecycle() throws Exception {
        final List<String> events = new ArrayList<String>();
        final List<Object> received = new ArrayList<Object>();

        new ConnectionAsyncTask("input") {
            @Override public void onPreExecute() { events.add("pre"); }

            @Override public void doInBackground(Object object) {
                events.add("background");
                received.add(object);
                // Two values of different types are posted together and arrive as one varargs
                // array.
                publishProgress("half", 50);
            }

            @Override public void onProgressUpdate(Object... values) { events.add("progress " + Arrays.toString(values)); }

            @Override public void onPostExecute() { events.add("post"); }
        }.execute();
        // The main thread is busy for a while before its looper runs the posted onPreExecute.
        Thread.sleep(200);
        await(() -> events.contains("post"));

        assertEquals(Arrays.asList((Object) "input"), received);
        assertEquals(Arrays.asList("pre", "background", "progress [half, 50]", "post"), events);
    }

    @Test
    public void exceptionInTheBackgroundGoesToOnError() throws Exception {
        final AtomicReference<String> error = new AtomicReference<String>();

        new ConnectionAsyncTask() {
            @Override public void doInBackground(Object object) { throw new IllegalStateException("broken"); }

            @Override public void onError(String message) { error.set(message); }
        }.execute();
        await(() -> error.get() != null);

        // The message is the exception's toString: class name, a colon and the message.
        assertEquals("java.lang.IllegalStateException: broken", error.get());
    }
}
