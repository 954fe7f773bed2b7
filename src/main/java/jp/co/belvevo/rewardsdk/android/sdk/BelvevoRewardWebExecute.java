/*
 * A singleton that holds the offer query settings and runs the reward SDK's two jobs: conversion
 * measurement and offer display. measureCV starts a background thread that finds a UUID (from the
 * database, then the publisher server, then a newly generated one) and fetches the advertiser
 * list. The thread then stores a UUID it had to obtain, picks advertiser apps that are installed
 * and not yet recorded, notices their program codes to the server and saves them. showOffer sends
 * the stored UUID and the current setter values to the HTTP layer. Both paths read the same
 * instance fields, so setters take effect on the next call.
 */
package jp.co.belvevo.rewardsdk.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import java.util.List;

import jp.co.belvevo.rewardsdk.android.BelvevoRewardSDKBGTask;
import jp.co.belvevo.rewardsdk.android.bean.Advertiser;
import jp.co.belvevo.rewardsdk.android.db.ProgramCodeDao;
import jp.co.belvevo.rewardsdk.android.db.UUIDDao;
import jp.co.belvevo.rewardsdk.android.net.AdvertiserNoticeParam;
import jp.co.belvevo.rewardsdk.android.net.Param;
import jp.co.belvevo.rewardsdk.android.net.ShowOfferParam;
import jp.co.belvevo.rewardsdk.android.net.BelvevoHttpBiz;
import jp.co.belvevo.rewardsdk.android.util.Log;
import jp.co.belvevo.rewardsdk.android.util.BelvevoRewardUtil;

public class BelvevoRewardWebExecute {
	/**
	 * Holds the publisher code from the latest measureCV call.
	 */
	public static String PublisherCode = null;
	private static BelvevoRewardWebExecute instance = new BelvevoRewardWebExecute();
	private String mSecureKey = null;
	private String mUserId = null;
	private String mIncentive = null;
	private Integer mPage = null;
	private Integer mCount = null;
	private String mOrder = null;
	private String mWhere = null;
	private int mOrientation = 0;
	/**
	 * Set while a MeasureCVThread runs so that a thread started meanwhile returns at once; cleared
	 * in the run's finally block.
	 */
	private boolean isMeasureCVRuning = false;
	/**
	 * Defaults to 480 and is replaced only by a positive value from setBGTaskRunTime.
	 */
	private int mBGTaskRunTime = 480;
	
	private BelvevoRewardWebExecute() {}

	public static BelvevoRewardWebExecute getInstance() {
		return instance;
	}
	
	/**
	 * Returns null when the read throws SQLException; the measure thread treats null as fatal and
	 * an empty string as "no UUID stored yet". The DAO is closed in every case.
	 */
	public String getUUID(Context context) {
		Log.d("jp.co.belvevo.rewardsdk.android", "get uuid from database.");
		String uuid = null;
		UUIDDao dao = new UUIDDao(context);
		try {
			dao.open();
			uuid = dao.getUUID();
		} catch (SQLException e) {
			Log.e("jp.co.belvevo.rewardsdk.android", "get uuid error.", e);
		} finally {
			dao.close();
		}
		return uuid;
	}
	/**
	 * Returns null when the read throws SQLException. The logging line queries the DAO once before
	 * the value is read.
	 */
	public String getProgramCode(Context context) {
		Log.d("jp.co.belvevo.rewardsdk.android", "get programCode from database.");
		String code = null;
		ProgramCodeDao dao = new ProgramCodeDao(context);
		try {
			dao.open();
			Log.d("","dao.getPCODE...." + "===="+ dao.getPCODE());
			code = dao.getPCODE();			
		} catch (SQLException e) {
			Log.e("jp.co.belvevo.rewardsdk.android", "get programCode error.", e);
		} finally {
			dao.close();
		}
		return code;
	}
	/**
	 * Returns false when the read throws SQLException, so checkAdvertiser then treats the code as
	 * unrecorded and checks installation.
	 */
	public boolean hasProgramCode(Context context,String programCode) {
		Log.d("jp.co.belvevo.rewardsdk.android", "get programCode from database.");
		boolean code = false;
		ProgramCodeDao dao = new ProgramCodeDao(context);
		try {
			dao.open();
			Log.d("","has Pcode in db");
			code = dao.hasPCODE(programCode);			
		} catch (SQLException e) {
			Log.e("jp.co.belvevo.rewardsdk.android", "get programCode error.", e);
		} finally {
			dao.close();
		}
		return code;
	}	
	
	/**
	 * Each call starts a new thread; it ends at once if an earlier measurement is still running.
	 */
	public void measureCV(Context context, String publisherCode) {
		PublisherCode = publisherCode;
		new MeasureCVThread(context, publisherCode).start();
	}
	
	/**
	 * Starts the background-task service and passes the publisher code as the "PublisherCode"
	 * extra.
	 */
	public void doBGTask(Context context, String publisherCode) {
		Intent bgTaskIntent = new Intent(context.getApplicationContext(), BelvevoRewardSDKBGTask.class);
		bgTaskIntent.putExtra("PublisherCode", publisherCode);
		context.getApplicationContext().startService(bgTaskIntent);
	}


	public void showOffer(Context context, String publisherCode) {
		Log.d("jp.co.belvevo.rewardsdk.android", "show offer start-----.");

		// 获得存储在数据库中
		String uuid = getUUID(context);
		// A missing UUID becomes an empty string, so the offer request is still sent.
		if (null == uuid) {
			Log.d("jp.co.belvevo.rewardsdk.android", "uuid is empty.");
			uuid = "";
		}

		// Setter values that were never set are passed as null.
		ShowOfferParam showOfferParam = new ShowOfferParam(publisherCode, uuid,
				mUserId, mSecureKey, mIncentive, mPage, mCount, mOrder, mWhere);
		BelvevoHttpBiz biz = new BelvevoHttpBiz(context);
		biz.showAd(showOfferParam,mOrientation);
		Log.d("jp.co.belvevo.rewardsdk.android", "show offer end-----.");
	}
	
	public void setOrientation(int orientation) {
		mOrientation  = orientation;		
	}
	
	public void setUserId(String userId, String secureKey) {
		mSecureKey = secureKey;
		mUserId = userId;
	}
	
	public void setIncentive(String incentive) {
		mIncentive = incentive;
	}
	
	public void setPage(Integer page){
		mPage = page;
	}
	
	public void setCount(Integer count){
		mCount = count;
	}
	
	public void setOrder(String order) {
		mOrder = order;
	}
	
	public void setWhere(String where) {
		mWhere = where;
	}
	
	public void setBGTaskRunTime(int runtime){
		// A value of zero or less restores the default, e.g. 0 gives 480 and 600 gives 600.
		if (runtime <=0 ){
			mBGTaskRunTime = 480;
		}else{
			mBGTaskRunTime = runtime;
		}
	}
	
	public int getBGTaskRunTime(){
		return mBGTaskRunTime;
	}
	
	/**
	 * An inner class, so run reads the outer instance's user id, secure key and running flag at
	 * the moment it runs.
	 */
	private class MeasureCVThread extends Thread {
		private Context context;
		private String publisherCode;
		
		public MeasureCVThread(Context context,String publisherCode) {
			this.context = context;
			this.publisherCode = publisherCode;
		}
		
		public void run() {
			if(isMeasureCVRuning){
				return;
			}
			isMeasureCVRuning = true;
			Log.d("jp.co.belvevo.rewardsdk.android", "measure cv start-----.");
			
			try {
				boolean isNewUser = false;
				boolean isSaveUUID = false;
				String uuid = getUUID(context);
				// Null here means the database read failed, which is different from an empty
				// string.
				if (uuid == null) {
						Log.d("jp.co.belvevo.rewardsdk.android", "get uuid from db failed!SDK end!");
						return;
				}
				//get http object 
				BelvevoHttpBiz biz = new BelvevoHttpBiz(context);
				// No UUID is stored. The publisher server is asked first; null from it aborts the
				// run. An empty answer means a random UUID is generated and isNewUser is set, and
				// that flag is sent with the advertiser list request.
				if (uuid.equals("")) {
					Log.d("jp.co.belvevo.rewardsdk.android","the UUID is empty in database");
					isSaveUUID = true;
					//get uuid by cp
					uuid = biz.getUUIDFromPublisher(new Param(publisherCode));
					if (uuid == null) {
						Log.d("jp.co.belvevo.rewardsdk.android", "get uuid from CP failed!SDK end!");
						return;
					}
					//cp don't support uuid
					if (uuid.equals("")) {
						Log.d("jp.co.belvevo.rewardsdk.android","the UUID is NULL by CP,Need gernate a new UUID.");
						uuid = BelvevoRewardUtil.generateUUID(context);
						isNewUser = true;
					}else{
						Log.d("jp.co.belvevo.rewardsdk.android","get uuid from CP OK!!");
					}
				}else{
					Log.d("jp.co.belvevo.rewardsdk.android","get uuid from db OK!!");
				}
				
				if (uuid == null) {
					Log.d("jp.co.belvevo.rewardsdk.android", "uuid is NULL!SDK end!");
					return;
				}
				
				//get by http
				List<Advertiser> advList = biz.getAdvertiserList(new Param(publisherCode,
						uuid, mUserId, mSecureKey),isNewUser);
				
				if (advList == null) {
					Log.d("jp.co.belvevo.rewardsdk.android", "get advertisers failed!SDK end!");
					return;
				}

				Log.d("jp.co.belvevo.rewardsdk.android", "advertiser count is :"+advList.size());
				
				// store UUID to database only when it was not read from the database.
				if (isSaveUUID) {
					try {
						Log.d("jp.co.belvevo.rewardsdk.android", "save UUID to database.");
						UUIDDao uuidDao = new UUIDDao(context);
						uuidDao.open();
						uuidDao.save(uuid);
						uuidDao.close();
					} catch (SQLException e) {
						Log.d("jp.co.belvevo.rewardsdk.android", "save UUID failed!SDK end!", e);
						return;
					}
				}
				// check advertise app installed
				String advProgramCodes = checkAdvertiser(context, advList);
				Log.d("jp.co.belvevo.rewardsdk.android","installed advertiser pCodes : "+advProgramCodes);
				
				// notice programCode to server
				if(advProgramCodes.equals("")){	
					Log.d("jp.co.belvevo.rewardsdk.android", "none installed advertisers,not send notice!");
					return;
				}
				
				// If the notice fails, the run ends without saving the codes, so the next run
				// checks those advertisers again.
				if(!biz.advertiserNotice(new AdvertiserNoticeParam(publisherCode,
						uuid, mUserId, mSecureKey, advProgramCodes))){
					Log.d("jp.co.belvevo.rewardsdk.android", "advertisers notice failed!");
					return;
				}
				
				// save advProgramCodes to database
				try {
					Log.d("jp.co.belvevo.rewardsdk.android", "save pCode to database.");
					ProgramCodeDao pCodeDao = new ProgramCodeDao(context);
					pCodeDao.open();
					// Codes are saved only after a successful notice, so hasProgramCode skips them
					// on later runs.
					String[] codes=advProgramCodes.split(",");
					for (String code : codes) {
					pCodeDao.save(code);
					}
					pCodeDao.close();
					Log.d("","checked and insert insert");
					
				} catch (SQLException e) {
					Log.d("jp.co.belvevo.rewardsdk.android","save advProgramCodes failed!SDK end!", e);
					return;
				}					
				Log.d("jp.co.belvevo.rewardsdk.android", "advertisers notice OK!");			

				
			} catch (Exception e) {
				Log.e("jp.co.belvevo.rewardsdk.android", "catched exception", e);
			} finally {
				// Runs on every exit, including the early returns, so the next measureCV call can
				// proceed.
				isMeasureCVRuning = false;
				Log.d("jp.co.belvevo.rewardsdk.android", "measure cv end-----.");
			}
		}
	}
	
	/**
	 * Builds a comma-joined list of program codes for advertisers whose code is not yet stored and
	 * whose app is found. For example, if A is recorded, B's package is installed and C only
	 * matches by URL scheme, the result is "B,C". It returns "" when none qualify.
	 */
	private String checkAdvertiser(Context context, List<Advertiser> advList) {
		Log.d("jp.co.belvevo.rewardsdk.android", "advertisers is or not installed check");
		StringBuilder builder = new StringBuilder();
		for (Advertiser ad : advList) {
			String packageName = ad.getPackageName();
			String urlScheme = ad.getUrlScheme();
			if (hasProgramCode(context, ad.getProgramCode())){
				Log.d("jp.co.belvevo.rewardsdk.android", "ProgramCode: " + ad.getProgramCode()
						+ "; PackageName: " + packageName +";UrlScheme: " + urlScheme);
			}else{
				Log.d("",""+ ad.getProgramCode());				
				Log.d("jp.co.belvevo.rewardsdk.android", "ProgramCode: " + ad.getProgramCode()
						+ "; PackageName: " + packageName +";UrlScheme: " + urlScheme);
				// The URL scheme is tried only when the package name is not found; either match
				// adds the code once.
				if (BelvevoRewardUtil.isInstalled(context, packageName)) {
					builder.append(ad.getProgramCode());
					builder.append(",");
				} else if (BelvevoRewardUtil.isInstalledWithScheme(context, urlScheme)) {
					builder.append(ad.getProgramCode());
					builder.append(",");
				} 
			}
		}
		String advProgramCodes = "";

		// Removes the trailing comma; the length check keeps an empty builder from giving a
		// negative end index.
		if (builder.length() > 0) {
			advProgramCodes = builder.substring(0, builder.length() - 1);
		}
		Log.d("","return advProgramCodes:==" + advProgramCodes);
		return advProgramCodes;
	}
}
