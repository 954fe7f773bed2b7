/*
 * An Activity base that sends activity results to the payment's IabHelper once billing is
 * available, so purchase-flow results reach IGGPayment. Results the helper does not handle fall
 * through to the default handling, and subclasses must assign payment first.
 */
package com.syvitia.sdk.payment.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class IGGPaymentActivityBase extends Activity
{
	protected IGGPayment payment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if(this.payment.isAvailable())
		{
			if (!this.payment.getIABHelper().handleActivityResult(requestCode, resultCode, data)) 
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}else{
			Log.d("onActivityResult", "onActivityResult");
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
}
