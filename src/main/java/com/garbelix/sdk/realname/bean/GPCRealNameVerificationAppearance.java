package com.garbelix.sdk.realname.bean;

/**
 * How the real-name verification panel looks. The panel has one look today: this carries no
 * settings yet.
 */
public class GPCRealNameVerificationAppearance {
}
