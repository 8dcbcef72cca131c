package com.pelbetec.networking;

/**
 * File connection listener implementation with optional upload and download progress callbacks.
 */
public abstract class FileAsyncConnectionHandler implements FileAsyncConnectionListener{
    /**
     * This method is called at intervals to report the current upload progress.
     * @param bytes_uploaded The number of bytes uploaded.
     * @param total_bytes The overall number of bytes to be uploaded.
     */
    public void onUploadProgressUpdate(long bytes_uploaded, long total_bytes) {}

    /**
     * This method is called at intervals to report the latest download progress.
     * @param bytes_downloaded The number of bytes downloaded at the moment.
     * @param total_bytes The overall number of bytes to be downloaded.
     */
    public void onDownloadProgressUpdate(long bytes_downloaded, long total_bytes){}
}
