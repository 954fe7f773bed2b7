/*
 * Wraps a legacy service client to send CGI-style GET and POST requests and turn their text
 * responses into JSON objects for a CGIRequestListener. Each request method passes the path,
 * parameters, timeouts and an optional header delegate to the client that the constructor obtains
 * from the factory. It adds a listener that hands the client's error, status and body to one of
 * two parsers. Both parsers reject errors, statuses other than 200, null bodies and bodies under
 * 32 characters, then drop the last 32 characters and parse the rest as JSON. The general parser
 * delivers the whole object, while parseCGIResponse delivers its result member or that member's
 * "0" entry.
 */
package com.garbelix.operations.migrate.service.request.cgi;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.request.general.ILegacyServiceClient;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.factory.Factory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIService implements ICGIService {
    public static final String TAG = "CGIService";

    /**
     * Created once per instance by the factory and shared by every request this instance sends.
     */
    private ILegacyServiceClient service = null;
    
    public CGIService() {
    	service = Factory.serviceFactory().createService();
    }
    /**
     * Returns null instead of throwing when the key is missing or its value is not a JSON object.
     * A missing level of the response therefore reaches the sink as a null object paired with a
     * no-error exception.
     */
    private JSONObject getJSONObject(String key, JSONObject object) {
        JSONObject subObject;
        try {
            subObject = object.getJSONObject(key);

        } catch (Exception e) {
            Log.e(TAG, "", e);
            subObject = null;
        }
        return subObject;
    }

    /**
     * Used by the overloads that take no flatStruct flag, including the defaults with 15000
     * timeouts. On success the sink receives the whole parsed object and the untrimmed response
     * string.
     */
    private void parseCGIGeneralResponse(GPCException e, Integer statusCode, String responseString, final CGIRequestListener sink) {

        // An upstream error is forwarded unchanged, so the checks below run only when the request
        // itself succeeded.
        if (e.isOccurred()) {
            sink.onCGIRequestFinished(e, null, responseString);
            return;
        }

        // Any status other than 200, including other 2xx codes, ends with error 6000.
        if (!statusCode.equals(200)) {
            Log.e(TAG, "The response status code is " + statusCode + "but not HttpStatus.SC_OK");
            sink.onCGIRequestFinished(GPCException.exception("6000"), null, responseString);
            return;
        }

        if (responseString == null) {
            Log.e(TAG, "Can not read response content");
            sink.onCGIRequestFinished(GPCException.exception("5001"), null, responseString);
            return;
        }

        // Example: a 40-character response keeps its first 8 characters for parsing.
        int length = responseString.length();
        // A body of exactly 32 characters passes this check but leaves an empty string, which then
        // fails JSON parsing and ends with 5001 below.
        if (length < 32) {
            Log.e(TAG, "The length of response content is invalid. Actual length is: " + length);
            sink.onCGIRequestFinished(GPCException.exception("5001"), null, responseString);
            return;
        }

        // The last 32 characters of the response are not part of the JSON payload
        String trimmed = responseString.substring(0, length - 32);
        Log.i(TAG, "CGIGeneralPostRequest result:" + trimmed);

        // A parse failure reports 5001 together with the untrimmed text, the same as the length
        // check.
        try {
            JSONObject jsonObject = new JSONObject(trimmed);
            sink.onCGIRequestFinished(GPCException.noneException(), jsonObject, responseString);
        } catch (JSONException e1) {
            Log.e(TAG, "", e1);
            sink.onCGIRequestFinished(GPCException.exception("5001"), null, responseString);
        }
    }
    /**
     * Differs from the general parser in three ways. An upstream error is also logged with the
     * body, and a null body maps to 5000 rather than 5001. On success the sink receives the
     * trimmed string and a sub-object instead of the whole object.
     */
    private void parseCGIResponse(GPCException e, Integer statusCode, String responseString, final boolean flatStruct, final CGIRequestListener sink) {
        if (e.isOccurred()) {
            Log.e("CGIPostRequest", "CGIPostRequest failed responseString:" + responseString);
            sink.onCGIRequestFinished(e, null, responseString);
            return;
        }

        if (!statusCode.equals(200)) {
            Log.e(TAG, "The response status code is " + statusCode + "but not HttpStatus.SC_OK");
            sink.onCGIRequestFinished(GPCException.exception("6000"), null, responseString);
            return;
        }

        if (responseString == null) {
            Log.e(TAG, "Can not read response content");
            sink.onCGIRequestFinished(GPCException.exception("5000"), null, responseString);
            return;
        }

        int length = responseString.length();
        if (length < 32) {
            Log.e(TAG, "The length of response content is invalid. Actual length is: " + length);
            sink.onCGIRequestFinished(GPCException.exception("5001"), null, responseString);
            return;
        }

        // The last 32 characters of the response are not part of the JSON payload
        String trimmed = responseString.substring(0, length - 32);
        Log.i(TAG, "result:" + trimmed);

        try {
            JSONObject jsonObject = new JSONObject(trimmed);

            // flatStruct chooses the depth: true yields result, false yields result["0"]. For
            // {"result":{"0":{"k":1}}} these are {"0":{"k":1}} and {"k":1}. A missing level gives
            // null with no error.
            if (flatStruct) {
                JSONObject subObject = getJSONObject("result", jsonObject);
                sink.onCGIRequestFinished(GPCException.noneException(), subObject, trimmed);
            } else {
                JSONObject sub_object1 = getJSONObject("result", jsonObject);

                JSONObject sub_object2 = null;
                if (sub_object1 != null) {
                    sub_object2 = getJSONObject("0", sub_object1);
                }

                sink.onCGIRequestFinished(GPCException.noneException(), sub_object2, trimmed);
            }
        } catch (JSONException e1) {
            Log.e(TAG, "", e1);
            sink.onCGIRequestFinished(GPCException.exception("5001"), null, responseString);
        }
    }

    /**
     * Sends the response through parseCGIResponse, unlike the overload without a flatStruct flag,
     * which uses the general parser.
     */
    public void get(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                    final boolean flatStruct, HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
        service.getRequest(path, parameters, connectTimeout, readTimeout, headersDelegate, new ILegacyServiceClient.GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(GPCException e, Integer statusCode, String responseString) {
                parseCGIResponse(e, statusCode, responseString, flatStruct, sink);
            }
        });
    }
    
    /**
     * Sets flatStruct to false, so the sink receives result["0"].
     */
    @Override
    public void getWithUnflatStruct(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
    		HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
    	get(path, parameters, connectTimeout, readTimeout, false, headersDelegate, sink);
    }
    
    public void post(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                     final boolean flatStruct, HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
        service.postRequest(path, parameters, connectTimeout, readTimeout, headersDelegate, new ILegacyServiceClient.GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(GPCException e, Integer statusCode, String responseString) {

                parseCGIResponse(e, statusCode, responseString, flatStruct, sink);
            }
        });
    }
    
    @Override
    public void postWithFlatStruct(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
	                               HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
	    // Sets flatStruct to true, so the sink receives result itself.
	    post(path, parameters, connectTimeout, readTimeout, true, headersDelegate, sink);
    }

    /**
     * Uses 15000 for both the connect and read timeouts and null for the header delegate. The call
     * resolves to the overload that takes a header delegate, so the response goes through
     * parseCGIGeneralResponse.
     */
    @Override
    public void get(String path, HashMap<String, String> parameters, CGIRequestListener sink) {
        get(path, parameters, 15000, 15000, null, sink);
    }

    @Override
    public void post(String path, HashMap<String, String> parameters, CGIRequestListener sink) {
        post(path, parameters, 15000, 15000, null, sink);
    }
    
    @Override
    public void get(String path, HashMap<String, String> parameters, 
    		HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
    	get(path, parameters, 15000, 15000, headersDelegate, sink);
    }

    @Override
    public void post(String path, HashMap<String, String> parameters, 
    		HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
    	post(path, parameters, 15000, 15000, headersDelegate, sink);
    }
    
    /**
     * Sends the same request as the flatStruct get, but parseCGIGeneralResponse parses the
     * response as a whole.
     */
    @Override
    public void get(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout, HTTPRequestHeadersDelegate headersDelegate,
	    final CGIRequestListener sink) {
    	
        service.getRequest(path, parameters, connectTimeout, readTimeout, headersDelegate, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException e, Integer statusCode, String responseString) {
            	parseCGIGeneralResponse(e, statusCode, responseString, sink);
            }
        });	
    }
    
    @Override
    public void post(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout, 
    		HTTPRequestHeadersDelegate headersDelegate, final CGIRequestListener sink) {
    	
        // Mirrors the general get; parsing happens inside the listener whenever the legacy client
        // invokes it.
        service.postRequest(path, parameters, connectTimeout, readTimeout, headersDelegate, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException e, Integer statusCode, String responseString) {
            	parseCGIGeneralResponse(e, statusCode, responseString, sink);
            }
        });	
    }
}
