/*
 * Runs one HTTP request at a time through a ConnectionAsyncTask given the main looper, and reports
 * start, upload and download progress, result and completion to either a byte-array handler or a
 * file handler. Each public request method first rejects the call while an earlier request is
 * still active. It then copies the link, headers and parameters into fields, picks the method and
 * handler, and calls execute() unless setProgressMultiManaged(true) was set. The task's
 * doInBackground sends a multipart, URL-encoded or JSON body for POST and PUT, and no body for the
 * other methods; parseResponse then stores the status, the headers and the body or file.
 * onPostExecute or onError delivers onSucceed or onFail, then onComplete, and only then frees the
 * instance for reuse, while the settings made by the setters carry over to later requests.
 */
package com.pelbetec.networking;

import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves a single request at a time and can be reused once the previous run has
 * delivered its callbacks; all request data lives in fields shared by the request methods, the
 * execute methods and the inner task.
 */
public class AsyncConnection implements ConnectionInterface {
    /**
     * URL string of the current request, parsed with new URL inside the execute methods, so a
     * malformed value surfaces as a failed request rather than as a throw from the request method.
     */
    private String link;
    /**
     * Final HTTP status of the last run; it stays 0 when no status was received, and that 0 is
     * what onFail reports then.
     */
    private int responseCode = 0;
    /**
     * Body of the last response for a byte-array handler; it is null until read and replaced by an
     * empty array before the callbacks run.
     */
    private byte[] response;
	/**
	 * File that received the body when a FileAsyncConnectionHandler is set; parseResponse assigns
	 * it only for that handler kind.
	 */
	private File fileResponse;
    /**
     * Copy of the caller's request headers for the current request; every request method assigns
     * it, so setRequestProperties can iterate it without a null check.
     */
    private HashMap<String, String> headers;
	/**
	 * Each request method assigns its handler to one of listener and fileListener and null to the
	 * other, so at most one kind receives callbacks per request.
	 */
	private AsyncConnectionHandler listener;
	private FileAsyncConnectionHandler fileListener;
	/**
	 * Set true by parseResponse once a status code arrives and cleared by body read or file
	 * errors; onPostExecute reads it to choose onSucceed or onFail.
	 */
	private boolean succeeded = false;
    /**
     * Last error recorded by the request, by a handler's onStart, or from the status message of a
     * non-2xx response; onFail and onError pass it on.
     */
    private Exception exception;
	/**
	 * Form fields for POST and PUT; a value may be a File, FileItem, BytesItem, InputStreamItem or
	 * any other object, which is sent through String.valueOf.
	 */
	private Parameters paramMap;
    private JSONObject paramJSON;
    /**
     * Selects the JSON body in executeRequest; only the JSONObject overloads set it to true.
     */
    private boolean isJSONparam = false;
	
	/**
	 * Controls whether time_out is applied; time_out itself keeps its last positive value even
	 * while this is false.
	 */
	private boolean isTimeOutSet = false;
	private int time_out = 0; 
	
	/**
	 * When true, parseResponse follows 301, 302 and 303 responses by opening each Location itself.
	 */
	private boolean followProtocolShiftRedirects = false;
	
	/**
	 * Method chosen by the last accepted request call and matched against the constants below by
	 * the switch in doInBackground.
	 */
	private String requestMethod;
    /**
     * These final fields are initialized with literals, which makes them constant variables, so
     * they can serve as the case labels in doInBackground.
     */
    private final String POST = "POST";
    private final String PUT = "PUT";
    private final String GET = "GET";
	private final String HEAD = "HEAD";
	private final String DELETE = "DELETE";
	private final String OPTIONS = "OPTIONS";
	/**
	 * Response headers of the last run, one value per name; execute and both execute methods
	 * replace it with a fresh map.
	 */
	private HashMap<String, String> headerMap;
	/**
	 * Created on the first setBasicAuthentication call and never cleared, so its Authorization
	 * header goes with every later request on this instance.
	 */
	private HashMap<String, String> authMap;
	
	/**
	 * Running byte totals sent through publishProgress; the upload length comes from the clone
	 * methods and the download length from Content-Length.
	 */
	private long uploadProgress = 0;
	private long uploadBodyLength = 0;
	private long downloadProgress = 0;
	private long downloadBodyLength = 0;
	
	/**
	 * Task of the latest execute() call; updateUploadProgress, updateDownloadProgress and cancel
	 * all act on it.
	 */
	private AsyncTaskCallable asyncTaskCallable;


    /**
     * Tell onError which callbacks onPostExecute already began delivering, so no handler gets a
     * result or onComplete twice.
     */
    private boolean successCalled = false;
    private boolean failCalled = false;
    private boolean completeCalled = false;

    /**
     * When true the request methods only prepare state and leave the call to execute() to other
     * code in the package.
     */
    private boolean progressMultiManaged = false;

    /**
     * Busy flag set by each accepted request call and cleared only at the end of onPostExecute or
     * onError.
     */
    private boolean connectionBeingUsed = false;
    /**
     * Message of the exception handed to onFail when a request call arrives while the instance is
     * busy.
     */
    private String connectBeingUsedWarning = "AsyncConnection has not been released yet for reuse. Create a new AsyncConnection or wait for this one to be released.";
	
	
	/**
	 * POST with no headers and no body, since paramMap stays empty and isJSONparam is false. A
	 * call made while busy gets onFail at once on the calling thread with code 0, empty headers,
	 * an empty body and the busy warning, without onStart or onComplete, and leaves the running
	 * request's fields untouched.
	 */
	public void post(String link, final AsyncConnectionHandler connection){
	    if(connectionBeingUsed){
	        if(connection != null)
	            connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
	        return;
        }
        // Marked before any field changes; from here every other request call is rejected until
        // this request's callbacks finish.
        connectionBeingUsed = true;
        this.link = link;
        // Headers, JSON and parameters are replaced on every accepted call, so nothing from an
        // earlier request leaks into this one.
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = POST;
        
        this.listener = connection;
        this.fileListener = null;

		// With multi-managed progress the request is left prepared here and starts only when
		// execute() is called.
		if(!progressMultiManaged)
        	execute();
	}

	/**
	 * POST with form parameters. cloneParameters copies the map and sets uploadBodyLength, so
	 * later edits to the caller's map do not reach this request, though the value objects
	 * themselves are shared.
	 */
	public void post(String link, Parameters params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = POST;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}

    /**
     * POST with a JSON body; cloneJSONObject copies the top-level keys and sets uploadBodyLength
     * to the byte size of the JSON text.
     */
    public void post(String link, JSONObject params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
		this.paramMap = new Parameters();

        requestMethod = POST;

        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
			execute();
    }
    
    /**
     * POST with caller headers and form parameters; the header map is copied, so changes the
     * caller makes after this call are not sent.
     */
    public void post(String link, HashMap<String, String> headers, Parameters params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return; 
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);

        requestMethod = POST;

        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
			execute();
    }

    /**
     * POST with caller headers and a JSON body; the Content-Type header, if wanted, has to come
     * from those headers because executeRequest sets none.
     */
    public void post(String link, HashMap<String, String> headers, JSONObject params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
        this.paramMap = new Parameters();

        requestMethod = POST;

        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
			execute();
    }
	
	/**
	 * POST with no body whose response is written to the path the handler returns from
	 * onGetFileAbsolutePath instead of being kept in memory.
	 */
	public void post(String link, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = POST;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
	}

	/**
	 * File-handler POST with form parameters; a File or FileItem value among them switches the
	 * body to multipart in doInBackground.
	 */
	public void post(String link, Parameters params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = POST;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
	}

    /**
     * File-handler POST with a JSON body; the response goes to the file path the handler chooses.
     */
    public void post(String link, JSONObject params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
		this.paramMap = new Parameters();

        requestMethod = POST;

        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
			execute();
    }
    
    /**
     * File-handler POST with caller headers and form parameters, both copied at call time.
     */
    public void post(String link, HashMap<String, String> headers, Parameters params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return; 
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = POST;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
    }

    /**
     * File-handler POST with caller headers and a JSON body, both copied at call time.
     */
    public void post(String link, HashMap<String, String> headers, JSONObject params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
        this.paramMap = new Parameters();

        requestMethod = POST;

        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
			execute();
    }
	
	/**
	 * PUT with no headers and no body; rejection while busy and reset of the request fields follow
	 * the same rules as the POST methods.
	 */
	public void put(String link, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = PUT;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}

	/**
	 * PUT with form parameters; cloneParameters sets the upload total used by progress updates.
	 */
	public void put(String link, Parameters params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = PUT;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}

    /**
     * PUT with a JSON body whose total upload length is the byte size of the JSON text.
     */
    public void put(String link, JSONObject params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
		this.paramMap = new Parameters();

        requestMethod = PUT;

        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
			execute();
    }
    
    /**
     * PUT with caller headers and form parameters; files among the parameters make the body
     * multipart.
     */
    public void put(String link, HashMap<String, String> headers, Parameters params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = PUT;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
    }

    /**
     * PUT with caller headers and a JSON body.
     */
    public void put(String link, HashMap<String, String> headers, JSONObject params, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
        this.paramMap = new Parameters();

        requestMethod = PUT;

        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
			execute();
    }
	
	/**
	 * File-handler PUT with no body; the response is written to the handler's chosen file.
	 */
	public void put(String link, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = PUT;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
	}

	/**
	 * File-handler PUT with form parameters.
	 */
	public void put(String link, Parameters params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = PUT;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
	}

    /**
     * File-handler PUT with a JSON body.
     */
    public void put(String link, JSONObject params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
		this.paramMap = new Parameters();

        requestMethod = PUT;

        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
			execute();
    }
    
    /**
     * File-handler PUT with caller headers and form parameters.
     */
    public void put(String link, HashMap<String, String> headers, Parameters params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
		this.paramMap = cloneParameters(params);
        
        requestMethod = PUT;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
    }

    /**
     * File-handler PUT with caller headers and a JSON body.
     */
    public void put(String link, HashMap<String, String> headers, JSONObject params, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = true;
        this.paramJSON = new JSONObject();
        this.paramJSON = cloneJSONObject(params);
        this.paramMap = new Parameters();

        requestMethod = PUT;

        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
			execute();
    }
	
	/**
	 * GET sends no body; the parameter fields are emptied so doInBackground finds no file values
	 * and calls executeRequest.
	 */
	public void get(String link, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = GET;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}
    
    /**
     * GET with caller headers; the response body is collected into a byte array for onSucceed or
     * onFail.
     */
    public void get(String link, HashMap<String, String> headers, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = GET;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
    }
	
	/**
	 * GET whose response body is written to the file the handler names from the response
	 * Content-Type.
	 */
	public void get(String link, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = GET;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
	}
    
    /**
     * GET with caller headers whose response body goes to the handler's file.
     */
    public void get(String link, HashMap<String, String> headers, final FileAsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = GET;
        
        this.fileListener = connection;
        this.listener = null;

		if(!progressMultiManaged)
        	execute();
    }
	
	/**
	 * HEAD with no body and no extra headers; status and response headers reach the handler
	 * through onSucceed or onFail.
	 */
	public void head(String link, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = HEAD;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}
    
    /**
     * HEAD with caller headers.
     */
    public void head(String link, HashMap<String, String> headers, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = HEAD;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
    }
	
	/**
	 * DELETE with no body; executeRequest handles it without opening an output stream.
	 */
	public void delete(String link, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = DELETE;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}
    
    /**
     * DELETE with caller headers.
     */
    public void delete(String link, HashMap<String, String> headers, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = DELETE;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
    }
	
	/**
	 * OPTIONS with no body; the response headers are the usual result of interest and arrive in
	 * headerMap.
	 */
	public void options(String link, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = OPTIONS;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
	}
    
    /**
     * OPTIONS with caller headers.
     */
    public void options(String link, HashMap<String, String> headers, final AsyncConnectionHandler connection){
        if(connectionBeingUsed){
            if(connection != null)
                connection.onFail(0, new HashMap<String, String>(), new byte[0], new Exception(connectBeingUsedWarning));
            return;
        }
        connectionBeingUsed = true;
        this.link = link;
        this.headers = new HashMap<String, String>();
        this.headers = cloneHeaderMap(headers);
        isJSONparam = false;
        this.paramJSON = new JSONObject();
        this.paramMap = new Parameters();
        
        requestMethod = OPTIONS;
        
        this.listener = connection;
        this.fileListener = null;

		if(!progressMultiManaged)
        	execute();
    }
    
    /**
     * Returns this for chaining; parseResponse reads the setting, and it stays in force for later
     * requests.
     */
    public AsyncConnection setFollowProtocolShiftRedirects(boolean follow){
        followProtocolShiftRedirects = follow;
        return this;
    }
	
	/**
	 * Stores an Authorization value that setRequestProperties adds to every later request.
	 * Example: username u and password p join to u:p, whose Base64 form gives basic dTpw.
	 */
	public AsyncConnection setBasicAuthentication(String username, String password){
        if(authMap == null)
            authMap = new HashMap<String, String>();
        String usernamePassword = username + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; getBytes uses the
        // platform default charset.
        String basicAuth = "basic " + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP );
        authMap.put("Authorization", basicAuth);
        return this;
    }
    
    /**
     * Zero or a negative value turns the timeout off; the value is used only as the connect
     * timeout, and reading the response is not limited by it.
     */
    public AsyncConnection setTimeOut(int time_out_in_milliseconds){
        if(time_out_in_milliseconds <= 0){
            isTimeOutSet = false;
        }else{
            isTimeOutSet = true;
            time_out = time_out_in_milliseconds;
        }
        return this;
    }

	/**
	 * When set to true, later request calls store their state without starting; other code in the
	 * package must call execute().
	 */
	public AsyncConnection setProgressMultiManaged(boolean progressMultiManaged){
    	this.progressMultiManaged = progressMultiManaged;
		return this;
	}

    /**
     * Sends a non-multipart request on the calling thread: no body for GET, HEAD, DELETE and
     * OPTIONS, the JSON text when isJSONparam is set, otherwise a URL-encoded body from paramMap.
     * It sets no Content-Type itself, and any exception is stored in exception instead of being
     * thrown.
     */
    private void executeRequest(String requestMethod) {
        HttpURLConnection http_conn = null;
        // Reset before anything can throw, so a failure before a status arrives ends in onFail.
        this.succeeded = false;
        try {
            this.responseCode = 0;
            // Cleared per attempt so headers of an earlier run never reach this run's callbacks.
            this.headerMap = new HashMap<String, String>();
            this.uploadProgress = 0;

            final String charset = "UTF-8";
            
            URL url = new URL(this.link);
            
            http_conn = (HttpURLConnection) url.openConnection();

            if (isTimeOutSet)
                http_conn.setConnectTimeout(this.time_out);

            http_conn.setRequestMethod(requestMethod);
            
            http_conn.setUseCaches(false);

            boolean is_POST_or_PUT = requestMethod.equals(POST) || requestMethod.equals(PUT);

            http_conn.setDoInput(true);

            if (is_POST_or_PUT) {
                http_conn.setDoOutput(true);
                // Chunked streaming sends the body in 8192-byte chunks without knowing its length
                // or buffering it whole, which lets InputStreamItem values stream; it has to be
                // set before the connection opens.
                http_conn.setChunkedStreamingMode(8192);
            }

            // Headers must go on before getOutputStream or getResponseCode opens the connection,
            // because HttpURLConnection rejects setRequestProperty after connecting.
            setRequestProperties(http_conn);

            if (is_POST_or_PUT) {
                BufferedOutputStream outputStream = new BufferedOutputStream(http_conn.getOutputStream());
                // The writer and the raw byte writes share outputStream; the writer is flushed
                // before each raw write so text and bytes reach the wire in order.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

                if (isJSONparam) {
                    if (paramJSON == null)
                        paramJSON = new JSONObject();
                    // The JSON text is encoded with the platform default charset, the same one
                    // cloneJSONObject used to size it. Example: {"a":1} is 7 bytes, read in one
                    // pass that publishes 7 of 7.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(paramJSON.toString().getBytes());
                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        updateUploadProgress(bytesRead);
                    }
                    outputStream.flush();
                    inputStream.close();
                } else {
                    // For n entries, '&' follows entries 0 to n-2. With an empty map last_index is
                    // -1, the loop never runs and the body is empty. Example: a=1 and b=2 give
                    // a=1&b=2. Keys and values are URL-encoded, so "b c" and "2&3" give b+c=2%263.
                    int last_index = paramMap.size() - 1;
                    int index = 0;
                    for (Map.Entry entry : paramMap.entrySet()) {
                        String key = (String) entry.getKey();
                        Object entryValue = entry.getValue();
                        // A null value is sent as an empty value, for example a= for key a.
                        if (entryValue == null)
                            entryValue = "";

                        InputStream inputStream = null;
                        if (entryValue instanceof BytesItem) {
                            BytesItem bytesItem = (BytesItem) entryValue;
                            inputStream = new ByteArrayInputStream(bytesItem.getBytes());
                        } else if (entryValue instanceof InputStreamItem) {
                            InputStreamItem inputStreamItem = (InputStreamItem) entryValue;
                            inputStream = inputStreamItem.getInputStream();
                        } else {
                            // Other values go through String.valueOf and the default charset, so
                            // an Integer 42 is sent as the two bytes of 42.
                            inputStream = new ByteArrayInputStream(String.valueOf(entryValue).getBytes());
                        }

                        // Send name=
                        writer.append(URLEncoder.encode(key, charset));
                        writer.append("=");
                        // Flushing here pushes the encoded key and = into outputStream before the
                        // value bytes are written straight to it.
                        writer.flush();

                        byte[] buffer = new byte[8192];
                        int bytesRead = -1;
                        try {
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                // Read as ISO-8859-1, each byte is one char, which URLEncoder turns
                                // back into that byte or its %XX. Progress counts the value's bytes.
                                String bytes = new String(buffer, 0, bytesRead, "ISO-8859-1");
                                outputStream.write(URLEncoder.encode(bytes, "ISO-8859-1").getBytes("ISO-8859-1"));
                                updateUploadProgress(bytesRead);
                            }

                            outputStream.flush();
                        } finally {
                            // Closed once sent, or when sending fails, so an InputStreamItem's
                            // stream is consumed and closed by a single request.
                            inputStream.close();
                        }

                        // Send &
                        if (index < last_index) {
                            writer.append("&");
                            writer.flush();
                        }


                        // Increase index
                        index++;
                    }
                }
                writer.flush();
                // Closing the writer also closes the connection's output stream, which ends the
                // chunked body before the response is read.
                writer.close();
            }
            // parseResponse sets succeeded once a status is read, so any status code, including
            // 4xx and 5xx, reaches onSucceed with its code and body. It stays false when the
            // request could not be sent or no status arrived, and is cleared when the body cannot
            // be read or saved.
            parseResponse(http_conn);
        } catch (Exception ex) {
            // Stored for onFail; nothing is rethrown, so doInBackground always returns normally
            // from this call.
            this.exception = ex;
        }finally {
            if (http_conn != null) {
                try {
                    // Releases the connection; an error while disconnecting is ignored so it
                    // cannot replace the recorded result.
                    http_conn.disconnect();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Sends POST or PUT as multipart/form-data, one part per parameter, with File and FileItem
     * values as file parts and everything else as text parts. It shares the reset, header, error
     * and disconnect handling of executeRequest and hands the connection to parseResponse after
     * the closing boundary.
     */
    private void executeMultipartRequest() {
        HttpURLConnection http_conn = null;
        this.succeeded = false;
        try {
            this.responseCode = 0;
            this.headerMap = new HashMap<String, String>();
            this.uploadProgress = 0;

            final String LINE_FEED = "\r\n";
            final String charset = "UTF-8";
            // Boundary built from the current time in milliseconds; for example a clock value of
            // 12345 gives ===12345===.
            final String boundary = "===" + System. currentTimeMillis() + "===";
            
            URL url = new URL(this.link);
            
            http_conn = (HttpURLConnection)url.openConnection();

            if (isTimeOutSet)
                http_conn.setConnectTimeout(this.time_out);

            http_conn.setRequestMethod(requestMethod);
            
            http_conn.setUseCaches(false);

            http_conn.setDoOutput(true);
            http_conn.setDoInput(true);

            http_conn.setChunkedStreamingMode(8192);

            // Set before setRequestProperties, so a caller header with the key Content-Type
            // replaces this value and its boundary.
            http_conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            setRequestProperties(http_conn);
            
            BufferedOutputStream outputStream = new BufferedOutputStream(http_conn.getOutputStream());
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
                    
            // Parts are written in the map's iteration order, each followed by CRLF.
            for (Map.Entry entry : paramMap.entrySet()) {
                String key = (String)entry.getKey();
                Object entryValue = entry.getValue();
                if (entryValue == null)
                    entryValue = "";

                File file = null;
                FileItem fileItem = null;
                boolean isFile = false;
                // Only a File or FileItem value becomes a file part; a null value was already
                // turned into an empty string and becomes an empty text part.
                if (entryValue instanceof File) {
                    isFile = true;
                    file = (File) entryValue;
                } else if (entryValue instanceof FileItem) {
                    isFile = false;
                    fileItem = (FileItem) entryValue;
                } else {
                    isFile = false;
                }

                if (isFile || fileItem != null) {
                    String fileName = "";
                    if (isFile)
                        fileName = file.getName();
                    else
                        fileName = fileItem.getFileName();
                    
                    // Each file part is: boundary line, disposition with field and file name,
                    // guessed content type (application/octet-stream when none is known), binary
                    // transfer encoding, blank line, raw bytes, then CRLF.
                    String contentType = URLConnection.guessContentTypeFromName(fileName);
                    writer.append("--").append(boundary).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
                    writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(LINE_FEED);
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                    writer.append(LINE_FEED);
                    writer.flush(); 

                    InputStream inputStream = null;
                    // A plain File is read from disk; a FileItem is read from its stream when it
                    // has one and from its byte array otherwise.
                    if (isFile)
                        inputStream = new BufferedInputStream(new FileInputStream(file));
                    else if (fileItem.hasStream())
                        inputStream = fileItem.getInputStream();
                    else
                        inputStream = new ByteArrayInputStream(fileItem.getBytes());
                    
                    try {
                        // A null stream from a FileItem gives a file part with no content instead
                        // of an error.
                        if(inputStream != null){
                            byte[] buffer = new byte[8192];
                            int bytesRead = -1;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                                updateUploadProgress(bytesRead);
                            }
                        }
                        // Flush errors are ignored at this point so the input stream is still
                        // closed in the finally block.
                        try{
                            outputStream.flush();
                        }catch (Exception e){}
                    } finally {
                        try{
                            if(inputStream != null)
                                inputStream.close();
                        }catch (Exception e){}
                    }
                    

                    // This CRLF ends the part's content so the next boundary line starts on its
                    // own line.
                    writer.append(LINE_FEED);
                    writer.flush(); 
                }else{

                    InputStream inputStream = null;
                    // Text values are converted as in the URL-encoded path but written as raw
                    // bytes, without any encoding.
                    if (entryValue instanceof BytesItem) {
                        BytesItem bytesItem = (BytesItem) entryValue;
                        inputStream = new ByteArrayInputStream(bytesItem.getBytes());
                    } else if (entryValue instanceof InputStreamItem) {
                        InputStreamItem inputStreamItem = (InputStreamItem) entryValue;
                        inputStream = inputStreamItem.getInputStream();
                    } else {
                        inputStream = new ByteArrayInputStream(String.valueOf(entryValue).getBytes());
                    }
                    
                    // For a=1 the part reads --B, then Content-Disposition: form-data; name="a",
                    // then Content-Type: text/plain; charset=UTF-8, a blank line, and 1, each line
                    // ended by CRLF.
                    writer.append("--").append(boundary).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_FEED);
                    // Every text part declares UTF-8, while String.valueOf values are encoded with
                    // the default charset, which is UTF-8 on Android.
                    writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
                    writer.append(LINE_FEED);
                    writer.flush();

                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    try {
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            updateUploadProgress(bytesRead);
                        }

                        try{
                            outputStream.flush();
                        }catch (Exception e){}
                    } finally {
                        try{
                            inputStream.close();
                        }catch (Exception e){}
                    }

                    writer.append(LINE_FEED);
                    writer.flush();
                }
            }
            // The last part's CRLF begins the closing delimiter "--boundary--", which ends the
            // body. Closing the writer completes the chunked stream.
            writer.append("--").append(boundary).append("--").append(LINE_FEED);
            writer.flush();
            writer.close();

            parseResponse(http_conn);
        } catch (Exception ex) {
            this.exception = ex;
        }finally {
            if (http_conn != null) {
                try {
                    http_conn.disconnect();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Copies the top-level keys of a JSON body and sets uploadBodyLength to the byte size of its
     * text, then reports it through onUploadBodyLengthSet. Nested objects and arrays are put as
     * returned by get, and a key whose copy throws is skipped.
     */
    private JSONObject cloneJSONObject(JSONObject jsonObject) {
        this.uploadBodyLength = 0;
        // The upload counters belong to the new request, so they are reset before its length is
        // measured.
        this.uploadProgress = 0;

        JSONObject obj = new JSONObject();

        // names() is null for an object without keys
        if(jsonObject == null || jsonObject.names() == null || jsonObject.names().length() == 0) {
            onUploadBodyLengthSet(uploadBodyLength);
            return obj;
        }

        // Example: {"name":"x"} is 12 bytes, the same bytes executeRequest will send, so progress
        // can reach 12 of 12.
        this.uploadBodyLength = jsonObject.toString().getBytes().length;
        for (int i = 0; i < jsonObject.names().length(); i++)
        {
            try {
                String key = jsonObject.names().getString(i);
                Object value = jsonObject.get(key);
                obj.put(key, value);
            } catch (Exception e) { }
        }

        onUploadBodyLengthSet(uploadBodyLength);
        return obj;
    }

    /**
     * Copies each header pair into a new map; null or empty input gives an empty map, so the
     * headers field is never null.
     */
    private HashMap<String, String> cloneHeaderMap(HashMap<String, String> hashMap) {
        HashMap<String, String> map = new HashMap<String, String>();

        if(hashMap == null || hashMap.size() == 0) {
            return map;
        }

        for (Map.Entry entry : hashMap.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            map.put(key, value);
        }
        return map;
    }

    /**
     * Copies the parameter map and sums an expected upload length, then reports it through
     * onUploadBodyLengthSet. The sum counts value bytes only, not keys, separators or multipart
     * headers. Example: "hello" plus a 1000-byte File give 5 + 1000 = 1005.
     */
    private Parameters cloneParameters(Parameters hashMap) {
        this.uploadBodyLength = 0;
        this.uploadProgress = 0;

        Parameters map = new Parameters();

        if(hashMap == null || hashMap.size() == 0) {
            onUploadBodyLengthSet(uploadBodyLength);
            return map;
        }

        for (Map.Entry entry : hashMap.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            map.put(key, value);

            // A null value is copied but adds nothing, matching the empty value that gets sent for
            // it.
            if (value == null) {
                continue;
            }

            if (value instanceof File) {
                // File.length() is 0 for a file that does not exist.
                uploadBodyLength += ((File) value).length();
            } else if (value instanceof FileItem) {
                FileItem fileItem = (FileItem) value;
                uploadBodyLength += fileItem.getLength();
            } else if (value instanceof BytesItem) {
                BytesItem bytesItem = (BytesItem) value;
                uploadBodyLength += bytesItem.getLength();
            } else if (value instanceof InputStreamItem) {
                InputStreamItem inputStreamItem = (InputStreamItem) value;
                uploadBodyLength += inputStreamItem.getLength();
            } else {
                // Plain values are measured as they will be encoded; Integer 42 adds 2.
                uploadBodyLength += String.valueOf(value).getBytes().length;
            }
        }
        onUploadBodyLengthSet(uploadBodyLength);
        return map;
    }

    /**
     * Empty hook, called on the thread that made the request call, before execute, once the
     * expected upload length is known; code in the package can override it.
     */
    void onUploadBodyLengthSet(long length) { }

    /**
     * Empty hook, called from parseResponse during doInBackground with the Content-Length, which
     * is -1 when the server sends none.
     */
    void onDownloadBodyLengthSet(long length) { }

    /**
     * Copies the request's headers onto the connection, then the stored authentication headers.
     */
    private void setRequestProperties(HttpURLConnection http_conn) {
        for (Map.Entry entry : headers.entrySet())
        {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            http_conn.setRequestProperty(key, value);
        }
        // Applied after headers, so the stored Authorization replaces a caller header with exactly
        // the same key.
        if(authMap != null && authMap.size() > 0){
            for (Map.Entry entry : authMap.entrySet())
            {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                http_conn.setRequestProperty(key, value);
            }
        }
    }

    /**
     * Reads the status, headers and body of the response and stores them in fields for the
     * callbacks. It may follow redirects on new connections, picks the normal or error stream by
     * status, and copies the body into memory or into the handler's file while publishing download
     * progress.
     */
    private void parseResponse(HttpURLConnection http_conn) throws Exception {
        // getResponseCode opens the connection when nothing has opened it yet, which is the case
        // for GET, HEAD, DELETE and OPTIONS, and throws when no status arrives, leaving succeeded
        // false.
        responseCode = http_conn.getResponseCode();
        succeeded = true;

        Map<String, List<String>> headers = http_conn.getHeaderFields();

        // HttpURLConnection lists the status line under a null key, which HashMap accepts. For a
        // repeated header such as several Set-Cookie lines, only the first value is kept.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (value != null && value.size() > 0) {
                headerMap.put(key, value.get(0));
            }
        }

        // HttpURLConnection's own redirect handling does not switch between http and https, so
        // this loop opens each Location itself.
        if (followProtocolShiftRedirects) {
            while (responseCode == 302 || responseCode == 301 || responseCode == 303) {
                String location = http_conn.getHeaderField("Location");
                String cookies = http_conn.getHeaderField("Set-Cookie");

                // The previous connection is released before the next one is opened.
                http_conn.disconnect();
                // The new connection uses the default GET method and gets none of the caller's
                // headers, the auth header or the timeout, and headerMap keeps the first
                // response's headers.
                http_conn = (HttpURLConnection) new URL(location).openConnection();
                http_conn.setUseCaches(false);

                // Passes the value returned for Set-Cookie on as the Cookie header of the next
                // request.
                http_conn.setRequestProperty("Cookie", cookies);
                http_conn.addRequestProperty("Referer", "www.google.com");

                // The loop ends on any status other than 301, 302 or 303; responseCode and the
                // body then come from that last connection.
                responseCode = http_conn.getResponseCode();
            }
        }

        BufferedInputStream inputStream = null;
        // Only 2xx statuses read the normal stream. Every other status reads the error stream,
        // empty when there is none, and records the status message as the exception.
        if(responseCode >= 200 && responseCode < 300){
            inputStream = new BufferedInputStream(http_conn.getInputStream());
        }else{
            String error = http_conn.getResponseMessage();
            if(error == null)
                error = "";
            // Example: a 404 whose message is Not Found records an Exception with that message,
            // yet onSucceed still runs with code 404 because succeeded is already true.
            exception = new Exception(error);
            InputStream errorStream = http_conn.getErrorStream();
            inputStream = new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
        }

        downloadProgress = 0;
        // getContentLength gives -1 when no length is known, so progress totals can be -1.
        downloadBodyLength = http_conn.getContentLength();
        onDownloadBodyLengthSet(downloadBodyLength);
        // Publishes 0 of the total so handlers learn the expected length before any body bytes
        // arrive.
        updateDownloadProgress(downloadProgress);
        OutputStream outputStream = null;
        File file = null;
        // The file listener chooses the target path from the response Content-Type. If the path is
        // null or the file cannot be opened, outputStream stays null, the body is not read and the
        // request fails with that exception.
        if (fileListener != null) {
            String filePath = fileListener.onGetFileAbsolutePath(http_conn.getContentType());
            try {
                file = new File(filePath);
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (Exception ex) {
                succeeded = false;
                exception = ex;
            }
        } else {
            outputStream = new ByteArrayOutputStream();
        }
        if(outputStream != null) {
            int bytesRead = -1;
            byte[] buff = new byte[8192];
            try {
                // A read error ends the copy and fails the request with that exception. The bytes
                // received so far are kept as the response.
                while ((bytesRead = inputStream.read(buff)) != -1) {
                    outputStream.write(buff, 0, bytesRead);
                    updateDownloadProgress(bytesRead);
                }
            } catch (Exception e) {
                succeeded = false;
                exception = e;
            }
            try {
                // The file stream is flushed and closed so the file is complete before onSucceed
                // runs; the in-memory stream needs no close.
                if (!(outputStream instanceof ByteArrayOutputStream)) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) { }
        }
        try {
            inputStream.close();
        } catch (Exception e) { }
        // The caller disconnects only the first connection; after a redirect this is another one.
        http_conn.disconnect();

        // Only the field for the active handler kind is set; for a file handler response stays
        // null and onPostExecute fills in an empty array when needed.
        if (fileListener != null) {
            fileResponse = file;
        } else {
            if (outputStream instanceof ByteArrayOutputStream){
                response = ((ByteArrayOutputStream) outputStream).toByteArray();
            }
        }
    }
    
    /**
     * Begins execution of this {@code AsyncConnection}.
     */
    void execute(){
        // A fresh task is created for each run, bound to the main looper. cancel() acts on the
        // latest one. What the previous run received and reported is cleared here, since
        // onError can run before onPreExecute and executeRequest, or without them for a task
        // cancelled before it starts.
        successCalled = failCalled = completeCalled = false;
        responseCode = 0;
        headerMap = new HashMap<String, String>();
        response = null;
        this.asyncTaskCallable = new AsyncTaskCallable(Looper.getMainLooper());
		this.asyncTaskCallable.execute();
    }
    
    /**
     * Attempts to stop execution of this {@code AsyncConnection}.
     */
    public void cancel(){
        // Before the first execute() there is no task, and the call does nothing.
        if(this.asyncTaskCallable != null)
            this.asyncTaskCallable.cancel();
    }
	
	/**
	 * Update progress of this {@code AsyncConnection}'s upload to any set listener.
	 *
	 * @param bytesRead the bytes read since last update
	 */
	void updateUploadProgress(long bytesRead) { 
		// Accumulates across all parts and values of one body; the clone methods and both execute
		// methods reset it.
		uploadProgress += bytesRead;
	    if(listener != null || fileListener != null){
			// The payload is a tag, bytes so far and the expected total, the layout
			// onProgressUpdate unpacks. Example: a 20000-byte file read as 8192, 8192 and 3616
			// bytes publishes 8192, 16384 and 20000 of 20000.
			asyncTaskCallable.publishProgress("upload_progress", uploadProgress, uploadBodyLength);
	    }
	}
	
	/**
	 * Update progress of this {@code AsyncConnection}'s download to any set listener.
	 *
	 * @param bytesRead the bytes read since last update
	 */
	void updateDownloadProgress(long bytesRead) { 
		// Same counting for the response body; the total is the Content-Length, or -1 when
		// unknown.
		downloadProgress += bytesRead;
	    if(listener != null || fileListener != null){
			// One update per read, so the number of updates follows how the stream returns data,
			// not the buffer size alone.
			asyncTaskCallable.publishProgress("download_progress", downloadProgress, downloadBodyLength);
	    }
	}
    
    /**
     * Executes on completion after calling either the {@code onSucceed} or {@code onFail} callback methods.
     * <p>This method is implemented with no code and should be overridden to perform operations after 
     * {@code AsyncConnection} completion.</p>
     */
    void onComplete(){ }
	
	/**
	 * Task that drives one run: onPreExecute starts the handlers, doInBackground sends the
	 * request, onProgressUpdate forwards progress, and onPostExecute or onError delivers the
	 * result and releases the instance.
	 */
	class AsyncTaskCallable extends ConnectionAsyncTask {
		AsyncTaskCallable(Looper looper) {
			super(looper);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
            successCalled = false;
            failCalled = false;
            completeCalled = false;
			// A throwing onStart is recorded in exception and does not stop the request.
			try {
				if (fileListener != null) {
					fileListener.onStart();
				}
				if (listener != null) {
					listener.onStart();
				}
			} catch (Exception ex) {
                exception = ex;
			}
		}

		/**
		 * The input argument is unused; all request data comes from the outer instance's fields
		 * set by the request methods.
		 */
		@Override
        public void doInBackground(Object input) {
            try{
                boolean is_multipart = false;
                // Any File or FileItem value, even next to plain values, makes the whole body
                // multipart; JSON requests have an empty paramMap and never take this path.
                for(Object value : paramMap.values()){
                    if(value != null && (value instanceof File || value instanceof FileItem)){
                        is_multipart = true;
                        break;
                    }
                }

                // Only POST and PUT carry a body; the other methods always go to executeRequest,
                // which sends none.
                switch (requestMethod){
                    case POST:
                    case PUT:
                        if(is_multipart){
                            executeMultipartRequest();
                        }else{
                            executeRequest(requestMethod);
                        }
                        break;
                    default:
                        executeRequest(requestMethod);
                        break;
                }
            }catch (Exception ex){
                // Both execute methods catch their own exceptions, so this holds errors from the
                // scan or the switch itself.
                exception = ex;
            }
		}
		
		/**
		 * Payloads with fewer than three values are ignored; each handler call is guarded so a
		 * throwing handler neither stops the other nor ends the task.
		 */
		@Override
		public void onProgressUpdate(Object... progress){
			super.onProgressUpdate(progress);
            try {
			if(progress.length >= 3){
				String type = (String)progress[0];
				if(type.equals("upload_progress")){
					// Values arrive boxed as Long from publishProgress and are unboxed by these
					// casts.
					long uploaded = (long)progress[1];
					long total = (long)progress[2];
                    if(fileListener != null){
                        try {
                            fileListener.onUploadProgressUpdate(uploaded, total);
                        }catch (Exception ex){ }
                    }
                    if (listener != null){
                        try {
                            listener.onUploadProgressUpdate(uploaded, total);
                        } catch (Exception ex){ }
                    }
				}else if(type.equals("download_progress")){
					long uploaded = (long)progress[1];
					long total = (long)progress[2];
                    if(fileListener != null){
                        try {
                            fileListener.onDownloadProgressUpdate(uploaded, total);
                        }catch (Exception ex){ }
                    }
                    if (listener != null){
                        try {
                            listener.onDownloadProgressUpdate(uploaded, total);
                        } catch (Exception ex){ }
                    }
				}
			}
            }catch (Exception ex){}
		}
		
		/**
		 * Delivers the result in a fixed order: onSucceed or onFail, each handler's onComplete,
		 * the instance's own onComplete, and finally the busy flag is cleared. Because the flag
		 * clears last, a request call made from inside any of these callbacks is rejected with the
		 * busy warning.
		 */
		@Override
        public void onPostExecute() {
            super.onPostExecute();
            if (succeeded) {
                // Set before the handler call, so onError will not add onFail or a second result
                // afterwards.
                successCalled = true;
                if (fileListener != null){
                    // Null results are replaced so handlers never receive null for the file or the
                    // body.
                    if(fileResponse == null)
                        fileResponse = new File("");
                    fileListener.onSucceed(responseCode, headerMap, fileResponse);
                }
                if (listener != null){
                    if(response == null)
                        response = new byte[0];
                    listener.onSucceed(responseCode, headerMap, response);
                }
            } else {
                failCalled = true;
                // On failure responseCode is 0 when no status arrived and otherwise the received
                // code, and the body holds whatever was read.
                if(response == null)
                    response = new byte[0];
                // When nothing recorded an error, an Exception without a message is passed.
                if(exception == null)
                    exception = new Exception();
                if (fileListener != null){
                    fileListener.onFail(responseCode, headerMap, response, exception);
                }
                if (listener != null) {
                    listener.onFail(responseCode, headerMap, response, exception);
                }
            }
            completeCalled = true;
            if(fileListener != null){
               fileListener.onComplete();
            }
            if(listener != null){
                listener.onComplete();
            }
            onComplete();
            // Cleared only after every callback has run, so the instance can accept the next
            // request.
            connectionBeingUsed = false;
        }

        /**
         * Completes a run that ended through the task's error path with errorMessage. If neither
         * onSucceed nor onFail was begun, the handlers get onFail; if onComplete was not begun,
         * they and the instance's own hook get onComplete.
         */
        @Override
        public void onError(String errorMessage){
            super.onError(errorMessage);
            if(!successCalled && !failCalled) {
                if (response == null)
                    response = new byte[0];
                // Replaces any earlier exception with one carrying errorMessage, so this message
                // is what onFail reports.
                exception = new Exception(errorMessage);
                if (fileListener != null) {
                    fileListener.onFail(responseCode, headerMap, response, exception);
                }
                if (listener != null) {
                    listener.onFail(responseCode, headerMap, response, exception);
                }
            }
            if(!completeCalled) {
                if (fileListener != null) {
                    fileListener.onComplete();
                }
                if (listener != null) {
                    listener.onComplete();
                }
                onComplete();
            }
            // Cleared whether or not callbacks ran here, so the instance becomes reusable after an
            // error.
            connectionBeingUsed = false;
        }
	}
}
