/*
 * Drives Amazon in-app purchasing for consumable items and reports results to a single
 * GPCPurchaseListener. loadItems fetches the game's item list from the payment service and sets
 * how many SKU lookup batches to expect. getValidPurchaseForSkus merges each batch of Product data
 * into itemsBySku and, after the last one, frees the load lock and passes the map on. pay starts a
 * purchase only for SKUs already in that map and keeps the payload. handleReceipt then sends
 * consumable receipts to the gateway with a payload cached per receipt and user, and notifies
 * fulfillment. initialize must run before any callback path, since every report goes through
 * purchaseListener.
 */
package com.garbelix.sdk.payment.amazon_iap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCGatewayPayload;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.listener.PaymentItemsAndUserLimitListener;
import com.garbelix.sdk.payment.service.PurchaseService;
import com.garbelix.sdk.payment.service.bean.GPCGameItemAndUserLimit;
import com.garbelix.sdk.payment.service.listener.SubmittalAmazonOfPurchaseFinishedListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPCIapManager {

	public static final String TAG = "GPCLapManager";
	/**
	 * Local storage file that keeps the generated payload per receipt and user, so a receipt
	 * delivered again is submitted with the same payload.
	 */
	public static final String PAYLOAD_CACHE_FILE = "payload_info_cache.tmp";
	/**
	 * Payload of the latest pay call; it is used when a receipt's payload is first generated.
	 */
	public GPCPaymentPayload pendingPayload;
	public final Context context;
	public LocalStorage localStorage;
	public Map<String, Product> itemsBySku;
	public PurchaseService purchaseService;
	public GPCPurchaseListener purchaseListener;
	public String gameCode;
	public String gameId;
	public int itemCount;
	/**
	 * Number of SKU lookup batches still awaited, counted down by getValidPurchaseForSkus.
	 */
	public int searchTimes;
	public static final int SEARCHPRECOUNT = 20;
	public GPCUserIapData userIapData;
	/**
	 * True when no item load is in progress; loadItems claims it with compareAndSet. It is set
	 * back on a load error, on a cached result, after the last batch, or in PurchasePrepare.
	 */
	public AtomicBoolean itemsLoadIdle = new AtomicBoolean(true);
	public int purchaseLimit = GPCPaymentPurchaseLimitationNone;
	public static final int GPCPaymentPurchaseLimitationNone = 0;
	/**
	 * Bit flags: Both equals User | Device, 0x1 | 0x2 = 0x3.
	 */
	public static final int GPCPaymentPurchaseLimitationUser = 0x1;
	public static final int GPCPaymentPurchaseLimitationDevice = 0x2;
	public static final int GPCPaymentPurchaseLimitationBoth = 0x3;


	public interface GPCPurchaseListener {
		void onGPCPurchaseFinished(Receipt paramReceipt);
		void onGPCPurchaseFailed(GPCPurchaseFailureType type, String invalidSku);
		void onGPCPurchasePreparingFailedFinished(AmazonPreparingFailureType type, String invalidSku);
		void onGPCGetPurchaseProuduct(Map<String, Product> skuMap);
	}

	public GPCIapManager(Activity activity, String gameId, String gameCode) {
		this.gameId = gameId;
		this.gameCode = gameCode;
		this.context = activity;
		this.localStorage = new LocalStorage(activity,
				PAYLOAD_CACHE_FILE);
		this.itemsBySku = new HashMap<String, Product>();
		purchaseService = PaymentFactory.getPurchaseService();
	}

	public void dispose() {
		if (itemsBySku != null && itemsBySku.size() > 0) {
			itemsBySku.clear();
		}
	}

	public void initialize(final GPCIapManager.GPCPurchaseListener purchaseListener) {
		this.purchaseListener = purchaseListener;
	}

	/**
	 * A null id drops the stored user data; a new or changed id replaces it, and the same id keeps
	 * the existing object.
	 */
	public void setAmazonUserId(String userId, String marketplace){
		if (userId == null) {
			if(userIapData != null){
				this.userIapData = null;
			}
		} else {
			if(userIapData == null || !userId.equals(userIapData.getAmazonUserId())){
				this.userIapData = createUserIapData(userId,
						marketplace);
			}
		}
	}

	public GPCUserIapData getUserIapData() {
		return userIapData;
	}

	public boolean isLoadItemsEnd() {
		return itemsLoadIdle.get();
	}

	public void loadItems(final PaymentItemsListener listener) {
		loadItems("amazonmobile", listener);
	}

	public void getUserData() {
		PurchasingService.getUserData();
	}

	/**
	 * Ends a preparation step that failed: frees the load lock so loadItems can be retried, then
	 * reports which step failed.
	 */
	public void PurchasePrepare(AmazonPreparingFailureType type, String invalidSku){
		itemsLoadIdle.set(true);
		purchaseListener.onGPCPurchasePreparingFailedFinished(type, invalidSku);
	}

	public void getPurchaseUpdates(boolean reset) {
		PurchasingService.getPurchaseUpdates(reset);
	}

	/**
	 * Example: 45 items gives 3 batches; three calls leave 2, 1, then 0, and only the third hands
	 * the full map to the listener. When searchTimes is already 0, as after a load of zero items,
	 * the first call reports at once.
	 */
	public void getValidPurchaseForSkus(Map<String, Product> skuMap) {
		itemsBySku.putAll(skuMap);
		if (searchTimes != 0) {
			LogUtils.e(TAG, "searchTimes" + searchTimes);
			searchTimes--;
		}
		LogUtils.e(TAG, "second searchTimes:" + searchTimes);
		if (searchTimes == 0) {
			itemsLoadIdle.set(true);
			this.purchaseListener.onGPCGetPurchaseProuduct(itemsBySku);
		}
	}

	public int getPurchaseLimit() {
		return purchaseLimit;
	}

	public void loadItems(String platform, final PaymentItemsListener listener) {
		// Items already loaded are not fetched again; the caller gets an exception with code 101
		// and no list, and dispose empties the map to allow a reload.
		if (itemsBySku != null && itemsBySku.size() > 0) {
			listener.onPaymentItemsLoadFinished(
					GPCExceptionUtils.instantiatedException("120405", "10",
							101),
					null);
			return;
		}

		// Only one load runs at a time; a second caller gets code 102 while the flag is held.
		if (!itemsLoadIdle.compareAndSet(true, false)) {
			LogUtils.i(TAG, "上次请求未结束，请等待结束后重新获取商品信息");
			listener.onPaymentItemsLoadFinished(
					GPCExceptionUtils.instantiatedException("120405", "10",
							102),
					null);
			return;
		}

		PaymentFactory.getPaymentService().loadItemsAndUserLimit(this.gameCode, platform, "", true, new PaymentItemsAndUserLimitListener() {
			@Override
			public void onPaymentItemsLoadFinished(
					GPCException exception, GPCGameItemAndUserLimit type) {
				// On error the lock is freed and the code is remapped by convertException; on
				// success the lock stays held until the SKU batches finish.
				if (exception.isOccurred()) {
					itemsLoadIdle.set(true);
					listener.onPaymentItemsLoadFinished(
							convertException(exception), null);
				} else {
					handleItemsLoaded(type);
				}
			}

			@Override
			public void onPaymentItemsLoadFinishedWithCache(
					GPCException exception, GPCGameItemAndUserLimit type) {
				// Cached items free the lock right away, unlike the fresh path.
				itemsLoadIdle.set(true);
				handleItemsLoaded(type);
			}

			private void handleItemsLoaded(
					GPCGameItemAndUserLimit type) {
				purchaseLimit = type.getPurchaseLimit();

				itemCount = type.getGameItems().size();
				// Rounds up: 45 items at 20 per batch gives 2, plus 1 for the remainder, so 3.
				searchTimes = itemCount / SEARCHPRECOUNT;
				if(itemCount % SEARCHPRECOUNT != 0){
					searchTimes = searchTimes + 1;
				}
				listener.onPaymentItemsLoadFinished(GPCException.noneException(), type.getGameItems());
			}
		});

	}

	/**
	 * The payload is stored before the SKU check, so it is replaced even when false is returned
	 * for an unknown SKU.
	 */
	public boolean pay(String sku, GPCPaymentPayload payload) {
		pendingPayload = payload;
		boolean isItem = itemsBySku.containsKey(sku);
		if (isItem) {
			PurchasingService.purchase(sku);
			return true;
		}
		return false;
	}

	public void handleReceipt(final Receipt receipt, final UserData userData) {

		// Only consumables are processed; entitled and subscription receipts are ignored.
		switch (receipt.getProductType()) {
			case ENTITLED:
				break;
			case SUBSCRIPTION:
				break;
			case CONSUMABLE:
				handleConsumablePurchase(receipt, userData);
				break;
		}
	}

	public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
		try {
			if (receipt.isCanceled()) {
				LogUtils.e(TAG, "Canceled receiptId:" + receipt.getReceiptId());
				// A cancelled receipt is still submitted to the gateway, and its result is only
				// logged.
				revokeConsumablePurchase(receipt, userData);
			} else {
				LogUtils.i(TAG, "receiptId:" + receipt.getReceiptId());
				LogUtils.i(TAG, "userId:" + userData.getUserId());
				LogUtils.i(TAG, "userId:" + gameCode);
				LogUtils.i(TAG, "sku:" + receipt.getSku());
				purchaseService.submitAmazon(receipt.getReceiptId(), userData.getUserId(), gameId, gameCode, receipt.getSku(), getOrCreatePayload(gameId, receipt.getReceiptId(), userData.getUserId()), new SubmittalAmazonOfPurchaseFinishedListener() {
					@Override
					public void onPurchaseSubmittalFinished(boolean submitSuccess, boolean fulfilled, final String receiptId) {
						// Fulfillment is reported to the store whenever the gateway accepted the
						// receipt, fulfilled or not; the listener hears of success only when both
						// flags are true.
						if (submitSuccess && fulfilled) {
							LogUtils.e(TAG, "------------PurchasingService.notifyFulfillment-----------------.");
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
							LogUtils.i(TAG, "purchase success.");
							purchaseListener.onGPCPurchaseFinished(receipt);
						} else {
							purchaseListener.onGPCPurchaseFailed(GPCPurchaseFailureType.GPC_GATEWAY, receipt.getSku());
							if (submitSuccess && !fulfilled) {
								PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
							}
						}
					}
				});
			}
		} catch (Throwable throwable) {
			// Any throwable, including one from a missing receipt or user data, is reported as a
			// purchase failure with the SKU when known.
			LogUtils.e(TAG, "Purchase cannot be completed, please retry");
			String sku = null;
			if (receipt != null && receipt.getSku() != null) {
				sku = receipt.getSku();
			}
			purchaseFailed(sku);
		}
	}

	public final GPCUserIapData createUserIapData(String userId, String marketplace){
		return new GPCUserIapData(userId, marketplace);
	}

	/**
	 * The cache key is receiptId followed by userId. The first call builds the payload from
	 * pendingPayload and stores it, and later calls for the same pair return the stored text even
	 * if pendingPayload has changed.
	 */
	public final String getOrCreatePayload(String gameId, String receiptId, String userId) {
		String cachedPayload = localStorage.readString(receiptId + userId);
		String response;

		if (TextUtils.isEmpty(cachedPayload)) {
			response = GPCGatewayPayload.generateInAppItemPayload(gameId,GPCSDKConstant.OrderType.NORMAL, "",pendingPayload);
			localStorage.writeString(receiptId + userId, response);
		} else {
			response = cachedPayload;
		}

		return response;
	}

	public void purchaseFailed(String sku){
		LogUtils.e(TAG,"purchaseFailed sku:" + sku);
		this.purchaseListener.onGPCPurchaseFailed(GPCPurchaseFailureType.IAB_PURCHASE, sku);
	}

	public void purchaseInvalidProductFailed(String sku){
		LogUtils.e(TAG,"purchaseInvalidProductFailed sku:" + sku);
		this.purchaseListener.onGPCPurchaseFailed(GPCPurchaseFailureType.INVALID_PRODUCT_PURCHASE, sku);
	}

	public final void revokeConsumablePurchase(final Receipt receipt, final UserData userData) {
		purchaseService.submitAmazon(receipt.getReceiptId(), userData.getUserId(), gameId, gameCode, receipt.getSku(), getOrCreatePayload(gameId, receipt.getReceiptId(), userData.getUserId()), new SubmittalAmazonOfPurchaseFinishedListener() {
			@Override
			public void onPurchaseSubmittalFinished(boolean submitSuccess, boolean fulfilled, final String receiptId) {
				LogUtils.e(TAG, "revokeConsumablePurchase " + " receiptId：" + receiptId + " submit ");
			}
		});
	}

	/**
	 * Wraps a copy of the original exception under a new code chosen by its numeric value, in
	 * three groups: 4000 or 6000, 5000 or 5001, and anything else. The last group includes 0, used
	 * when the code is not numeric.
	 */
	public final GPCException convertException(GPCException exception) {
		GPCException convertedException = GPCException.exception(exception.getCode());
		int cgiCode = 0;
		try {
			cgiCode = exception.getCodeInteger();
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
		switch (cgiCode) {
			case 4000:
			case 6000:
				convertedException = GPCException.exception("120402", "32").underlyingException(convertedException);
				break;
			case 5000:
			case 5001:
				convertedException = GPCException.exception("120403", "20").underlyingException(convertedException);
				break;
			default:
				convertedException = GPCException.exception("120401", "10").underlyingException(convertedException);
		}
		return convertedException;
	}

	public enum AmazonPreparingFailureType {

		GET_USER_DATA,
		GET_PRODUCT_DATA;

		public static AmazonPreparingFailureType[] allTypes() {
			return new AmazonPreparingFailureType[]{
					GET_USER_DATA,
					GET_PRODUCT_DATA};
		}
	}

	public enum GPCPurchaseFailureType {

		IAB_SETUP,
		IAB_PURCHASE,
		INVALID_PRODUCT_PURCHASE,
		GPC_GATEWAY;

		public static GPCPurchaseFailureType[] allTypes() {
			return new GPCPurchaseFailureType[]{
					IAB_SETUP,
					IAB_PURCHASE,
					INVALID_PRODUCT_PURCHASE,
					GPC_GATEWAY};
		}
	}

	public interface PaymentItemsListener {
		void onPaymentItemsLoadFinished(GPCException exception, List<GPCGameItem> gameItems);
	}
}
