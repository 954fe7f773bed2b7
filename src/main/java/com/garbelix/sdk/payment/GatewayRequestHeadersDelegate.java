package com.garbelix.sdk.payment;

import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;

/**
 * The headers of the payment gateway's subscription requests: the device's identity.
 */
public class GatewayRequestHeadersDelegate extends GPCDefaultRequestHeaders {
}
