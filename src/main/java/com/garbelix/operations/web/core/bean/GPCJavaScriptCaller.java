package com.garbelix.operations.web.core.bean;

import org.json.JSONObject;

/**
 * One call from JS: the handler it names, its parameter (an empty object when the page sent
 * none) and the JS handler that takes the reply.
 */
public class GPCJavaScriptCaller {
    private String handler;
    /**
     * Starts as an empty object, so getParameter is non-null unless setParameter(null) was called.
     */
    private JSONObject parameter = new JSONObject();
    private String responseHandler;

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public JSONObject getParameter() {
        return parameter;
    }

    public void setParameter(JSONObject parameter) {
        this.parameter = parameter;
    }

    public String getResponseHandler() {
        return responseHandler;
    }

    public void setResponseHandler(String responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public String toString() {
        // The whole parameter object is printed, so log output holds everything the page sent.
        return "GPCJavaScriptCaller{handler='" + handler + "', parameter=" + parameter
                + ", responseHandler='" + responseHandler + "'}";
    }
}
