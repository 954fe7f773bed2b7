/*
 * Sends GET and POST requests through a legacy service client and turns each reply into a
 * JSONObject for a CGIRequestListener. Every request ends in one of two parsers.
 * parseCGIGeneralResponse hands over the whole JSON body. parseCGIResponse unwraps the body under
 * "result", either directly (flat) or through "result" then "0" (unflat). Both parsers check, in
 * order, the transport error, the 200 status, a null body and a minimum length, then cut 32
 * trailing characters before parsing. Overloads without a flatStruct flag, including the short
 * ones that fill in 15000 for both timeouts, use the general parser; getWithUnflatStruct and
 * postWithFlatStruct use the unwrapping one.
 */
package com.garbelix.sdk.service.request.cgi;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.factory.Factory;
import com.garbelix.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIService implements ICGIService{

    public static final String TAG = "CGIService";
    /**
     * Client obtained once in the constructor and shared by every request this instance sends.
     */
    private ILegacyServiceClient service;

    public CGIService() {
        service = Factory.serviceFactory().createService();
    }

    /**
     * Returns null, after logging, when the key is missing or its value is not an object, so
     * callers treat null as "not present" instead of catching an exception.
     */
    private JSONObject getJSONObject(String key, JSONObject parentJsonObj) {
        try {
            return parentJsonObj.getJSONObject(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Each failing check reports to the listener and returns, so the listener is called once per
     * response; the raw, unstripped response string is passed along in every branch.
     */
    private void parseCGIGeneralResponse(GPCException gpcException, Integer responseCode, String responseStr, CGIRequestListener cgiRequestListener){

        if (gpcException.isOccurred()) {
            cgiRequestListener.onCGIRequestFinished(gpcException, null, responseStr);
            return;
        }

        // Any status other than 200, including other 2xx codes, is reported as 6000 with no parsed
        // object.
        if (responseCode != 200) {
            LogUtils.e(TAG, "The response status code is " + responseCode +"but not HttpStatus.SC_OK");
            cgiRequestListener.onCGIRequestFinished(GPCException.exception("6000"), null, responseStr);
            return;
        }

        if (responseStr == null) {
            LogUtils.e(TAG, "Can not read response content");
            cgiRequestListener.onCGIRequestFinished(GPCException.exception("5001"), null, responseStr);
            return;
        }

        // The response content carries 32 trailing characters that are not part of the JSON body
        if (responseStr.length() < 32) {
            LogUtils.e(TAG, "The length of response content is invalid. Actual length is: " + responseStr.length());
            cgiRequestListener.onCGIRequestFinished(GPCException.exception("5001"), null, responseStr);
            return;
        }

        // Strip the trailing 32 characters from the response content
        String resultStr = responseStr.substring(0, responseStr.length() - 32);

        // Parse response string to JSONObject
        LogUtils.i(TAG, "CGIGeneralPostRequest result:" + resultStr);
        try {
            // Any JSON object is accepted here, and the whole object, not a nested field, goes to
            // the listener.
            JSONObject result = new JSONObject(resultStr);

            cgiRequestListener.onCGIRequestFinished(GPCException.noneException(), result, responseStr);
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            cgiRequestListener.onCGIRequestFinished(GPCException.exception("5001"), null, responseStr);
        }
    }

    // Flat responses deliver the data directly under "result";
    // unflat responses nest it under "result" -> "0".
    private void parseCGIResponse(GPCException error, Integer responseCode, String responseStr, boolean flatStruct, CGIRequestListener listener) {
        // Same order of checks as parseCGIGeneralResponse, but a null body is reported as 5000
        // instead of 5001, and on success the listener receives the stripped string instead of the
        // raw one.
        if (error.isOccurred()) {
            LogUtils.e("CGIPostRequest", "CGIPostRequest failed responseString:" + responseStr);
            listener.onCGIRequestFinished(error, null, responseStr);
            return;
        }
        if (responseCode != 200) {
            LogUtils.e(TAG, "The response status code is " + responseCode + "but not HttpStatus.SC_OK");
            listener.onCGIRequestFinished(GPCException.exception("6000"), null, responseStr);
            return;
        }
        if (responseStr == null) {
            LogUtils.e(TAG, "Can not read response content");
            listener.onCGIRequestFinished(GPCException.exception("5000"), null, responseStr);
            return;
        }

        // The response content carries 32 trailing characters that are not part of the JSON body
        if (responseStr.length() < 32) {
            LogUtils.e(TAG, "The length of response content is invalid. Actual length is: " + responseStr.length());
            listener.onCGIRequestFinished(GPCException.exception("5001"), null, responseStr);
            return;
        }

        // Strip the trailing 32 characters from the response content
        String result = responseStr.substring(0, responseStr.length() - 32);
        LogUtils.i(TAG, "result:" + result);

        // Transfer response string to JSONObject
        try {
            JSONObject rootObj = new JSONObject(result);
            // A missing "result" object still counts as success: the listener gets noneException
            // together with a null object.
            if(flatStruct) {
                JSONObject flatResult = getJSONObject("result", rootObj);
                listener.onCGIRequestFinished(GPCException.noneException(), flatResult, result);
            } else {
                // Unflat example: {"result":{"0":{"id":1}}} delivers {"id":1}; if either "result"
                // or "0" is missing, the delivered object is null, again with noneException.
                JSONObject resultObj = getJSONObject("result", rootObj);
                if(resultObj != null) {
                    resultObj = getJSONObject("0", resultObj);
                }
                listener.onCGIRequestFinished(GPCException.noneException(), resultObj, result);
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            // On a parse failure the raw, unstripped string is returned, unlike the success
            // branches.
            listener.onCGIRequestFinished(GPCException.exception("5001"), null, responseStr);
        }
    }

    /**
     * The flag is final so the anonymous callback can read it and pass it to parseCGIResponse
     * along with the client's error, status and body.
     */
    public void get(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT,
                    final boolean flatStruct, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener ) {
        service.getRequest(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, headers, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException e, Integer code, String response) {
                parseCGIResponse(e, code, response, flatStruct, listener);
            }
        });
    }


    /**
     * Always unflat, so the listener receives the object found under "result" then "0".
     */
    @Override
    public void getWithUnflatStruct(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener) {
        get(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, false, headers, listener);
    }


    public void post(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT,
                     final boolean flatStruct, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener ) {
        service.postRequest(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, headers, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException e, Integer code, String response) {
                parseCGIResponse(e, code, response, flatStruct, listener);
            }
        });
    }

    /**
     * Always flat, so the listener receives the object directly under "result".
     */
    @Override
    public void postWithFlatStruct(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener) {
        post(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, true, headers, listener);
    }

    /**
     * Casting null to HTTPRequestHeadersDelegate selects the six-argument overload, which uses the
     * general parser, not the seven-argument one that takes flatStruct.
     */
    @Override
    public void get(String requestURI, HashMap<String, String> params, CGIRequestListener listener) {
        get(requestURI, params, 15000, 15000, (HTTPRequestHeadersDelegate)null, listener);
    }

    @Override
    public void post(String requestURI, HashMap<String, String> params, CGIRequestListener listener) {
        post(requestURI, params, 15000, 15000, (HTTPRequestHeadersDelegate)null, listener);
    }

    /**
     * Supplies 15000 for both timeouts and ends in the general parser.
     */
    @Override
    public void get(String requestURI, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, CGIRequestListener listener) {
        get(requestURI, params, 15000, 15000, headers,listener);
    }

    @Override
    public void post(String requestURI, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, CGIRequestListener listener) {
        post(requestURI, params, 15000, 15000, headers, listener);
    }

    /**
     * Unlike the seven-argument get, no flatStruct is taken; the listener receives the full JSON
     * body.
     */
    @Override
    public void get(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener ) {
        service.getRequest(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, headers, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException gpcException, Integer responseCode, String responseStr) {
                parseCGIGeneralResponse(gpcException, responseCode, responseStr, listener);
            }
        });

    }

    /**
     * POST counterpart of the six-argument get, with the same general parsing.
     */
    @Override
    public void post(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, final CGIRequestListener listener ) {
        service.postRequest(requestURI, params, CONNECTION_TIME_OUT, SO_TIME_OUT, headers, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException gpcException, Integer responseCode, String responseStr) {
                parseCGIGeneralResponse(gpcException, responseCode, responseStr, listener);
            }
        });
    }
}
