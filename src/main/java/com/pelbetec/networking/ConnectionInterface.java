package com.pelbetec.networking;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This interface contains the definitions for the request methods of the AsyncConnection class.
 * @see AsyncConnection
 */
interface ConnectionInterface {

    /**
     * This method is used to perform the very basic of POST requests.
     * @param url  The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void post(String url, AsyncConnectionHandler handler);

    /**
     * similar to the <b>post(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of form data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     * @param fields  A list of form data.
     * @see Parameters
     */
    public void post(String url, Parameters fields, AsyncConnectionHandler handler);

    /**
     * similar to the <b>post(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add JSON data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     * @param jsonParam  A a JSON object to send to the server.
     * @see JSONObject
     */
    public void post(String url, JSONObject jsonParam, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, Parameters fields, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A list of headers
     * @param fields  A list of form data.
     */
    public void post(String url, HashMap<String, String> headers, Parameters fields, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, JSONObject jsonParam, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A list of headers
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void post(String url, HashMap<String, String> headers, JSONObject jsonParam, AsyncConnectionHandler handler);

    /**
     * this method is used to perform the very basic of POST requests.
     * @param url  The URL to send the request to.
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void post(String url, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of form data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param handler A handler that manages saving the file that is downloaded.
     * @param fields A list of form data.
     */
    public void post(String url, Parameters fields, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, FileAsyncConnectionHandler handler)</b> except that it provides a means to add JSON data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param handler A handler that manages saving the file that is downloaded.
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void post(String url, JSONObject jsonParam, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, Parameters fields, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A HashMap of headers
     * @param fields A list of form data.
     */
    public void post(String url, HashMap<String, String> headers, Parameters fields, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>post(String url, JSONObject jsonParam, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A HashMap of headers
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void post(String url, HashMap<String, String> headers, JSONObject jsonParam, FileAsyncConnectionHandler handler);

    /**
     * A very basic PUT request that sends no data along with the request.
     * @param url  The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void put(String url, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of form data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param fields  A list of form data.
     * @param handler The handler that would be used to receive the response.
     */
    public void put(String url, Parameters fields, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add JSON data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void put(String url, JSONObject jsonParam, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, Parameters fields, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param fields  A list of form data.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     */
    public void put(String url, HashMap<String, String> headers, Parameters fields, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, JSONObject jsonParam, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void put(String url, HashMap<String, String> headers, JSONObject jsonParam, AsyncConnectionHandler handler);

    /**
     * A very basic PUT request that sends no data along with the request.
     * @param url  The URL to send the request to.
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void put(String url, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of form data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param fields  A list of form data.
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void put(String url, Parameters fields, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, FileAsyncConnectionHandler handler)</b> except that it provides a means to add JSON data to be sent to the server.
     * @param url  The URL to send the request to.
     * @param jsonParam  A a JSON object to send to the server
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void put(String url, JSONObject jsonParam, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, Parameters fields, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A HashMap of headers
     * @param fields A list of form data.
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void put(String url, HashMap<String, String> headers, Parameters fields, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>put(String url, JSONObject jsonParam, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url  The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler A handler that manages saving the file that is downloaded.
     * @param jsonParam  A a JSON object to send to the server.
     */
    public void put(String url, HashMap<String, String> headers, JSONObject jsonParam, FileAsyncConnectionHandler handler);

    /**
     * A very basic GET request that sends no data along with the request.
     * @param url The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void get(String url, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>get(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     */
    public void get(String url, HashMap<String, String> headers, AsyncConnectionHandler handler);

    /**
     * A very basic GET request that sends no data along with the request.
     * @param url The URL to send the request to.
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void get(String url, FileAsyncConnectionHandler handler);

    /**
     * Similar to the <b>get(String url, FileAsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler A handler that manages saving the file that is downloaded.
     */
    public void get(String url, HashMap<String, String> headers, FileAsyncConnectionHandler handler);

    /**
     * A very basic HEAD request that sends no data along with the request.
     * @param url The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void head(String url, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>head(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     */
    public void head(String url, HashMap<String, String> headers, AsyncConnectionHandler handler);

    /**
     * A very basic DELETE request that sends no data along with the request.
     * @param url The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void delete(String url, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>delete(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     */
    public void delete(String url, HashMap<String, String> headers, AsyncConnectionHandler handler);

    /**
     * A very basic OPTIONS request that sends no data along with the request.
     * @param url The URL to send the request to.
     * @param handler The handler that would be used to receive the response.
     */
    public void options(String url, AsyncConnectionHandler handler);

    /**
     * Similar to the <b>options(String url, AsyncConnectionHandler handler)</b> except that it provides a means to add a list of headers to be sent to the server.
     * @param url The URL to send the request to.
     * @param headers A HashMap of headers
     * @param handler The handler that would be used to receive the response.
     */
    public void options(String url, HashMap<String, String> headers, AsyncConnectionHandler handler);

    /**
     * Sets whether the connection follows redirects that shift between protocols.
     * @param follow true if the connection has to follow shift, otherwise false.
     */
    public AsyncConnection setFollowProtocolShiftRedirects(boolean follow);

    /**
     * Used to set basic HTTP authentication.
     * @param username The username to use for proving authentication.
     * @param password The password to use for proving authentication.
     */
    public AsyncConnection setBasicAuthentication(String username, String password);

    /**
     * Sets the connection timeout in milliseconds.
     * @param time_out The time out in Milliseconds.
     */
    public AsyncConnection setTimeOut(int time_out);

    /**
     * If you are managing multiple async connections and they are carrying out the same operation e.g. uploading data to the server, or downloading data, then you can set their isProgressMultiManaged to true. If the upload and download progress of each connection are very essential in the operation you wish to achieve but you do not intend to check the progress of each connection individually.
     * @param isProgressMultiManaged true if the connection's isProgressMultiManaged is set to true, otherwise false.
     */
    public AsyncConnection setProgressMultiManaged(boolean isProgressMultiManaged);
}
