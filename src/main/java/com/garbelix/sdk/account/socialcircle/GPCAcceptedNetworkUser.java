package com.garbelix.sdk.account.socialcircle;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * An account on an outside social network, by the id the network gives it.
 */
public class GPCAcceptedNetworkUser {
    public String uniqueId;

    /**
     * The ids as a JSON array of strings, e.g. ["1001","1002"].
     */
    public static String convertArrayToJson(ArrayList<GPCAcceptedNetworkUser> users) {
        JSONArray array = new JSONArray();
        // The output keeps the list's order. An empty list gives "[]", and a null list throws
        // NullPointerException.
        for (GPCAcceptedNetworkUser user : users) {
            array.put(user.uniqueId);
        }
        return array.toString();
    }
}
