/*
 * Declares one HTTP exchange as steps a caller drives in order, so request code does not depend on
 * how the exchange is made: the setters and headers shape the request, one verb method sends it,
 * then the response readers follow.
 */
package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange: openConnection, then the settings and headers, then one of
 * list/head/create/update/patch, then the response.
 */
public interface HTTPConnection {

    void openConnection(HTTPRequest request) throws IOException;

    void setConnectTimeout(int timeout);

    void setReadTimeout(int timeout);

    void setUseCaches(boolean useCaches);

    void setDoOutput(boolean doOutput);

    void setDoInput(boolean doInput);

    void headers(Map<String, String> headers);

    /**
     * In HTTPConnectionImpl this is true once openConnection has run, whether or not anything was
     * sent.
     */
    boolean isConnected();

    /**
     * GET
     */
    void list(HTTPRequest request) throws IOException;

    /**
     * HEAD
     */
    void head(HTTPRequest request) throws IOException;

    /**
     * POST
     */
    void create(HTTPRequest request) throws IOException;

    /**
     * PUT
     */
    void update(HTTPRequest request) throws IOException;

    /**
     * PATCH
     */
    void patch(HTTPRequest request) throws IOException;

    int getResponseCode() throws IOException;

    Map<String, List<String>> getHeaderFields();

    String getContentType();

    InputStream getInputStream() throws IOException;

    InputStream getErrorStream();

    void disconnect();
}
