package com.garbelix.sdk.payment.bean.price;

/**
 * Standard prices read from the card list the server has just sent.
 */
public class StandardPrice extends BaseStandardPrice {
}
