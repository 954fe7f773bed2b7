package jp.co.belvevo.rewardsdk.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.List;
import java.util.UUID;

import jp.co.belvevo.rewardsdk.android.sdk.BelvevoShowOfferActivity;

public class BelvevoRewardUtil {

	/**
	 * Check the network status
	 * 
	 * @param context
	 * @return Is the network connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// No active network, or one that exists but is not connected, both count as unavailable.
		if (info == null || !info.isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * Check wether installed the given application or not.
	 * 
	 * @param context
	 * @param packageName
	 * @return wether installed the given application or not.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		// PackageName must not be empty
		if (packageName == null || packageName.equals("")) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		try {
			// The returned info is not used; only whether the lookup throws NameNotFoundException
			// matters.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	

	/**
	 * Check wether installed the application that have this urlScheme
	 * 
	 * @param context
	 * @param urlScheme
	 *            be used to detect app
	 * @return wether installed the application that have this urlScheme
	 */
	public static boolean isInstalledWithScheme(Context context, String urlScheme) {
		// urlScheme must not be empty
		if (urlScheme == null || urlScheme.equals("")) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// create Intent
		Intent intent = new Intent();
		// Only activities that declare this custom action and accept the scheme as data will
		// match, so a plain browser does not count as the advertiser app.
		intent.setAction("jp.co.belvevo.android.reward.DEFAULT");
		intent.setData(Uri.parse(urlScheme));
		// Get ResolveInfo
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Open a url with Browser.
	 * 
	 * @param context
	 * @param url
	 */
	public static void openURLWithBrowser(Context context, String url) {
		Log.d("jp.co.belvevo.rewardsdk.android", "Open a url with Browser: " + url);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	/**
	 * The URL, POST data and orientation are passed as extras under the names "request_url",
	 * "post_data" and "screen_orientation", which the offer activity reads.
	 */
	public static void openURLWithWebView(Context context,String url,String post_data,int ori){
		Log.d("jp.co.belvevo.rewardsdk.android", "Open a url with WebView: " + url);
		Log.d("jp.co.belvevo.rewardsdk.android", "param: " + post_data);
		Intent intent = new Intent();
		intent.setClass(context, BelvevoShowOfferActivity.class);
		intent.putExtra("request_url", url);
		intent.putExtra("post_data", post_data);
		intent.putExtra("screen_orientation",ori);
		context.startActivity(intent);
		}

	/**
	 * Generate a UUID
	 * 
	 * @param context
	 * @return uuid
	 */
	public static String generateUUID(Context context) {
		Log.d("jp.co.belvevo.rewardsdk.android", "generate UUID.");
		// A random version 4 UUID; the context is not used.
		return UUID.randomUUID().toString();
	}
}
