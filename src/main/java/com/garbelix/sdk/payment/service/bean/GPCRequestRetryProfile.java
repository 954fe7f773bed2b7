package com.garbelix.sdk.payment.service.bean;

/**
 * Given with an answer the gateway refused: the request may be sent again.
 */
public class GPCRequestRetryProfile {
}
