/*
 * Runs in-app billing through the shared IabHelper and reports each stage to an
 * IGGPurchaseListener. initialize starts setup, and a successful setup registers a receiver for
 * purchase updates and queries the inventory. pay and fraudPay launch the purchase flow with a
 * serialized payload. Each owned purchase goes to IGGPaymentGateway for server verification and is
 * then consumed, and after each consumption the next unconsumed purchase is submitted. The locked
 * flag holds back new purchases while a step is running, and available holds them back until setup
 * succeeds. The item catalog is loaded through a PaymentItemsComposer that is rebuilt whenever
 * iggId changes.
 */
package com.syvitia.sdk.payment.google;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import com.google.payment.IabBroadcastReceiver;
import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Inventory;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.bean.IGGPaymentPayload;
import com.syvitia.sdk.payment.google.composing.PaymentItemsComposer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IGGPayment
	implements
		IabBroadcastReceiver.IabBroadcastListener, IabHelper.OnConsumeFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IGGPaymentGateway.IGGPurchaseSubmittalListener
{
	/**
	 * IAB_CANCELED is reported for billing response -1005. IAB_PURCHASE is reported for other
	 * billing failures and for exceptions while launching. IGG_GATEWAY is reported when the server
	 * submittal fails.
	 */
	public enum IGGPurchaseFailureType
	{
		IAB_SETUP, IAB_PURCHASE, IGG_GATEWAY, IAB_CANCELED
	};

	/**
	 * This request code is passed to launchPurchaseFlow, and the matching result comes back
	 * through IGGPaymentActivityBase to handleActivityResult.
	 */
	public static final int PURCHASE_QUEST_CODE = 53714;
	static final String TAG = "IGGPayment";
	/**
	 * This value and NORMAL_ORDER_TYPE are written into the purchase payload by launchPurchase,
	 * based on orderType.
	 */
	public static final String FRAUD_REPAY_ORDER_TYPE = "5";
	public static final String NORMAL_ORDER_TYPE = "1";

	private IGGPurchaseListener purchaseListener;
	
	private String gameId;
	private String iggId;	
	private IabHelper iggPaymentHelper = null;
	/**
	 * Set to true only in onIabSetupFinished after a successful setup. launchPurchase refuses to
	 * start while it is false, and IGGPaymentActivityBase forwards results only when it is true.
	 */
	private boolean available = false; // avoid usse pay when before mBroadcastReceiver initing.

	IabBroadcastReceiver broadcastReceiver;
	/**
	 * Holds purchases that are owned but not yet consumed. The inventory result replaces it, a new
	 * purchase is appended, and a successful consumption removes one. Its head is always the next
	 * purchase to submit.
	 */
	private List<Purchase> unconsumedPurchases = null;
	private Activity activity = null;
	/**
	 * Set when setup, verification or a purchase starts, and cleared when that chain ends or
	 * fails. While it is set, launchPurchase returns without calling the listener.
	 */
	private boolean locked = false;
	/**
	 * Records the iggId that the current itemsLoader was built for.
	 */
	private String lastIggId = "";
	/**
	 * Goes into the payload only for fraud-repay orders; pay resets it to an empty string.
	 */
	private String repayRmId;
	
	private PaymentItemsComposer itemsLoader;
	
	// request type
	private IGGSDKConstant.orderType orderType;
	
	/**
	 * Chooses the store type set on the helper and is also passed to the gateway on each
	 * submission.
	 */
	IGGSDKConstant.PaymentType paymentType;

	public interface IGGPurchaseListener
	{
	   void onIGGPurchasePreparingFinished(boolean success, String message);
		void onIGGPurchaseStartingFinished(boolean success);
		void onIGGPurchaseFinished(Purchase purchase, Boolean success);
		void onIGGPurchaseFailed(IGGPurchaseFailureType failureType, Purchase purchase);
	};
	
	/**
	 * Only stores its arguments; initialize must run before any purchase can start.
	 */
	public IGGPayment(Activity activity, IGGSDKConstant.PaymentType iggPayment, String gameId, String iggId)
	{
		this.gameId = gameId;
		this.iggId = iggId;
		
		this.paymentType = iggPayment;
		
		this.activity = activity;
	}
	
	public IGGPayment(Activity activity, String gameId, String iggId)
	{
		// Defaults the store to Google Play.
		this(activity, IGGSDKConstant.PaymentType.GOOGLE_PLAY, gameId, iggId);
	}

	/**
	 * Configures the IabHelper singleton with context, signature key and store type, then starts
	 * setup with this object as listener. The result arrives in onIabSetupFinished. Any payment
	 * type other than BAZAAR is configured as GOOGLE_PLAY.
	 */
	public void initialize(IGGPurchaseListener loadListener)
	{
		Log.d(TAG, "in initPayHelper");
		this.unconsumedPurchases = new ArrayList<Purchase>();
		this.purchaseListener = loadListener;
		Log.d(TAG, IGGSDK.sharedInstance().getPaymentKey());
		this.iggPaymentHelper = IabHelper.sharedInstance();
		this.iggPaymentHelper.setContext(activity);
		
		this.iggPaymentHelper.setSignatureBase64(IGGSDK.sharedInstance()
				.getPaymentKey());
		
		if (this.paymentType == IGGSDKConstant.PaymentType.BAZAAR) {
			this.iggPaymentHelper.setPaymentType(IGGSDKConstant.PaymentType.BAZAAR);
		} else {
			this.iggPaymentHelper.setPaymentType(IGGSDKConstant.PaymentType.GOOGLE_PLAY);
		}
		
		iggPaymentHelper.enableDebugLogging(true);
		Log.d(TAG, "Try to Starting IAP setup.");
		iggPaymentHelper.startSetup(this);
		
		Log.d(TAG, "out initPayHelper");
	}

	/**
	 * Runs when the object is garbage-collected. It unregisters the receiver from the application,
	 * destroys the composer and disposes the helper. Nulling the helper makes any late callback
	 * return early, since each callback checks it.
	 */
	@Override
	public void finalize()
	{
		try
		{
			super.finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		try 
		{
			if(this.broadcastReceiver != null)
			{
				IGGSDK.sharedInstance().getApplication().unregisterReceiver(this.broadcastReceiver);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		if(itemsLoader != null)
		{
			itemsLoader.destroy();
		}
		
		Log.d(TAG, "Destroying helper.");
		if (this.iggPaymentHelper != null)
		{
			this.iggPaymentHelper.disposeWhenFinished();
			this.iggPaymentHelper = null;
		}
	}

	public boolean isAvailable()
	{
		return this.available;
	}

	public IabHelper getIABHelper()
	{
		return this.iggPaymentHelper;
	}

	public boolean loadItems(PaymentItemsListener loadListener)
	{
		// Defaults the platform to "android".
		return this.loadItems("android", loadListener);
	}
	
	public boolean loadItems(String platform, PaymentItemsListener loadListener)
	{
		// Defaults gpjOnly to false.
		return this.loadItems(platform, false, loadListener);
	}

	/**
	 * Reuses the same composer while iggId is unchanged and replaces it when iggId changes. For
	 * example, after loading with "A" and then calling setIggId("B"), the next call destroys the
	 * old composer and builds a new one.
	 */
	public boolean loadItems(String platform, boolean gpjOnly, PaymentItemsListener loadListener)
	{
		// recreate the items loader whenever the IGG id changes
		if(!lastIggId.equals(iggId))
		{
			lastIggId = iggId;
			
			if(this.itemsLoader != null)
			{
				this.itemsLoader.destroy();
			}
			
		    itemsLoader = new PaymentItemsComposer(platform, gpjOnly);
		    itemsLoader.setPlatform(platform);
		    itemsLoader.setGpjOnly(gpjOnly);
		}
	    return itemsLoader.loadItems(iggId, loadListener);	
	}
	
	public int getPurchaseLimit()
	{
	    // Requires a prior loadItems call, because itemsLoader is created only there.
	    return itemsLoader.getPurchaseLimit();
	}

	/**
	 * The order type and rm id are stored in fields and read later by launchPurchase when it
	 * builds the payload.
	 */
	public void fraudPay(String productId, String rmId)
	{
		this.orderType = IGGSDKConstant.orderType.FRAUD_REPAY;
		this.repayRmId = rmId;

		this.launchPurchase(productId);
	}
	
	public void pay(String productId)
	{
		
		this.orderType = IGGSDKConstant.orderType.NORMAL;
		this.repayRmId = "";
	
		this.launchPurchase(productId);
	}

	private void launchPurchase(String productId)
	{
		Log.d(TAG, "isLocked" + this.locked);
		if (this.locked)
		{
			return;
		}

		Log.d(TAG, "in pay prudctID = " + productId);

		if (!this.available)
		{
			Log.e(TAG, "Please google play Payment initialized successfully, then initiate purchase");
			return;
		}

		// If the product is already owned but unconsumed, the billing flow is skipped and the
		// existing purchase is resubmitted to the gateway. For example, with unconsumed [skuA,
		// skuB], pay("skuB") verifies the stored skuB purchase.
		Boolean isUnconsumeItem = false;
		Purchase consumePurchase = null;
		// Locked before scanning, so a second call returns early until this chain clears the flag.
		this.locked = true;
		Iterator<Purchase> i = this.unconsumedPurchases.iterator();
		while (i.hasNext())
		{
			consumePurchase = i.next();
			Log.e(TAG, "The last  unconsumed product ID:" + consumePurchase.getSku());
			if (consumePurchase.getSku().equals(productId))
			{
				isUnconsumeItem = true;
				break;
			}
		}
		if (isUnconsumeItem)
		{
			Log.d(TAG, "you have by the item just post to igg" + productId);
			
			this.verifyConsumeFinished(consumePurchase);
			
		}
		else
		{
			Log.d(TAG, "try to buy flow " + productId);
			if (this.iggPaymentHelper != null)
			{
				// If the helper is busy, the lock is released and a starting failure is reported,
				// so the caller can retry.
				if (this.iggPaymentHelper.isAsyncInProgress())
				{
					this.locked = false;
					Log.e(TAG, "There is  reasons: Last orders are consuming,please wait retry");
					this.purchaseListener.onIGGPurchaseStartingFinished(false);
					return;
				}

				try
				{
				    // Character id and server id come from the game delegate and are each left
				    // unset when not available. The IGG id and order type are always set.
				    IGGPaymentPayload payload = new IGGPaymentPayload();
					IGGGameDelegate gameDelegate = IGGSDK.sharedInstance().getGameDelegate();
					IGGCharacter ch = null;
					if (null != gameDelegate) {
					    ch = gameDelegate.getCharacter();
					}
					
					if (ch != null && ch.getCharId() != null) {
					    payload.setCharacterId(ch.getCharId());
					}
					
					IGGServerInfo serverInfo = null;
					if (null != gameDelegate) {
					    serverInfo = gameDelegate.getServerInfo();
					}
					
					if (serverInfo != null && serverInfo.getServerId() != null) {
					    payload.setServerId(serverInfo.getServerId());
					}
					
					payload.setIggId(this.iggId);
					
					if (this.orderType == IGGSDKConstant.orderType.FRAUD_REPAY) {
					    payload.setOrderType(FRAUD_REPAY_ORDER_TYPE);
					    payload.setRmId(this.repayRmId);
					} else {
					    payload.setOrderType(NORMAL_ORDER_TYPE);
					}
					    
					
					// The payload travels as the purchase's developer payload, and the outcome
					// arrives in onIabPurchaseFinished.
					this.iggPaymentHelper.launchPurchaseFlow(activity, productId, PURCHASE_QUEST_CODE, this, payload.serialize());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
					this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, null);
					this.locked = false;
				}

			}
			else
			{
				Log.e(TAG, "There is reasons: Payment initialization failed");
			}
		}

		Log.d(TAG, "out pay");
	}

	@Override
	public void receivedBroadcast()
	{
		Log.e(TAG, "Received broadcast notification. Querying inventory.");
		try
		{
			this.iggPaymentHelper.queryInventoryAsync(this);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			Log.e(TAG, "**** TrivialDrive Error: " + "Error querying inventory. Another async operation in progress.");
		}
	}

	// Callback for when setup process finishes
	@Override
	public void onIabSetupFinished(IabResult result)
	{
		Log.d(TAG, "in onIabSetupFinished");
		// Locked during setup so that pay cannot start until the inventory has been processed.
		this.locked = true;
        
		if (!result.isSuccess())
		{
			Log.e(TAG, "Problem setting up in-app billing: " + result);
			this.locked = false;
			Log.e(TAG, "Payment initialization failed,Please check install a new version of Google Play and make sure your system version largers than 2.2 please and  whether the network is limited and whether this configuration google play account");
			this.purchaseListener.onIGGPurchasePreparingFinished(false, "Run function onIabSetupFinished() fails.Problem setting up in-app billing: " + result);
			return;
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (iggPaymentHelper == null)
			return;
		purchaseListener.onIGGPurchasePreparingFinished(true, null);
		
		// The receiver is registered only once, on the application rather than the activity, and
		// finalize unregisters it.
		if (this.broadcastReceiver == null)
		{
			Log.e(TAG, "mBroadcastReceiver register");
			this.broadcastReceiver = new IabBroadcastReceiver(this);
			IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			IGGSDK.sharedInstance().getApplication().registerReceiver(this.broadcastReceiver, broadcastFilter);
		}

		// IAB is fully set up. Now, let's get an inventory of current
		// purchases.
		Log.d(TAG, "Setup successful. Querying inventory.");
		this.available = true;
		try
		{
			iggPaymentHelper.queryInventoryAsync(this);
		}
		catch (Exception e)
		{
			this.locked = false;
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "Error querying inventory. Another async operation in progress.");
		}
		Log.d(TAG, "out onIabSetupFinished");
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	{
		// Only the first owned purchase is submitted here. The rest follow one at a time from
		// onConsumeFinished, because each successful consumption submits the new head of the list.
		Log.d(TAG, "in QueryInventoryFinishedListener");

		// Have we been disposed of in the meantime? If so, quit.
		if (this.iggPaymentHelper == null)
			return;

		// Is it a failure?
		if (result.isFailure())
		{
			Log.e(TAG, "Failed to query inventory: " + result);
			Log.e(TAG, "Last items consumed failure,Please Check whether the network is limited");
			return;
		}

		// check all owned purchases and submit the first unconsumed one
		this.unconsumedPurchases = inventory.getAllPurchases();
		if (this.unconsumedPurchases.size() > 0)
		{
			this.verifyConsumeFinished(this.unconsumedPurchases.get(0));
		}
		else
		{
			this.locked = false;
		}

		Log.d(TAG, "out QueryInventoryFinishedListener");
	}

	/**
	 * Creates a new gateway for each submission, and the result arrives in
	 * onIGGPurchaseSubmittalFinished. A null purchase does nothing and leaves the lock unchanged.
	 */
	public void verifyConsumeFinished(Purchase consumePurchase)
	{
		if (consumePurchase != null)
		{
			try
			{
				this.locked = true;
					
				IGGPaymentGateway iggPaymentGateway = new IGGPaymentGateway();
				iggPaymentGateway.submit(paymentType, consumePurchase, this.gameId, this.iggId, this);
			}
			catch (Exception e)
			{
				this.locked = false;
				Log.e(TAG, e.getMessage());
			}

		}
	}

	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		// if we were disposed of in the meantime, quit.
		if (this.iggPaymentHelper == null)
		{
			return;
		}

		// Response -1005 is reported as a user cancellation; every other failure is reported as
		// IAB_PURCHASE.
		if (result.isFailure())
		{
			Log.e(TAG, "Error purchasing: " + result);
			this.locked = false;
			// check if user cancelled payment (-1005)
			if(result.getResponse() == -1005) {
				this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_CANCELED, purchase);
			}else {
				this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, purchase);
			}
			return;
		}

		// Purchase successful
		Log.d(TAG, "Purchase successful try to post to igg");
		
		// The purchase is added before verification so that onConsumeFinished can remove it. If
		// verification fails, it stays in the list and is picked up by the next pay for the same
		// product or by the next inventory query.
		this.unconsumedPurchases.add(purchase);
		// igg verify order
		this.verifyConsumeFinished(purchase);

		Log.d(TAG, "out OnIabPurchaseFinishedListener");
	}

	@Override
	public void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted,
			Purchase purchase)
	{
		// Success means the gateway answered, and accepted carries its verdict to the listener.
		// The purchase is consumed in both cases.
		if (success)
		{
			Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");
			if(accepted){
			   purchaseListener.onIGGPurchaseFinished(purchase, true);			
			} else {
			   purchaseListener.onIGGPurchaseFinished(purchase, false);
			}
			try
			{
				Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished= accepted==" + this.locked);
				// The consumption result arrives in onConsumeFinished, which releases the lock.
				iggPaymentHelper.consumeAsync(purchase, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error consuming gas. Another async operation in progress.");
				this.locked = false;
			}
			
		}
		else
		{
			// The purchase is not consumed and remains in unconsumedPurchases, so it can be
			// submitted again later.
			this.locked = false;
			Log.d(TAG, "onIGGPurchaseSubmittalFinished success:false isLocked" + this.locked);
			this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase);
		}
	}

	// Called when consumption is complete
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		// if we were disposed of in the meantime, quit.
		if (this.iggPaymentHelper == null)
		{
			return;
		}

		// On success the purchase is removed and the next one is submitted, so the chain continues
		// until the list is empty. For example, three inventory purchases are verified and
		// consumed one after another.
		if (result.isSuccess())
		{
			this.unconsumedPurchases.remove(purchase);
			this.locked = false;
			if (this.unconsumedPurchases.size() > 0)
			{
				this.verifyConsumeFinished(this.unconsumedPurchases.get(0));
			}
			Log.d(TAG, "Purchase successful.");
		}
		else
		{
			// On failure the purchase stays in the list, and the lock is still released.
			this.locked = false;
			Log.d(TAG, "onConsumeFinished consume failed");
		}

		Log.d(TAG, "out OnConsumeFinishedListener");
	}

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getIggId() {
        return iggId;
    }

    /**
     * The new id is used by the next loadItems, payload and gateway submission.
     */
    public void setIggId(String iggId) {
        this.iggId = iggId;
    }
	
	/**
	 * Passed through to PaymentItemsComposer.loadItems, which receives these two callbacks, one
	 * for cached items and one for the loaded result with its error.
	 */
	public interface PaymentItemsListener {
		void onLoadCachePaymentItemsFinished(List<IGGGameItem> items);
		void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> items);
	};

}
