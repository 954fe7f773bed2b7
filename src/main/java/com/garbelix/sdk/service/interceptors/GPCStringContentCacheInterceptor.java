/*
 * ETag caching for string responses, switched on per request by adding the HEADERS marker entry to
 * the request headers. On an enabled request, the ETag cached for the path with query is sent as
 * If-None-Match and the marker is removed before sending. On the response, status codes 200 and
 * 304 are handed to the base class handlers, keyed by the same path.
 */
package com.garbelix.sdk.service.interceptors;

import android.text.TextUtils;

import com.garbelix.sdk.core.ETagCacheInterceptor;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>协议：
 * <br/>1、使用String做为返回数据类型的请求
 * <br/>2、headers中有STRING_CONTENT_CACHE_ENABLE字段，表明其开启此拦截器功能
 * <br/>
 * <p>功能：
 * <br/>1、为服务端返回的数据添加eTag，减少数据的流量占用。
 */
public class GPCStringContentCacheInterceptor extends ETagCacheInterceptor {
    private static final String TAG = "StringContentCacheInterceptor";
    /**
     * eTag缓存功能开启的标识
     */
    public static final Map<String,String> HEADERS = new HashMap<>();
    /**
     * Marker header name; its presence, not its value, turns the interceptor on.
     */
    private static final String STRING_CONTENT_CACHE_ENABLE = "STRING_CONTENT_CACHE_ENABLE";

    static {
        HEADERS.put(STRING_CONTENT_CACHE_ENABLE, "true");
    }

    /**
     * Checks only for the key; a request whose header map is null counts as disabled.
     */
    private boolean isEnable(HTTPRequest request){
        Map<String, String> headerMap = request.getHeaders().getHeaders();
        return headerMap != null && headerMap.containsKey(STRING_CONTENT_CACHE_ENABLE);
    }

    @Override
    public String getEtagKey() {
        return "ETag";
    }

    @Override
    public void interceptRequest(HTTPRequest request) {
        if (isEnable(request)) {
            long etagBeginTime = System.currentTimeMillis();
            //从缓存中读取eTag，并加入到header中
            String eTag = cacher.readETagFromCache(request.getPathWithParams());
            long etagCostTime = System.currentTimeMillis() - etagBeginTime;
            LogUtils.d(TAG, "get eTag from cache elapsed time (ms):" + etagCostTime);
            request.getHeaders().addHeader("If-None-Match", eTag);
            //去除STRING_CONTENT_CACHE_ENABLE字段
            request.getHeaders().getHeaders().remove(STRING_CONTENT_CACHE_ENABLE);
        }
    }

    @Override
    public void interceptResponse(HTTPRequest request, HTTPRequest newRequest, HTTPResponse response) {
        if (isEnable(request)) {
            String pathWithParams = request.getPathWithParams();
            // A response without a path cannot be keyed in the cache, so it is left alone; codes
            // other than 200 and 304 are ignored.
            if (!TextUtils.isEmpty(pathWithParams)){
                int code = response.getCode();
                switch (code) {
                    case 200:
                        interceptHttpOk(response, pathWithParams);
                        break;
                    case 304:
                        interceptHttpNotModified(response, pathWithParams);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void interceptException(HTTPRequest request, HTTPRequest newRequest, HTTPException exception) {

    }


}
