package com.pelbetec.networking;

import java.io.File;
import java.util.HashMap;

/**
 * The interface definition for a callback to be invoked when the connection is asynchronous and a File object is passed as the resultant item.
 */
public interface FileAsyncConnectionListener {
    /**
     * Called when the execution is about to start.
     */
    public void onStart();

    /**
     * Called before the file is saved to fetch the path to the file.
     * @param virtual_filepath A referenced filepath. Most of the time, you would only be obtaining the filename from this file path.
     * @return A real and usable file path.
     */
    public String onGetFileAbsolutePath(String virtual_filepath);

    /**
     * Callback to be called when the connection results are successful.
     * @param http_status_code The received http status code.
     * @param response_headers The received headers.
     * @param resultant_file A reference to the file that was downloaded from the server.
     */
    public void onSucceed(int http_status_code, HashMap<String, String> response_headers, File resultant_file);

    /**
     * Callback to be called when the connection results are not as expected.
     * @param http_status_code The received http status code.
     * @param response_headers The received headers.
     * @param response_string The received body.
     * @param exception A reference to the most recent exception if any. This would be null if there was no exception.
     */
    public void onFail(int http_status_code, HashMap<String, String> response_headers, byte[] response_string, Exception exception);

    /**
     * Called when the establishment of the connection to the server is complete.
     */
    public void onComplete();
}
