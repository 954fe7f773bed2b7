/*
 * Runs a GPCServiceRequest against an ordered list of URL prefixes, trying them one after another.
 * call validates the request and dispatches by method to a private helper, which sends to the
 * first prefix and wraps the finish listener in a PrefixRetryListener. When a response carries
 * request error 900, 901 or 902 and other prefixes remain, the head is removed from the list and
 * the same helper runs again on the rest. The prefix that ends the chain is stored through the URL
 * builder's setPickPrefix, except when the last prefix itself failed with one of those errors.
 * Headers are built per request by commonHeadsBuilder from a resource name derived from the path,
 * and an interceptor adds User-Agent and Charset.
 */
package com.garbelix.sdk.service.request.prefixe;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.GPCSignHeadersBuilder;
import com.garbelix.sdk.service.request.api.GenericSingleLinkImpl;
import com.garbelix.sdk.service.request.api.HTTPService;
import com.garbelix.sdk.service.request.api.HTTPServiceCallback;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.util.UserAgentHelperKt;
import com.garbelix.util.backgroundcheck.GPCBaseApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class GPCServiceCallImpl implements IServiceCall {

    private static final String TAG = "GPCServiceCallImpl";
    /**
     * Needed by PrefixRetryListener when it records the chosen prefix.
     */
    private Context context;
    private HTTPService httpService;
    private IServiceCallCommonHeadsBuilder commonHeadsBuilder;

    public GPCServiceCallImpl(Context context, String gpAppIdentifier, String serviceUrlId) {
        this.context = context;
        // The base URL is empty because every call passes prefix plus resource path. The anonymous
        // builder reads the commonHeadsBuilder field each time headers are built, so
        // setCommonHeadsBuilder changes the headers of later requests.
        httpService = GenericSingleLinkImpl.create("", new GPCSignHeadersBuilder() {
            @Override
            public Map<String, String> buildHeaders(String s, Map<String, String> map) {
                return commonHeadsBuilder.build(getResourceFromPath(s), map);
            }
        });
        addHTTPInterceptor();
        commonHeadsBuilder = new ServiceCallDefaultCommonHeadsBuilder(gpAppIdentifier, serviceUrlId, "2.4");
    }

    private void addHTTPInterceptor() {
        httpService.addHTTPInterceptor(new HTTPInterceptor() {
            @Override
            public int priority() {
                return 0;
            }

            @Override
            public void interceptRequest(HTTPRequest httpRequest) {
                // User-Agent is added only when a non-empty string is generated; Charset is added
                // to every request.
                String userAgent = UserAgentHelperKt.generateHttpUA(GPCBaseApplication.getBaseApplication());
                if (!"".equals(userAgent)) {
                    httpRequest.getHeaders().addHeader("User-Agent", userAgent);
                }
                httpRequest.getHeaders().addHeader("Charset", "UTF-8");
            }

            // Responses and exceptions pass through untouched.
            @Override
            public void interceptResponse(HTTPRequest httpRequest, HTTPRequest httpRequest1, HTTPResponse httpResponse) {

            }

            @Override
            public void interceptException(HTTPRequest httpRequest, HTTPRequest httpRequest1, HTTPException e) {

            }
        });
    }

    public void setCommonHeadsBuilder(IServiceCallCommonHeadsBuilder commonHeadsBuilder) {
        this.commonHeadsBuilder = commonHeadsBuilder;
    }

    /**
     * False only for a failed response with request error 900, 901 or 902; any other outcome,
     * including a non-200 reply, lets the prefix be recorded.
     */
    private boolean canSelectThisPrefixe(ServiceCallResponse response) {
        if (response.error.isOccurred()) {
            int requestError = response.error.requestError;
            if (requestError == 900 || requestError == 901
                    || requestError == 902) {
                return false;
            }
        }

        return true;
    }

    private HTTPRequestConfig commonHTTPRequestConfig() {
        HTTPRequestConfig.Builder builder = new HTTPRequestConfig.Builder();
        // Retries at the HTTP layer are turned off, so the only repeated attempts come from the
        // prefix fallback.
        builder.shouldRetry(false);

        return builder.build();
    }

    /**
     * Example: with prefixes [A, B], A is tried first; if its response needs a retry, the listener
     * drops A and calls this method again with [B], which then sends to B. The
     * enableEncryptAndDecrypt flag is carried through each retry.
     */
    private void get(GPCServiceURLBuilder urlBuilder, final String path, List<LinkInfo> prefixes, final HashMap<String, String> param, final HashMap<String, String> header, final boolean enableEncryptAndDecrypt, GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        get(prefixes.get(0).getPrefix(), path, param, header, enableEncryptAndDecrypt, new PrefixRetryListener(prefixes, listener, urlBuilder) {
            @Override
            public void retry(List<LinkInfo> remainingPrefixes) {
                get(urlBuilder, path, remainingPrefixes, param, header, enableEncryptAndDecrypt, listener);
            }
        });
    }

    /**
     * Same prefix fallback as get, used for PATCH requests.
     */
    private void path(GPCServiceURLBuilder urlBuilder, final String path, List<LinkInfo> prefixes, final HashMap<String, String> param, final HashMap<String, String> header, GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        path(prefixes.get(0).getPrefix(), path, param, header, new PrefixRetryListener(prefixes, listener, urlBuilder) {
            @Override
            public void retry(List<LinkInfo> remainingPrefixes) {
                path(urlBuilder, path, remainingPrefixes, param, header, listener);
            }
        });
    }

    /**
     * Same prefix fallback, used for PUT requests.
     */
    private void put(GPCServiceURLBuilder urlBuilder, final String path, List<LinkInfo> prefixes, final HashMap<String, String> param, final HashMap<String, String> header, GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        put(prefixes.get(0).getPrefix(), path, param, header, new PrefixRetryListener(prefixes, listener, urlBuilder) {
            @Override
            public void retry(List<LinkInfo> remainingPrefixes) {
                put(urlBuilder, path, remainingPrefixes, param, header, listener);
            }
        });
    }

    /**
     * Same prefix fallback, used for POST requests.
     */
    private void post(GPCServiceURLBuilder urlBuilder, final String path, List<LinkInfo> prefixes, final HashMap<String, String> param, final HashMap<String, String> header, GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        post(prefixes.get(0).getPrefix(), path, param, header, new PrefixRetryListener(prefixes, listener, urlBuilder) {
            @Override
            public void retry(List<LinkInfo> remainingPrefixes) {
                post(urlBuilder, path, remainingPrefixes, param, header, listener);
            }
        });
    }

    /**
     * Returns "" unless the path contains "/client/". Example: "/client/user/info" becomes
     * "user/info", because every "/client/" turns into "/" and then one leading slash is dropped;
     * "/api/user" yields "".
     */
    private String getResourceFromPath(String path) {

        String resource = "";
        if (!TextUtils.isEmpty(path) && path.contains("/client/"))
            return path.replace("/client/", "/").replaceFirst("^/", "");
        return resource;
    }

    private HTTPServiceCallback getAPIGatewayCallback(final ServiceCallResponseListener listener) {
        return new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                // Only status 200 counts as success and carries the body. Any other status keeps
                // its code, puts 6000 in the argument position that holds the mapped request error
                // on connection failures, and leaves data unset.
                ServiceCallResponse callResponse = new ServiceCallResponse(request);
                if (response.getCode() == 200) {
                    ServiceCallError error = new ServiceCallError(response.getCode(), 0, "success");
                    String responseData = response.getBody().getString();
                    callResponse.data = responseData;
                    callResponse.error = error;
                } else {
                    ServiceCallError error = new ServiceCallError(response.getCode(), 6000, "fail");
                    callResponse.error = error;
                }

                listener.onReponse(callResponse);

            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException httpException) {

                // URL or method errors become 3000, request creation or thrown-exception errors
                // 4000, and any other kind keeps its own code; within this callback that default
                // branch is the only path by which 900, 901 or 902 can appear.
                int requestError;
                switch (httpException.getError()) {
                    case INVALID_REQUEST_URL:
                    case REQUEST_METHOD_UNSUPPORT:
                        requestError = 3000;
                        break;
                    case CREATE_REQUEST_FAIL:
                    case REQUEST_THROW_EXCEPTION_FAIL:
                    case REQUEST_THROW_RUNTIME_EXCEPTION_FAIL:
                        requestError = 4000;
                        break;
                    default:
                        requestError = httpException.getError().getCode();
                }

                // The message stays empty when the exception carries no throwable.
                String message = "";
                if (httpException.getThrowable() != null) {
                    message = httpException.getThrowable().getMessage();
                }

                // The first argument is the raw error code and the second the mapped one, so the
                // two differ for the 3000 and 4000 groups.
                ServiceCallError error = new ServiceCallError(httpException.getError().getCode(),requestError, message);
                ServiceCallResponse response = new ServiceCallResponse(request);
                response.error = error;
                listener.onReponse(response);

            }
        };
    }


    @Override
    public void call(GPCServiceRequest request) {
        // A null request, a missing URL builder or an empty prefix list ends the call silently,
        // and the finish listener is never invoked.
        if (request == null) {
            return;
        }

        if (request.getServiceURLBuilder() == null) {
            return;
        }

        GPCServiceRequest.RequestMethod method = request.getMethod();
        GPCServiceURLBuilder urlBuilder = request.getServiceURLBuilder();
        String path = urlBuilder.getPath();
        List<LinkInfo> prefixes = request.getServiceURLBuilder().getPrefixes();

        HashMap<String, String> param = request.getParameters();
        HashMap<String, String> header = request.getHeads();

        GPCServiceRequest.GPCServiceRequestFinishListener listener = request.getRequestFinishListener();
        if (prefixes == null || prefixes.size() <= 0) {
            return;
        }
        // Any method without a case here sends nothing and does not call the listener. PATCH is
        // handled by the helper named path, and GET passes request.enableDoOutput() as its
        // enableEncryptAndDecrypt flag.
        switch (method) {
            case GET:
                get(urlBuilder, path, prefixes, param, header, request.enableDoOutput(), listener);
                break;
            case POST:
                post(urlBuilder, path, prefixes, param, header, listener);
                break;
            case PUT:
                put(urlBuilder, path, prefixes, param, header, listener);
                break;
            case PATCH:
                path(urlBuilder, path, prefixes, param, header, listener);
                break;
        }

    }

    final void get(String prefix, String resourcePath, HashMap<String, String> param,
                   HashMap<String, String> header, boolean enableEncryptAndDecrypt, final ServiceCallResponseListener listener) {

        // The prefix is joined to the resource path by plain concatenation, so one of them must
        // supply the separating slash.
        httpService.get(prefix + resourcePath, param, header, null, commonHTTPRequestConfig(), getAPIGatewayCallback(listener));

    }

    final void path(String prefix, String resourcePath, HashMap<String, String> param,
                    HashMap<String, String> header, final ServiceCallResponseListener listener) {

        // PATCH, PUT and POST all go through httpService.post with identical arguments; only the
        // caller's name differs.
        httpService.post(prefix + resourcePath, header, param, null, commonHTTPRequestConfig(), getAPIGatewayCallback(listener));
    }

    final void put(String prefix, String resourcePath, HashMap<String, String> param,
                   HashMap<String, String> header, final ServiceCallResponseListener listener) {
        httpService.post(prefix + resourcePath, header, param, null, commonHTTPRequestConfig(), getAPIGatewayCallback(listener));
    }

    final void post(String prefix, String resourcePath, HashMap<String, String> param,
                    HashMap<String, String> header, final ServiceCallResponseListener listener) {
        httpService.post(prefix + resourcePath, header, param, null, commonHTTPRequestConfig(), getAPIGatewayCallback(listener));
    }

    /**
     * A non-static inner class, so it can use the outer context and canSelectThisPrefixe; retry
     * receives the shortened list and must resend to its first entry.
     */
    public abstract class PrefixRetryListener implements ServiceCallResponseListener {

        public final List<LinkInfo> prefixes;
        public final GPCServiceRequest.GPCServiceRequestFinishListener listener;
        public final GPCServiceURLBuilder urlBuilder;

        public PrefixRetryListener(List<LinkInfo> prefixes, GPCServiceRequest.GPCServiceRequestFinishListener listener,
                            GPCServiceURLBuilder urlBuilder) {
            super();
            this.prefixes = prefixes;
            this.listener = listener;
            this.urlBuilder = urlBuilder;
        }

        public abstract void retry(List<LinkInfo> prefixes);

        @Override
        public void onReponse(ServiceCallResponse response) {
            // While more than one prefix remains, a retry-worthy error removes the head in place
            // from the list this listener holds and hands that list to retry; any other response
            // ends the chain at the current head. With one prefix left there is no further
            // fallback: the response is reported whatever it is, and the prefix is recorded only
            // if canSelectThisPrefixe allows. Example: for [A, B], where A fails with 901 and B
            // returns 200, B is recorded; a lone C failing with 900 is reported but not recorded.
            if (prefixes.size() > 1) {
                if (isNeedRetry(response)) { // retry with the next prefix
                    prefixes.remove(0);
                    retry(prefixes);
                } else {
                    urlBuilder.setPickPrefix(context, prefixes.get(0));
                    if (listener != null) {
                        // The code given to GPCException.exception is taken from businessErrorCode
                        // whatever the outcome.
                        listener.onFinished(GPCException.exception(String.valueOf(response.error.businessErrorCode)), response.data, response.createExtra());
                    }
                }
            } else {
                if (canSelectThisPrefixe(response)) {
                    urlBuilder.setPickPrefix(context, prefixes.get(0));
                }
                if (listener != null) {
                    listener.onFinished(GPCException.exception(String.valueOf(response.error.businessErrorCode)), response.data, response.createExtra());
                }
            }
        }

    }

    /**
     * Exact opposite of canSelectThisPrefixe: true only for a failed response with request error
     * 900, 901 or 902.
     */
    private boolean isNeedRetry(ServiceCallResponse response) {
        if (response.error.isOccurred()) {
            int requestError = response.error.requestError;
            if (requestError == 900 || requestError == 901
                    || requestError == 902) {
                return true;
            }
        }
        return false;
    }
}
