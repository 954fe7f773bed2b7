/*
 * Sends HTTP requests through an ordered list of base-URL prefixes and falls over to the next
 * prefix when the current one fails. Each public method fills an HTTPRequest.Builder and passes it
 * to request, which joins the first prefix with the path and enqueues the call with an
 * APIGatewayCallbackT. On a failure, that callback removes the head of the prefix list and calls
 * repeat. repeat rebuilds the URL from the new head and enqueues the request again with the same
 * callback, until a response succeeds or one prefix is left. A 200 or 304 response records its
 * prefix through setPickPrefix, and the client's own retry is turned off whenever there is more
 * than one prefix.
 */
package com.garbelix.operations.migrate.service.request.api;

import android.content.Context;

import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.HTTPCallback;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.HTTPExceptionCode;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class MultiLinkImpl extends BaseHTTPService {

  private static final String TAG = "ServerListAPIGatewayImp";
  private ServiceURLBuilder serviceURLBuilder;
  private Context context;

  public MultiLinkImpl(Context context, HTTPClient restAPIClient,
      ServiceURLBuilder serviceURL) {
    super(restAPIClient);
    this.restAPIClient = restAPIClient;
    this.serviceURLBuilder = serviceURL;
    this.context = context;
  }

  /**
   * Baseline config with client retry off; generatorHTTPRequestConfig then sets retry from the
   * prefix count anyway.
   */
  private HTTPRequestConfig commonHTTPRequestConfig(){
    HTTPRequestConfig.Builder requestConfigBuilder = new HTTPRequestConfig.Builder();
    requestConfigBuilder.shouldRetry(false);
    return requestConfigBuilder.build();
  }

  /**
   * Changes and returns the caller's config, or a new one when it is null. Client retry is on only
   * with a single prefix, so with several prefixes the failover takes its place. Example: 3
   * prefixes give shouldRetry false; 1 prefix gives true.
   */
  private HTTPRequestConfig generatorHTTPRequestConfig(HTTPRequestConfig config){

    if (config == null){
      config = commonHTTPRequestConfig();
    }

    if (1 < serviceURLBuilder.getPrefixes().size()){
      LogUtils.d(TAG, "link more than 1, close retry");
      config.setShouldRetry(false);
    } else {
      LogUtils.d(TAG, "link selected, retry");
      config.setShouldRetry(true);
    }

    return config;
  }


  /**
   * Resends an existing request to prefixes.get(0), rebuilding the URL from the original path and
   * query params. On a malformed URL it logs the error and returns null without calling the
   * listener.
   */
  private HTTPCall repeat(HTTPRequest request, final List<LinkInfo> prefixes, String path,
      Map<String, String> queryParams, final HTTPServiceCallback listener) {
    try {
      String endPoint = prefixes.get(0).getPrefix();
      // A slash is inserted only when neither side has one. For example, prefix "p" with path
      // "v1/x" gives "p/v1/x", and "p/" with "v1/x" gives the same.
      if (endPoint.endsWith("/") || path.startsWith("/")) {
        endPoint = HTTPRequest.Builder.urlAppendQuery(endPoint + path, queryParams);
      } else {
        endPoint = HTTPRequest.Builder.urlAppendQuery(endPoint + "/" + path, queryParams);
      }

      request.setUrl(new URL(endPoint));
      HTTPCall httpCall = restAPIClient.request(request);
      httpCall.enqueue(listener);

      return httpCall;
    } catch (MalformedURLException e) {
      Log.e(TAG, "", e);
    }

    return null;
  }

  /**
   * Needs at least one prefix, since get(0) throws on an empty list. The callback holds the same
   * list object that getPrefixes returned, so its later removals shrink that list.
   */
  private HTTPCall request(HTTPRequest.Builder builder, final String path,
      final Map<String, String> queryParams,
      final HTTPServiceCallback listener) {

    List<LinkInfo> prefixes = serviceURLBuilder.getPrefixes();
    String endPoint = prefixes.get(0).getPrefix();
    if (endPoint.endsWith("/") || path.startsWith("/")) {
      builder.url(endPoint + path, queryParams);
    } else {
      builder.url(endPoint + "/" + path, queryParams);
    }
    APIGatewayCallbackT callbackWrapper = new APIGatewayCallbackT(prefixes, listener,
        serviceURLBuilder, context) {
      @Override
      public void repeat(List<LinkInfo> prefix, HTTPRequest request) {
        MultiLinkImpl.this
            .repeat(request, prefix, path, queryParams, this);
      }
    };

    HTTPCall httpCall = restAPIClient.request(builder.build());
    httpCall.enqueue(callbackWrapper);
    return httpCall;
  }

  @Override
  public HTTPCall get(String path, Map<String, String> queryParams, Map<String, String> headers,
      HTTPServiceCallback listener) {
    return get(path, queryParams, headers, false, listener);
  }

  @Override
  public HTTPCall head(String path, Map<String, String> queryParams, Map<String, String> headers,
      HTTPServiceCallback listener) {
    // Each entry point returns null without calling the listener when there is no client.
    if (restAPIClient == null) {
      return null;
    }

    HTTPRequest.Builder builder = new HTTPRequest.Builder();
    HTTPRequestConfig requestConfig = generatorHTTPRequestConfig(null);

    builder.method("HEAD");
    // Asks the server not to apply any content coding to the HEAD response.
    builder.acceptEncoding("identity");
    builder.headers(headers);
    builder.requestConfig(requestConfig);

    return request(builder, path, queryParams, listener);
  }

  @Override
  public HTTPCall post(String path, Map<String, String> headers, Map<String, String> queryParams,
      HTTPServiceCallback listener) {
    // The queryParams argument goes into the urlEncodedFormBody slot of the six-argument overload,
    // so it is sent as a string body, not in the URL.
    return post(path, headers, queryParams, null, null, listener);
  }

  @Override
  public HTTPCall put(String path, Map<String, String> headers, Map<String, String> queryParams,
      HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
      HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig,
      HTTPServiceCallback listener) {
    if (restAPIClient == null) {
      return null;
    }
    HTTPRequestConfig config = generatorHTTPRequestConfig(requestConfig);

    HTTPRequest.Builder builder = new HTTPRequest.Builder();
    builder.method("PUT")
        .headers(headers)
        .body(body)
        .headersDelegate(headersDelegate)
        .writeListener(writeListener)
        .requestConfig(config);

    return request(builder, path, queryParams, listener);
  }

  @Override
  public HTTPCall get(String path, Map<String, String> queryParams, Map<String, String> headers,
      boolean useReadonlyGet, HTTPServiceCallback listener) {
    if (restAPIClient == null) {
      return null;
    }

    HTTPRequest.Builder builder = new HTTPRequest.Builder();

    // With useReadonlyGet, the query params go both into a string body, with output enabled, and
    // onto the URL.
    if (useReadonlyGet) {
      HTTPRequestBody body = new HTTPRequestStringBody(queryParams);
      builder.body(body);
    }
    HTTPRequestConfig requestConfig = generatorHTTPRequestConfig(null);

    builder.method("GET");
    builder.setEnableDoOutput(useReadonlyGet);
    builder.headers(headers);
    builder.requestConfig(requestConfig);

    return request(builder, path, queryParams, listener);
  }

  @Override
  public HTTPCall post(String path, Map<String, String> headers,
      Map<String, String> urlEncodedFormBody,
      HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
      HTTPServiceCallback listener) {
    HTTPRequestBody body = new HTTPRequestStringBody(urlEncodedFormBody);
    return post(path, headers, body, headersDelegate, requestConfig, listener);
  }

  @Override
  public HTTPCall post(String path, Map<String, String> headers, HTTPRequestBody body,
      HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
      HTTPServiceCallback listener) {
    // Passes null query params and a null write listener to the full POST overload.
    return post(path, headers, null, body, headersDelegate, null, requestConfig, listener);
  }

  @Override
  public HTTPCall post(String path, Map<String, String> headers, Map<String, String> queryParams,
      HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate,
      HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig,
      HTTPServiceCallback listener) {
    if (restAPIClient == null) {
      return null;
    }

    HTTPRequestConfig config = generatorHTTPRequestConfig(requestConfig);

    HTTPRequest.Builder builder = new HTTPRequest.Builder();
    builder.method("POST")
        .headers(headers)
        .body(body)
        .headersDelegate(headersDelegate)
        .writeListener(writeListener)
        .requestConfig(config);

    return request(builder, path, queryParams, listener);
  }

  @Override
  public HTTPCall get(String path, Map<String, String> queryParams, Map<String, String> headers,
      HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig,
      HTTPServiceCallback listener) {
    if (restAPIClient == null) {
      return null;
    }
    HTTPRequestConfig config = generatorHTTPRequestConfig(requestConfig);

    HTTPRequest.Builder builder = new HTTPRequest.Builder();
    builder.method("GET")
        .headers(headers)
        .headersDelegate(headersDelegate)
        .requestConfig(config);
    return request(builder, path, queryParams, listener);
  }

  /**
   * Failover callback; subclasses supply repeat to resend a request to the new head of the list.
   * The prefix list is shared mutable state, and index 0 is the prefix the current attempt used.
   */
  public abstract static class APIGatewayCallbackT implements HTTPServiceCallback {

    private HTTPServiceCallback listener;
    private ServiceURLBuilder serviceURLBuilder;
    private Context context;
    private List<LinkInfo> prefixes;

    public APIGatewayCallbackT(List<LinkInfo> prefixes, HTTPServiceCallback listener,
        ServiceURLBuilder serviceURL, Context context) {
      this.listener = listener;
      this.serviceURLBuilder = serviceURL;
      this.context = context;
      this.prefixes = prefixes;
    }

    /**
     * Only 200 and 304 select a prefix. Other 2xx codes, such as 204, also end failover (see
     * isNeedRetry) but do not record the prefix.
     */
    private boolean canSelectThisPrefixe(HTTPResponse response) {
      return response != null && (HttpURLConnection.HTTP_OK == response.getCode() ||
          response.getCode() == HttpURLConnection.HTTP_NOT_MODIFIED);
    }

    @Override
    public void onConnectionError(HTTPRequest request, HTTPException exception) {
      // With one prefix left there is nowhere to fail over to, so the error goes straight to the
      // listener.
      if (prefixes.size() <= 1) {
        if (listener != null) {
          listener.onConnectionError(request, exception);
        }
        return;
      }

      // The failed prefix is dropped before repeat, so repeat targets the next one.
      boolean isNeedRetry = isNeedRetry(exception);
      if (isNeedRetry) {
        prefixes.remove(0);
        repeat(prefixes, request);
      } else {
        if (listener != null) {
          listener.onConnectionError(request, exception);
        }
      }
    }

    @Override
    public void onResponse(HTTPRequest request, HTTPResponse response) {
      LogUtils.d(TAG, "---Link---response address:" + request.getUrl());
      // Any code other than 2xx or 304 moves on to the next prefix while more than one remains.
      // The response from the last prefix is forwarded whatever its code.
      if (prefixes.size() > 1 && isNeedRetry(response)) {
        prefixes.remove(0);
        repeat(prefixes, request);
        return;
      }

      if (canSelectThisPrefixe(response)) {
        LogUtils.d(TAG, "---Link---selected address:" + prefixes.get(0));
        LogUtils.d(TAG, "---Link-----------------------------");
        serviceURLBuilder.setPickPrefix(context, prefixes.get(0));
      }

      if (listener != null) {
        listener.onResponse(request, response);
      }
    }

    /**
     * Failover is skipped when the network is unavailable and for
     * REQUEST_THROW_RUNTIME_EXCEPTION_FAIL. Every other exception moves on to the next prefix.
     */
    private boolean isNeedRetry(HTTPException e) {
      if (!e.isNetworkAvailable()) {
        LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
        return false;
      }

      if (HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL == e.getError()) {
        LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
        return false;
      }

      LogUtils.d(TAG, "httpException, retry.");
      return true;
    }

    /**
     * Any 2xx code, which includes 200, or a 304 counts as success. A 503 or a 401, for example,
     * returns true and moves on.
     */
    private boolean isNeedRetry(HTTPResponse response) {
      if ((HttpURLConnection.HTTP_OK == response.getCode()) ||
          (response.getCode() == HttpURLConnection.HTTP_NOT_MODIFIED) ||
          (response.getCode() / 100 == 2)) {
        LogUtils.d(TAG, "HTTP Response success.");
        return false;
      } else {
        LogUtils.d(TAG, "HTTP Response code is not Available.");
        return true;
      }
    }

    /**
     * Must resend the request to prefixes.get(0), keeping this callback attached so failover can
     * continue.
     */
    public abstract void repeat(List<LinkInfo> prefixes, HTTPRequest request);
  }
}
