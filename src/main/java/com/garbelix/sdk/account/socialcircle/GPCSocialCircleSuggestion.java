package com.garbelix.sdk.account.socialcircle;

import java.util.List;

/**
 * A player the current player may know, and the networks on which they are connected.
 */
public class GPCSocialCircleSuggestion {
    private String userId;
    /**
     * Null until setConnections is called. The list is kept as given, not copied, so later changes
     * to it show here.
     */
    private List<Connection> connections;

    /**
     * A network that connects the two players, with the nickname the suggested player has there.
     */
    public static class Connection {
        /**
         * A Connection cannot change once built, unlike the suggestion, whose fields have setters.
         */
        private final GPCAcceptedNetwork network;
        private final String nickname;

        public Connection(GPCAcceptedNetwork network, String nickname) {
            this.network = network;
            this.nickname = nickname;
        }

        public GPCAcceptedNetwork getNetwork() {
            return network;
        }

        public String getNickname() {
            return nickname;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }
}
