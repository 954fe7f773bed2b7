package com.garbelix.sdk.account.socialcircle;

/**
 * An account on an outside network and the GPC user it belongs to.
 */
public class GPCAccountRelationship {
    private GPCAcceptedNetwork network;
    private String relationshipId;
    private String userId;

    /**
     * @param key the account's id on the network
     */
    public static GPCAccountRelationship relationship(GPCAcceptedNetwork network, String key) {
        // userId is left null, since the factory knows only the network and the account's id
        // there.
        GPCAccountRelationship relationship = new GPCAccountRelationship();
        relationship.network = network;
        relationship.relationshipId = key;
        return relationship;
    }

    public GPCAcceptedNetwork getNetwork() {
        return network;
    }

    /**
     * The account's id on the network.
     */
    public String getRelationshipId() {
        return relationshipId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The only field with a setter; network and relationshipId are set only by relationship().
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
