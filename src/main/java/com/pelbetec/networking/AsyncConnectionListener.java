package com.pelbetec.networking;

import java.util.HashMap;

/**
 * The interface definition for a callback to be invoked when the connection is asynchronous.
 */
public interface AsyncConnectionListener{
    /**
     * Called when the execution is about to start.
     */
    public void onStart();

    /**
     * Callback to be called when the connection results are as expected.
     * @param http_status_code The received http status code.
     * @param response_headers The received headers.
     * @param response_body The received body.
     */
    public void onSucceed(int http_status_code, HashMap<String, String> response_headers, byte[] response_body);

    /**
     * Callback to be called when the connection results are not as expected.
     * @param http_status_code The received http status code.
     * @param response_headers The received headers.
     * @param responseBody The received body.
     * @param exception A reference to the most recent exception if any. This would be null if there was no exception.
     */
    public void onFail(int http_status_code, HashMap<String, String> response_headers, byte[] responseBody, Exception exception);

    /**
     * Called when the establishment of the connection to the server is complete.
     */
    public void onComplete();
}
