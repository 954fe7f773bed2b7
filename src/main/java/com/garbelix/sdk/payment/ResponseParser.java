package com.garbelix.sdk.payment;

import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;

/**
 * The headers of the payment hub's requests (card list, limits, anti-addiction): the device's identity.
 */
public class ResponseParser extends GPCDefaultRequestHeaders {
}
