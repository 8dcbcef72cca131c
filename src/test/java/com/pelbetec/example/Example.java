/*
 * Runs two GET requests on the same URL at once, each on its own AsyncConnection. One handler
 * receives the body as a byte array. The other is asked for a file path and receives the saved
 * File. Each handler prints its callbacks and bumps the shared completed counter in onComplete.
 * The test body then keeps idling the main looper until that counter reaches two or thirty seconds
 * pass. It asserts nothing, so it passes whenever no exception escapes.
 */
package com.pelbetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelbetec.networking.AsyncConnection;
import com.pelbetec.networking.AsyncConnectionHandler;
import com.pelbetec.networking.FileAsyncConnectionHandler;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fetches one URL into memory and into a file, as an app would, and prints every callback.
 * Run it with: mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/some-file
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts finished requests; the wait loop below stops once both handlers have added one.
     */
    private int completed = 0;

    @Test
    public void run() throws Exception {
        // Without -Durl the requests go to port 8000 on loopback.
        String url = System.getProperty("url", "http://127.0.0.1:8000/");
        // createTempFile already creates the file, so the download target exists before
        // onGetFileAbsolutePath hands out its path.
        final File target = File.createTempFile("example", ".download");

        new AsyncConnection().get(url, new AsyncConnectionHandler() {
            @Override public void onStart() { System.out.println("memory: onStart"); }

            @Override public void onDownloadProgressUpdate(long bytes, long total) {
                System.out.println("memory: downloaded " + bytes + " of " + total);
            }

            @Override public void onSucceed(int status, HashMap<String, String> headers, byte[] body) {
                System.out.println("memory: onSucceed status " + status + ", headers " + headers + ", body length " + body.length);
            }

            @Override public void onFail(int status, HashMap<String, String> headers, byte[] body, Exception exception) {
                System.out.println("memory: onFail status " + status + ", " + exception);
            }

            @Override public void onComplete() {
                System.out.println("memory: onComplete");
                completed++;
            }
        });

        new AsyncConnection().get(url, new FileAsyncConnectionHandler() {
            @Override public void onStart() { System.out.println("file: onStart"); }

            // Receives the response content type and answers with the absolute path the body
            // should be written to.
            @Override public String onGetFileAbsolutePath(String contentType) {
                System.out.println("file: content type " + contentType + ", saving to " + target);
                return target.getAbsolutePath();
            }

            @Override public void onDownloadProgressUpdate(long bytes, long total) {
                System.out.println("file: downloaded " + bytes + " of " + total);
            }

            @Override public void onSucceed(int status, HashMap<String, String> headers, File file) {
                System.out.println("file: onSucceed status " + status + ", saved " + file + " (" + file.length() + " bytes)");
            }

            @Override public void onFail(int status, HashMap<String, String> headers, byte[] body, Exception exception) {
                System.out.println("file: onFail status " + status + ", " + exception);
            }

            @Override public void onComplete() {
                System.out.println("file: onComplete");
                completed++;
            }
        });

        // Callbacks arrive on the main looper, which an app's main thread would run.
        long deadline = System.currentTimeMillis() + 30000;
        // The loop ends at two completions or at the deadline; a request that never completes only
        // makes the test return after thirty seconds without failing.
        while (completed < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
