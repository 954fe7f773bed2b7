// Stand-in for the AWS SDK's Regions (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.regions;

import java.util.regex.Pattern;

/**
 * An AWS region, known by its name ("us-west-2").
 */
public final class Regions {

    private static final Pattern NAME = Pattern.compile("[a-z]{2}(-[a-z]+)+-\\d+");

    private final String name;

    private Regions(String name) {
        this.name = name;
    }

    /**
     * Throws IllegalArgumentException for a name that is not shaped like a region's.
     */
    public static Regions fromName(String regionName) {
        // Any region-shaped name passes, unlike the real enum's fixed list.
        if (regionName == null || !NAME.matcher(regionName).matches()) {
            throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
        }
        return new Regions(regionName);
    }

    public String getName() {
        return name;
    }
}
