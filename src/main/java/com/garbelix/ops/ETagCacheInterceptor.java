package com.garbelix.ops;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.operations.migrate.service.helper.HttpReponseCacher;
import com.garbelix.operations.migrate.service.network.http.HTTPInterceptor;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseStringBody;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The base of the ETag cache interceptors: a 200 text response that carries the ETag header
 * (getEtagKey) is stored under its key; a "not modified" answer gets the stored body back.
 */
public abstract class ETagCacheInterceptor implements HTTPInterceptor {

    private static final String TAG = "ETagCacheInterceptor";
    private static final String CACHE_DIR = "ops_http_cache";

    protected HttpReponseCacher cacher;

    public ETagCacheInterceptor() {
        Context context = OperationsSDKApplication.sApplication;
        // sApplication can still be null here; ModulesManager's context is the fallback, and one
        // of the two must be set.
        if (context == null) {
            context = ModulesManager.getContext();
        }
        // The directory lies under the app's cache directory, which the system may clear at any
        // time; a cleared entry is handled like one never stored.
        cacher = new HttpReponseCacher(new File(context.getCacheDir(), CACHE_DIR).getPath());
    }

    /**
     * The response header that carries the ETag.
     */
    public abstract String getEtagKey();

    /**
     * Only text bodies with an ETag are stored; the body is then read (a stream body stays
     * readable from memory).
     */
    protected void interceptHttpOk(HTTPResponse response, String key) {
        String eTag = response.getHeaders().get(getEtagKey());
        if (TextUtils.isEmpty(eTag) || !(response.getBody() instanceof HTTPResponseStringBody)) {
            return;
        }
        // A null string means the body could not be read. Nothing is stored, so a later "not
        // modified" answer stays as it is.
        String body = response.getBody().getString();
        if (body == null) {
            return;
        }
        // The content type is stored next to the body so that a "not modified" answer can restore
        // it.
        cacher.cacheHttpResponse(key, eTag, body, response.getBody().getContentType());
    }

    /**
     * With a stored body the response becomes a 200 carrying it; without one it stays as it is.
     */
    protected void interceptHttpNotModified(HTTPResponse response, String key) {
        String cached = cacher.readResponseFromCache(key);
        // An empty stored body counts as missing, so the response reaches the caller unchanged.
        if (TextUtils.isEmpty(cached)) {
            Log.e(TAG, "not modified, but nothing cached for:" + key);
            return;
        }
        HTTPResponseStringBody body = new HTTPResponseStringBody();
        // The stored string is written back as UTF-8 bytes before it is parsed.
        body.setBodyBytes(cached.getBytes(StandardCharsets.UTF_8));
        body.parseString();
        body.setContentType(cacher.readResponseTypeFromCache(key));
        response.setBody(body);
        // Later interceptors then see an ordinary 200 carrying the stored text.
        response.setCode(200);
    }

    /**
     * Before the interceptors of priority 0 (e.g. the log), so that they see the cache header.
     */
    @Override
    public int priority() {
        return 1;
    }
}
