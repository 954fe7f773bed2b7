// Stand-in for the SponsorPay (Fyber) SDK's SponsorPayPublisher: only the members this project calls.
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

/**
 * The intent of the SDK's offer wall Activity.
 */
public class SponsorPayPublisher {

    /** The action of the offer wall intent that this stand-in makes. */
    public static final String ACTION_OFFER_WALL = "com.sponsorpay.publisher.OFFER_WALL";

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        Intent intent = new Intent(ACTION_OFFER_WALL);
        intent.putExtra("EXTRA_SHOULD_STAY_OPEN", shouldStayOpen);
        return intent;
    }
}
