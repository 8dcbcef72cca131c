package com.pelbetec.networking;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a means by which a number of async connections can be executed together. It reports the combined progress and the completion of all the connections through a MultipleAsyncConnectionsHandler.
 */
public class MultipleAsyncConnections {
    private List<AsyncConnection> asyncConnectionList;
    /**
     * Running totals across all connections, added to from their worker threads under this
     * object's lock. generateConnections resets the upload length, which the requests add to as
     * they are set up; startConnections resets the rest.
     */
    private long uploadProgress = 0;
    private long uploadBodyLength = 0;
    private long downloadProgress = 0;
    private long downloadBodyLength = 0;
    private MultipleAsyncConnectionsHandler listener;
    private Handler handler;
    private int completeCount = 0;

    /**
     * Creates a new instance of MultipleAsyncConnections
     */
    public MultipleAsyncConnections() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Generates a list of the AsyncConnection objects that would be executed with this MultipleAsyncConnections object.
     * @param number The number of AsyncConnection objects to create.
     * @return A List of AsyncConnection objects.
     */
    public List<AsyncConnection> generateConnections(int number) {
        // initialize the list that would hold all the created objects
        asyncConnectionList = new ArrayList<>();
        uploadBodyLength = 0;

        // decline all invalid inputs
        if (number <= 0) {
            // Zero or a negative number returns the empty list. The earlier list is already
            // replaced, so a later startConnections starts nothing.
            return asyncConnectionList;
        }

        AsyncConnection asyncConnection;
        // generate the list of AsyncConnection objects depending on the number supplied
        for (int i = 0; i < number; i++) {
            /*
             * Initialize the AsyncConnection class and override the following so it works agreeably with this class.
             * 1. OnUploadBodyLengthSet:
             *     When an AsyncConnection's message body is known or has been set, this method is called.
             * 2. OnDownloadBodyLengthSet:
             *     When an AsyncConnection's response body is known or has been set, this method is called.
             * 3. UpdateUploadProgress:
             *     When the upload progress is updated, this method is called.
             * 4. UpdateDownloadProgress:
             *     When the download progress is updated, this method is called.
             * 5. OnComplete:
             *     when a task completes, this method is called.
             */
            asyncConnection = new AsyncConnection() {
                @Override
                void onUploadBodyLengthSet(long bytesToUpload) {
                    super.onUploadBodyLengthSet(bytesToUpload);

                    // Lengths are added, not set, so each connection contributes to the combined
                    // total. For bodies of 100 and 300 bytes the total is 400.
                    synchronized (MultipleAsyncConnections.this) { MultipleAsyncConnections.this.uploadBodyLength += bytesToUpload; }
                }

                @Override
                void onDownloadBodyLengthSet(long bytesToDownload) {
                    super.onDownloadBodyLengthSet(bytesToDownload);

                    synchronized (MultipleAsyncConnections.this) { MultipleAsyncConnections.this.downloadBodyLength += bytesToDownload; }
                }

                @Override
                void updateUploadProgress(long uploadBytes) {
                    super.updateUploadProgress(uploadBytes);

                    // Progress is summed across connections. With a 400-byte total, 50 bytes from
                    // one connection and 120 from another report (170, 400). The posted runnable
                    // reads the totals when it runs, which may already include later updates.
                    synchronized (MultipleAsyncConnections.this) { MultipleAsyncConnections.this.uploadProgress += uploadBytes; }
                    // we are using a handler to ensure that this always runs on the main thread
                    MultipleAsyncConnections.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a listener the update is dropped, but the totals still
                            // accumulate.
                            if (MultipleAsyncConnections.this.listener != null) {
                                MultipleAsyncConnections.this.listener.onUploadProgressUpdate(MultipleAsyncConnections.this.uploadProgress, MultipleAsyncConnections.this.uploadBodyLength);
                            }
                        }
                    });
                }

                @Override
                void updateDownloadProgress(long downloadBytes) {
                    super.updateDownloadProgress(downloadBytes);

                    // Same as upload: summed across connections and read by the posted runnable
                    // when it runs.
                    synchronized (MultipleAsyncConnections.this) { MultipleAsyncConnections.this.downloadProgress += downloadBytes; }
                    // we are using a handler to ensure that this always runs on the main thread
                    MultipleAsyncConnections.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (MultipleAsyncConnections.this.listener != null) {
                                MultipleAsyncConnections.this.listener.onDownloadProgressUpdate(MultipleAsyncConnections.this.downloadProgress, MultipleAsyncConnections.this.downloadBodyLength);
                            }
                        }
                    });
                }

                @Override
                void onComplete() {
                    super.onComplete();

                    // The count is compared with the list size at that moment. A new
                    // generateConnections call before completion changes the target. Because of
                    // >=, any completion past the size reports onComplete again.
                    MultipleAsyncConnections.this.completeCount += 1;

                    // Once the number of completed connections reaches the number of generated connections, all of the tasks have completed and the listener's onComplete() is called.
                    if (MultipleAsyncConnections.this.completeCount >= MultipleAsyncConnections.this.asyncConnectionList.size()) {
                        if (MultipleAsyncConnections.this.listener != null) {
                            MultipleAsyncConnections.this.listener.onComplete();
                        }
                    }
                }
            };
            // By setting isProgressMultiManaged to true, we are notifying the AsyncConnection class that its upload and download progress is managed here.
            asyncConnection.setProgressMultiManaged(true);
            asyncConnectionList.add(asyncConnection);
        }
        return asyncConnectionList;
    }

    /**
     * Starts the execution of all the generated connections
     */
    public void startConnections(MultipleAsyncConnectionsHandler listener) {
        // The listener is replaced before onStart. Posted updates from an earlier run that have
        // not yet run go to the new listener.
        this.listener = listener;

        if (this.listener != null) {
            this.listener.onStart();
        }

        // resets the count and the totals of a run for this set of AsyncConnection objects, so that onComplete() and the progress can be reported again when the same object is started more than once.
        this.completeCount = 0;
        synchronized (this) { uploadProgress = downloadProgress = downloadBodyLength = 0; }

        // go through the list and start the connections
        if (asyncConnectionList != null) {
            // If generateConnections was never called nothing starts, although onStart has already
            // been reported.
            for (AsyncConnection asyncConnection : asyncConnectionList) {
                asyncConnection.execute();
            }
        }
    }
}
