package com.pelbetec.networking;

/**
 * To be used with the {@link MultipleAsyncConnections} class. This interface definition is for a callback to be invoked when the connection is asynchronous.
 * @see MultipleAsyncConnections
 */
public interface MultipleAsyncConnectionsHandler {
    /**
     * Called when the execution is about to start.
     */
    public void onStart();

    /**
     * This method is called at intervals to report the current upload progress of all the connections involved.
     * @param total_bytes_uploaded The number of bytes uploaded from all the connections.
     * @param total_bytes_to_upload The overall number of bytes to be uploaded.
     */
    public void onUploadProgressUpdate(long total_bytes_uploaded, long total_bytes_to_upload);

    /**
     * This method is called at intervals to report the latest download progress of all the connections involved.
     * @param total_bytes_downloaded The number of bytes downloaded at the moment from all the connections.
     * @param total_bytes_to_download The overall number of bytes to be downloaded.
     */
    public void onDownloadProgressUpdate(long total_bytes_downloaded, long total_bytes_to_download);

    /**
     * Called when all the executions are complete.
     */
    public void onComplete();
}
