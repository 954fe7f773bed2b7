/*
 * Loads one promotional showcase from a remote promotion endpoint and reports the user's one-time
 * or permanent dismissal of it. initialize stores the context and reads the Android ID, MAC
 * address and IMEI, using empty strings when one is unavailable. It then fetches the ADID in an
 * SDKTask and reports the outcome to the listener through a Handler. loadShowcase, onDismiss and
 * onDismissForever each send a GET through LegacyServiceClient to a URL from buildRequestUrl,
 * which reads the fields that initialize fills. Transport errors, a nonzero server error field and
 * JSON parse failures each map to a distinct exception code.
 */
package com.garbelix.sdk.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.promotion.bean.GPCPromotionReward;
import com.garbelix.sdk.promotion.bean.GPCShowcase;
import com.garbelix.sdk.promotion.listener.GPCInitializationListener;
import com.garbelix.sdk.promotion.listener.GPCShowcaseLoadingListener;
import com.garbelix.sdk.promotion.listener.GPCShowcaseOperationListener;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;
import com.garbelix.util.SDKTask;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCPromotionService {

	public static final String TAG = "GPCPromotionService";

	public Context context;

	/**
	 * Set only by the initialize handler when the ADID lookup succeeds. It is null until then.
	 */
	public String adid;

	public String appId;

	public String userId;

	/**
	 * The three hardware IDs are filled by initialize and only ever read by buildRequestUrl, which
	 * hashes them.
	 */
	public String androidId;

	public String macAddress;

	public String imei;

	//----------------------------------------------------------------
	//  Public Initializers
	//----------------------------------------------------------------

	public GPCPromotionService(String appId, String userId) {
		// Only the app and user IDs are set here. Every device ID and the ADID stay null until
		// initialize runs.
		this.appId = appId;
		this.userId = userId;
	}

	//----------------------------------------------------------------
	//  Interfaces
	//----------------------------------------------------------------

	public void initialize(Context appContext, final GPCInitializationListener listener) {
		this.context = appContext;

		try {
			// Read inside a try because the lookup can throw. On failure the ID becomes an empty
			// string, so the URL builder still hashes a defined value.
			String tempID = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			this.androidId = tempID;
		} catch (Exception e) {
			this.androidId = "";
			LogUtils.w(TAG, "Failed to get androidId");
			LogUtils.e(TAG, "", e);
		}

		String mac = DeviceUtil.getLocalMacAddress(this.context);
		// A null or empty MAC or IMEI is normalised to an empty string before any hashing.
		this.macAddress = (TextUtils.isEmpty(mac)) ? "" : mac;
		String imei = DeviceUtil.getImei(this.context);
		this.imei = (TextUtils.isEmpty(imei)) ? "" : imei;

		// The ADID is fetched off the main thread and reported back through this handler.
		final MessageHandler handler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// A what of 0 carries the ADID and completes initialization with a none exception.
				// A what of 1 is sent when getADID throws and yields error 240402 with code 1110.
				// Any other value yields 240401 with code 1111. In every branch the listener also
				// receives this service instance.
				if (msg.what == 0) {
					adid = (String) msg.obj;
					listener.onInitializeFinished(GPCException.noneException(), GPCPromotionService.this);
				} else if (msg.what == 1) {
					listener.onInitializeFinished(GPCExceptionUtils.instantiatedException("240402", "10", 1110), GPCPromotionService.this);
				} else {
					listener.onInitializeFinished(GPCExceptionUtils.instantiatedException("240401", "10", 1111), GPCPromotionService.this);
				}
			}
		};

		// The ADID lookup runs through SDKTask's time-consuming path and posts its result to the
		// handler instead of calling the listener directly.
		new SDKTask().excuteForTimeConsuming(new SDKTask.SDKTaskRunnable<Void>() {
			@Override
			public Void run() throws Exception {
				try {
					String adid = GPCIdsManager.sharedInstance().getADID();
					Message msg = new Message();
					msg.what = 0;
					msg.obj = adid;
					handler.sendMessage(msg);
				} catch (Exception e) {
					LogUtils.e(TAG, "", e);
					handler.sendEmptyMessage(1);
				}
				return null;
			}
		}, null);
	}

	/**
	 * Sends the fetch-promotion action and builds a GPCShowcase from the response. The listener
	 * gets either a showcase with a none exception, or null with an error.
	 */
	public void loadShowcase(final GPCShowcaseLoadingListener listener) {
		LegacyServiceClient client = new LegacyServiceClient();
		client.getRequest(this.buildRequestUrl("fetch-promotion"), null, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {

			@Override
			public void onGeneralRequestFinished(GPCException exception, Integer httpStatusCode, String message) {
				// Transport failures are remapped by convertLoadError. For example, a code of 4000
				// becomes 240102 with category 32, wrapping B001.
				if (exception.isOccurred()) {
					listener.onShowcaseLoaded(convertLoadError(exception), null);
					return;
				}

				try {

					JSONObject responseObject = new JSONObject(message);
					// A nonzero error field means the server itself refused the request. Its value
					// is passed through as the third argument, so an error of 7 yields 240101,
					// "10", 7.
					int statusCode = responseObject.getInt("error");
					if (statusCode != 0) {
						GPCException requestError = GPCExceptionUtils.instantiatedException("240101", "10", statusCode);
						LogUtils.w(TAG, message);
						listener.onShowcaseLoaded(requestError, null);
						return;
					}

					// Every key below is required. A missing key or a wrong type throws
					// JSONException, and the whole load then fails with 240103 instead of
					// delivering a partial showcase.
					JSONObject resultObject = responseObject.getJSONObject("result");

					GPCPromotionReward reward = new GPCPromotionReward();
					reward.setPointsAwarded(resultObject.getInt("points"));
					reward.setRewardName(resultObject.getString("point_name"));

					GPCShowcase showcase = new GPCShowcase();
					showcase.setId(resultObject.getInt("id"));
					showcase.setTitle(resultObject.getString("title"));
					showcase.setContent(resultObject.getString("content"));
					showcase.setBannerImageURL(resultObject.getString("img"));
					showcase.setReward(reward);
					showcase.setTargetApp(resultObject.getString("target_app_sign"));
					showcase.setTargetURL(resultObject.getString("click_url"));

					listener.onShowcaseLoaded(GPCException.noneException(), showcase);

				} catch (JSONException e) {
					LogUtils.e(TAG, "", e);
					GPCException parseError = GPCExceptionUtils.instantiatedException("240103", "20", 10001);
					listener.onShowcaseLoaded(parseError, null);
				}

			}

		});
	}

	/**
	 * Reports a one-time close of the given showcase, identified by its id. The showcase must be
	 * non-null because its id is read first. The listener may be null and is checked before each
	 * call.
	 */
	public void onDismiss(final GPCShowcase showcase, final GPCShowcaseOperationListener listener) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", String.valueOf(showcase.getId()));

		LegacyServiceClient client = new LegacyServiceClient();
		client.getRequest(this.buildRequestUrl("close"), parameters, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {

			@Override
			public void onGeneralRequestFinished(GPCException exception, Integer httpStatusCode, String message) {
				if (exception.isOccurred()) {
					if (listener != null) {
						listener.onFinished(convertDismissError(exception));
					}
					return;
				}

				try {

					JSONObject responseObject = new JSONObject(message);
					int statusCode = responseObject.getInt("error");
					// Unlike loadShowcase, a nonzero server error is reported with the fixed code
					// 10002 rather than the server's value. No result object is read on success.
					if (statusCode != 0) {
						if (listener != null) {
							GPCException requestError = GPCExceptionUtils.instantiatedException("240201", "10", 10002);
							listener.onFinished(requestError);
						}
						return;
					}

					if (listener != null) {
						listener.onFinished(GPCException.noneException());
					}

				} catch (JSONException e) {
					LogUtils.e(TAG, "", e);
					if (listener != null) {
						GPCException parseError = GPCExceptionUtils.instantiatedException("240203", "20", 10001);
						listener.onFinished(parseError);
					}
				}

			}

		});
	}

	/**
	 * Same flow as onDismiss, but sends the ignore action and reports failures with the 2403xx
	 * codes and convertDismissForeverError.
	 */
	public void onDismissForever(final GPCShowcase showcase, final GPCShowcaseOperationListener listener) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", String.valueOf(showcase.getId()));

		LegacyServiceClient client = new LegacyServiceClient();
		client.getRequest(this.buildRequestUrl("ignore"), parameters, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {

			@Override
			public void onGeneralRequestFinished(GPCException exception, Integer httpStatusCode, String message) {
				if (exception.isOccurred()) {
					if (listener != null) {
						listener.onFinished(convertDismissForeverError(exception));
					}
					return;
				}

				try {

					JSONObject responseObject = new JSONObject(message);
					int statusCode = responseObject.getInt("error");
					if (statusCode != 0) {
						if (listener != null) {
							GPCException requestError = GPCExceptionUtils.instantiatedException("240301", "10", 10002);
							listener.onFinished(requestError);
						}
						return;
					}

					if (listener != null) {
						listener.onFinished(GPCException.noneException());
					}

				} catch (JSONException e) {
					LogUtils.e(TAG, "", e);
					if (listener != null) {
						GPCException parseError = GPCExceptionUtils.instantiatedException("240303", "20", 10001);
						listener.onFinished(parseError);
					}
				}

			}

		});
	}

	//----------------------------------------------------------------
	//  Internal Error Converter
	//----------------------------------------------------------------

	public final GPCException convertLoadError(GPCException error) {
		// Maps a transport error to a load error that wraps a generic B001 exception. Codes 4000
		// and 6000 give 240102 with category 32, codes 5000 and 5001 give 240103 with category 20,
		// and anything else gives 240101 with category 10.
		GPCException sdkException = GPCException.exception("B001");

		int errorCode;
		try {
			// If the code cannot be read as an integer, 0 is used instead, which falls through to
			// the default branch.
			errorCode = error.getCodeInteger();
		} catch (Exception e) {
			errorCode = 0;
			LogUtils.e(TAG, "", e);
		}

		GPCException outputError;
		if (errorCode == 4000 || errorCode == 6000) {
			outputError = GPCException.exception("240102", "32").underlyingException(sdkException);
		} else {
			switch (errorCode) {
			case 5000: {
				outputError = GPCException.exception("240103", "20").underlyingException(sdkException);
				break;
			}

			case 5001: {
				outputError = GPCException.exception("240103", "20").underlyingException(sdkException);
				break;
			}

			default: {
				outputError = GPCException.exception("240101", "10").underlyingException(sdkException);
			}
			}
		}

		return outputError;
	}

	/**
	 * Same mapping as convertLoadError but with 2402xx codes. For example, 5001 becomes 240203
	 * with category 20, and an unreadable code becomes 240201 with category 10.
	 */
	public final GPCException convertDismissError(GPCException error) {
		GPCException sdkException = GPCException.exception("B001");

		int errorCode;
		try {
			errorCode = error.getCodeInteger();
		} catch (Exception e) {
			errorCode = 0;
			LogUtils.e(TAG, "", e);
		}

		GPCException outputError;
		if (errorCode == 4000 || errorCode == 6000) {
			outputError = GPCException.exception("240202", "32").underlyingException(sdkException);
		} else {
			switch (errorCode) {
			case 5000: {
				outputError = GPCException.exception("240203", "20").underlyingException(sdkException);
				break;
			}

			case 5001: {
				outputError = GPCException.exception("240203", "20").underlyingException(sdkException);
				break;
			}

			default: {
				outputError = GPCException.exception("240201", "10").underlyingException(sdkException);
			}
			}
		}

		return outputError;
	}

	/**
	 * Same mapping as the other converters but with 2403xx codes. For example, 6000 becomes 240302
	 * with category 32.
	 */
	public final GPCException convertDismissForeverError(GPCException error) {
		GPCException sdkException = GPCException.exception("B001");

		int errorCode;
		try {
			errorCode = error.getCodeInteger();
		} catch (Exception e) {
			errorCode = 0;
			LogUtils.e(TAG, "", e);
		}

		GPCException outputError;
		if (errorCode == 4000 || errorCode == 6000) {
			outputError = GPCException.exception("240302", "32").underlyingException(sdkException);
		} else {
			switch (errorCode) {
			case 5000: {
				outputError = GPCException.exception("240303", "20").underlyingException(sdkException);
				break;
			}

			case 5001: {
				outputError = GPCException.exception("240303", "20").underlyingException(sdkException);
				break;
			}

			default: {
				outputError = GPCException.exception("240301", "10").underlyingException(sdkException);
			}
			}
		}

		return outputError;
	}

	//----------------------------------------------------------------
	//  Helpers
	//----------------------------------------------------------------

	public final String buildRequestUrl(String action) {
		try {
			// Values are concatenated as given. adid is still null until initialize succeeds, and
			// Java string concatenation then writes the text null.
			String urlParameters = "gid=" + this.appId + "&uid=" + this.userId + "&adid=" + this.adid;

			urlParameters += "&action=" + action;

			MD5 md5Encoder = new MD5();
			// Each hardware ID is hashed with MD5 after appending a fixed suffix, so the raw IDs
			// do not appear in the URL. An empty ID is still hashed together with the suffix.
			String pcfm = md5Encoder.getMD5ofStr(this.macAddress + "JkgpcGames");
			String pfci = md5Encoder.getMD5ofStr(this.imei + "JkgpcGames");
			String pcaci = md5Encoder.getMD5ofStr(this.androidId + "JkgpcGames");
			urlParameters = urlParameters + "&pcfm=" + pcfm + "&pcfi=" + pfci + "&apc=" + pcaci + "&platform=android"; // The hardware info.

			String urlFormat = "%s?%s";
			// For the close action the result looks like
			// base/app-install/client-api.php?gid=...&uid=...&adid=...&action=close&pcfm=...&pcfi=...&apc=...&platform=android.
			// The base comes from the local config's app-promotion entry. Any exception, including
			// from the config lookup, makes this return null.
			return String.format(Locale.US, urlFormat, ModulesManager.getLocalConfigManager().getGeneralUrl("app-promotion").URL() + "/app-install/client-api.php", urlParameters);
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Empty Handler subclass so initialize can override handleMessage in an anonymous instance. It
	 * is built with Handler's default constructor, which binds it to the Looper of the thread that
	 * calls initialize.
	 */
	public static class MessageHandler extends Handler {

	}

}
