/*
 * Callback that is handed a service call's answer: data and error.
 */
package com.garbelix.sdk.service.request.prefixe;

public interface ServiceCallResponseListener {

    void onReponse(ServiceCallResponse response);
}
