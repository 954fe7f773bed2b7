package com.garbelix.sdk.agreementsigning;

/**
 * Agreement signing: the names its state is kept under and the inform types.
 */
public class GPCAgreementSigningImpl {
    /** The LocalStorage profile of the agreement-signing state. */
    public static final String SIGNING_STATUS_PROFILE = "gpc_agreement_signing_status";

    /** Inform as soon as possible: at the game's start. */
    public static final String INFORM_TYPE_ASAP = "asap";

    /** Inform kindly: when the game finds a quiet moment. */
    public static final String INFORM_TYPE_KINDLY = "kindly";

    private static final String KEY_LAST_SIGNING_TIMESTAMP = "gpc.sdk.agreementsigning.last.signing.timestamp";

    /**
     * The key of the time (epoch ms) the player's signing was last found complete: per game and
     * user of the proxy, per device without one.
     */
    public static String lastSigningTimestampKey(GPCAgreementSigningCompatProxy compatProxy) {
        if (compatProxy == null) {
            // Without a proxy, one key is shared by every user of the device.
            return KEY_LAST_SIGNING_TIMESTAMP;
        }
        // For example, game "g1" and user "u1" give
        // "gpc.sdk.agreementsigning.last.signing.timestamp_g1_u1". A null id shows as "null" in
        // the key.
        return KEY_LAST_SIGNING_TIMESTAMP + "_" + compatProxy.getGameId() + "_" + compatProxy.getUserId();
    }
}
