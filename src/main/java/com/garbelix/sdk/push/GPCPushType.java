package com.garbelix.sdk.push;

import com.garbelix.sdk.push.bean.PushType;

/**
 * The push types under the name the ADM receiver uses: the same values as {@link PushType}.
 */
public class GPCPushType {

    /**
     * The same constant as PushType.ADM, so comparisons against either one hold.
     */
    public static final PushType ADM = PushType.ADM;
}
