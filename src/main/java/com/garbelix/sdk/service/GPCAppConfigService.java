/*
 * Loads a named app configuration by trying remote addresses in a fixed chain (static, then
 * dynamic, then SND), then falling back to the copy stored on the device. Only one load runs at a
 * time: an atomic flag turns away overlapping calls. The name, type, format and callback of the
 * current load sit in a shared field that every stage reads. A remote success is stamped with the
 * requested type, broadcast through the module notification center, saved locally and handed to
 * the callback. When all addresses fail, the stored copy is passed as a backup to the failure
 * callback, or null is passed along with a failure notification.
 */
package com.garbelix.sdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.bean.GPCAppConfig;
import com.garbelix.sdk.bean.GPCAppConfigBackup;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCExternalAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfigBackup;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.bean.LoadedAppConfigEvent;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.service.appconf.AppConfMatcher;
import com.garbelix.sdk.service.appconf.GPCAppConfData;
import com.garbelix.sdk.service.appconf.LoadAppConfigFormServerRunnable;
import com.garbelix.sdk.service.interceptors.UserDefined304Interceptor;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.common.config.AppConfDataGenerator;
import com.garbelix.sdk.utils.common.config.AppConfigStorage;
import com.garbelix.sdk.utils.common.config.bean.AppConfigBackup;
import com.garbelix.sdk.utils.common.eventcollection.SDKEventHelper;
import com.garbelix.sdk.utils.factory.Factory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.matcher.IURLMatcher;
import com.garbelix.util.BusinessFlowLogger;
import com.garbelix.util.LogUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Class - Class for Load App Configuration Service Interactor
 */
@SuppressWarnings("unused")
public class GPCAppConfigService {

    private static String TAG = "GPCAppConfigService";

    /**
     * Each task field is replaced whenever its stage starts, so it only refers to the most recent
     * attempt at that address.
     */
    private LoadAppConfigFormServerRunnable taskBySNDAddress;
    private LoadAppConfigFormServerRunnable taskByDynamicAddress;
    private LoadAppConfigFormServerRunnable taskByStaticAddress;

    /**
     * Set by load() and cleared when a chain ends, either in onAppConfigLoadFinished or in the
     * main-thread post after the SND address fails.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private ILegacyServiceClient service;

    private AppConfigStorage storage;

    /**
     * The request for the load in progress; the address stages, the local fallback and
     * onAppConfigLoadFinished all read it instead of taking parameters.
     */
    private GPCAppConfigService.LoadRequest config;

    private Context context;

    private static GPCAppConfigService sInstance;

    /**
     * The shared service of the SDK's current start, so that its one-load-at-a-time rule holds for
     * all its callers.
     */
    public static synchronized GPCAppConfigService instance() {
        // Compares the context by reference, so a new context from ModulesManager gives a fresh
        // service with its own storage, client and idle flag.
        if (sInstance == null || sInstance.context != ModulesManager.getContext()) {
            sInstance = new GPCAppConfigService();
        }
        return sInstance;
    }

    /**
     * Storage and the service client are bound to the context that is current at construction;
     * every request made through this client passes through the 304 interceptor.
     */
    public GPCAppConfigService() {
        this.context = ModulesManager.getContext();
        this.storage = new AppConfigStorage(this.context);
        this.service = Factory.serviceFactory().createService();
        this.service.addHTTPInterceptor(new UserDefined304Interceptor());
    }

    /**
     * loadAppConfig
     *
     * @param name
     * @param type
     */
    private void load(String name, GPCSDKConstant.GPCAppConfigContentFormat format, int type, LoadCallback callback) {

        // If a load is already running, the call returns here and its callback is never invoked,
        // so callers get no success or failure for a dropped request.
        if (!isLoading.compareAndSet(false, true)) {

            LogUtils.w(TAG, "A load on the unfinished, later again.");

            return;
        }

        LogUtils.logFlow("AppConf", "load:" + name);

        // The request is replaced only after the guard succeeds, so the stages of a running chain
        // never see a different request's name or callback.
        this.config = new GPCAppConfigService.LoadRequest();
        this.config.callback = callback;
        this.config.configName = name;
        this.config.contentFormat = format;
        this.config.configType = type;

        // The chain always begins at the static address; each failure hands off to the next stage.
        loadFromStaticAddress();
    }

    /**
     * Loads from the dynamic address; on failure falls back to the SND address.
     */
    private void loadFromDynamicAddress() {
        LogUtils.logFlow("AppConf", "load DynamicAddress");
        // The URL comes from the SDK configuration together with the request's name, format and
        // the CDN type, so each stage differs only in that type.
        IURLMatcher matcher = new AppConfMatcher(
                GPCConfigurationManager.sharedInstance().configuration(),
                this.config.configName,
                this.config.contentFormat,
                GPCSDKConstant.CDNType.DYNAMIC_ADDRESS
        );
        taskByDynamicAddress = new LoadAppConfigFormServerRunnable(service, matcher.URL(), this.context);

        taskByDynamicAddress.start(new LoadAppConfigFormServerRunnable.AppConfigLoadFromServerListener() {
            @Override
            public void onAppConfigLoadSuccess(GPCAppConfData data, long requestTime) {

                LogUtils.logFlow("AppConf", "load DynamicAddress succcess.");

                GPCAppConfigService.this.onAppConfigLoadFinished(data, requestTime);
            }

            @Override
            public void onAppConfigLoadFail(final GPCException exception) {
                LogUtils.logFlow("AppConf", "load DynamicAddress Falid:" + exception.toString());
                // isLoading stays set while control passes to the next stage.
                loadFromSNDAddress();
            }
        });
    }

    /**
     * Loads from the SND address; on failure falls back to the locally stored config.
     */
    private void loadFromSNDAddress() {

        LogUtils.logFlow("AppConf", "load SNDAddress");

        IURLMatcher matcher = new AppConfMatcher(
                GPCConfigurationManager.sharedInstance().configuration(),
                this.config.configName,
                this.config.contentFormat,
                GPCSDKConstant.CDNType.SND_ADDRESS
        );
        taskBySNDAddress = new LoadAppConfigFormServerRunnable(service, matcher.URL(), this.context);

        taskBySNDAddress.start(new LoadAppConfigFormServerRunnable.AppConfigLoadFromServerListener() {
            @Override
            public void onAppConfigLoadSuccess(GPCAppConfData data, long requestTime) {
                LogUtils.logFlow("AppConf", "load SNDAddress succcess.");
                GPCAppConfigService.this.onAppConfigLoadFinished(data, requestTime);
            }

            @Override
            public void onAppConfigLoadFail(final GPCException exception) {
                LogUtils.logFlow("AppConf", "load DynamicAddress Falid:" + exception.toString());
                // The stored copy is looked up by both name and type and may be null when nothing
                // was saved before.
                final GPCAppConfData localConfig = storage.getLocalConfig(config.configName, config.configType);
                if (localConfig == null) {
                    LogUtils.logFlow("AppConf", "load localAppconf Falid.");
                } else {
                    LogUtils.logFlow("AppConf", "load localAppconf success.");
                }
                // The flag is cleared on the main thread just before the callback runs, so a
                // listener may start a new load from inside its failure handler.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // All remote addresses failed, so this load is over
                        isLoading.set(false);
                        onAppConfigLoadFromLocal(config.callback, localConfig, exception);
                    }
                });
            }
        });
    }

    /**
     * Loads from the static address; on failure falls back to the dynamic address.
     */
    private void loadFromStaticAddress() {

        LogUtils.logFlow("AppConf", "load StaticAddress");

        IURLMatcher matcher = new AppConfMatcher(
                GPCConfigurationManager.sharedInstance().configuration(),
                this.config.configName,
                this.config.contentFormat,
                GPCSDKConstant.CDNType.STATIC_ADDRESS
        );

        taskByStaticAddress = new LoadAppConfigFormServerRunnable(service, matcher.URL(), this.context);

        taskByStaticAddress.start(new LoadAppConfigFormServerRunnable.AppConfigLoadFromServerListener() {

            @Override
            public void onAppConfigLoadSuccess(GPCAppConfData data, long requestTime) {
                LogUtils.logFlow("AppConf", "load StaticAddress succcess.");
                GPCAppConfigService.this.onAppConfigLoadFinished(data, requestTime);
            }

            @Override
            public void onAppConfigLoadFail(final GPCException exception) {
                LogUtils.logFlow("AppConf", "load StaticAddress Falid:" + exception.toString());
                // Falls through to the dynamic address, which falls back to SND in turn.
                loadFromDynamicAddress();
            }
        });
    }

    private void logAppConfigLoadFail() {
        BusinessFlowLogger.logw("AppConfig", "AppConfig Load Fail");
    }

    private void logAppConfigLoadSuccess() {
        BusinessFlowLogger.logi("AppConfig", "AppConfig Load Success");
    }

    /**
     * postAppConfig
     *
     * @param data
     */
    private void postAppConfig(GPCAppConfData data, long requestTime) {

        LogUtils.d(TAG, "postAppConfigNotification:" + data.toString());

        GPCNotification notification;
        // Ordinary and primary configs go to different notification names, and only the primary
        // event carries requestTime.
        if (!data.isPrimaryAppConfig()) {
            //AppConfig
            LoadedAppConfigEvent event = new LoadedAppConfigEvent();
            event.setAppConfig(data.createAppConfig());
            event.setTime(data.getTime());

            notification = new GPCNotification("app_config_notification", event);
        } else {
            //PrimaryAppConfig
            LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
            event.setPrimaryAppConfig(data.createPrimaryAppConfig());
            event.setTime(data.getTime());
            event.setRequestTime(requestTime);

            notification = new GPCNotification("primary_app_config_notification", event);
        }
        // Any exception from the notification center is logged and swallowed, so a broken observer
        // cannot stop the callback or the storage step that follow.
        try {
            ModulesManager.notificationCenter().postNotification(notification);
        } catch (Exception e) {
            LogUtils.e(TAG, "Notify appconfig exception.", e);
        }
    }

    public void loadConfig(String name, final AppConfigListener listener) {
        // Type 2 marks an ordinary config, and the listener is reached through the generic
        // callback.
        load(name, GPCSDKConstant.GPCAppConfigContentFormat.DEFAULT, 2, new LoadCallback<GPCAppConfig>() {
            @Override
            public void onLoadSuccess(GPCAppConfData data) {
                listener.onAppConfigLoadFinished(data.createAppConfig(), data.getTime());
            }

            @Override
            public void onLoadFailure(AppConfigBackup<GPCAppConfig> backup, GPCEasternStandardTime time, GPCException exception) {
                // A null backup means nothing was stored locally; otherwise the generic backup's
                // fields are copied into the public backup type.
                if (backup == null) listener.onAppConfigLoadFailed(null, time, exception);
                else {
                    GPCAppConfigBackup gpcBackup = new GPCAppConfigBackup();
                    gpcBackup.appConf = backup.appConf;
                    gpcBackup.backupsTimeStamp = backup.backupsTimeStamp;
                    listener.onAppConfigLoadFailed(gpcBackup, time, exception);
                }
            }

        });
    }

    /**
     * Behaves the same as loadConfig.
     */
    public void requestAppConfig(String name, final AppConfigListener listener) {
        loadConfig(name, listener);
    }

    public void loadPrimaryConfig(String name, final PrimaryAppConfigListener listener) {
        // Type 1 marks a primary config.
        load(name, GPCSDKConstant.GPCAppConfigContentFormat.DEFAULT, 1, new LoadCallback<GPCPrimaryAppConfig>() {
            @Override
            public void onLoadSuccess(GPCAppConfData data) {
                listener.onAppConfigLoadFinished(data.createPrimaryAppConfig(), data.getTime());
            }

            @Override
            public void onLoadFailure(AppConfigBackup<GPCPrimaryAppConfig> backup, GPCEasternStandardTime time, GPCException exception) {
                if (backup == null) {
                    listener.onAppConfigLoadFailed(null, time, exception);
                    try {
                        // The event name tells apart a failure with no local copy from one served
                        // from a backup; logging exceptions are swallowed after the listener has
                        // already been told.
                        SDKEventHelper.Companion.sdkLog("appconf.fallflat", Locale.getDefault().getDisplayName());
                    } catch (Exception e) {
                    }
                } else {
                    GPCPrimaryAppConfigBackup gpcBackup = new GPCPrimaryAppConfigBackup();
                    gpcBackup.appConf = backup.appConf;
                    gpcBackup.backupsTimeStamp = backup.backupsTimeStamp;
                    listener.onAppConfigLoadFailed(gpcBackup, time, exception);
                    try {
                        SDKEventHelper.Companion.sdkLog("appconf.backup", Locale.getDefault().getDisplayName());
                    } catch (Exception e) {
                    }
                }

            }

        });
    }

    /**
     * TriggeronAppConfigLoadFinished notification.
     *
     * @param data
     */
    public void onAppConfigLoadFinished(GPCAppConfData data, long requestTime) {

        // A null callback or null data skips delivery entirely, but the flag is still cleared
        // below so later loads are not blocked.
        if (this.config.callback != null && data != null) {
            // The requested type is set on the data before it is checked as primary, broadcast,
            // saved and delivered, so every step sees the same type.
            data.setConfigType(this.config.configType);

            if (data.isPrimaryAppConfig()) {
                storage.saveLastPrimaryConfigName(this.config.configName);
            }
            logAppConfigLoadSuccess();
            postAppConfig(data, requestTime);
            // Saving under the config name overwrites the copy that the SND failure path reads
            // back later.
            storage.saveLocalConfig(this.config.configName, data);

            this.config.callback.onLoadSuccess(data);
            LogUtils.logFlow("AppConf", "onAppConfigLoadFinished success");
        }

        // The flag is cleared only after the success callback returns, so a load started from
        // inside onLoadSuccess is turned away by the guard.
        isLoading.set(false);
    }

    /**
     * Triggered when the app configuration load from local
     *
     * @param callback
     * @param appConfig
     */
    public void onAppConfigLoadFromLocal(LoadCallback callback, GPCAppConfData appConfig, final GPCException exception) {
        LogUtils.i(TAG, "onAppConfigLoadFromLocal");
        // The exception is dereferenced here, so callers must pass a non-null one.
        exception.printReadableUniqueCode();

        if (callback == null) {
            LogUtils.w(TAG, "listener is null");
            return;
        }

        if (appConfig != null) {
            logAppConfigLoadSuccess();
            // A local copy is still broadcast as loaded, with requestTime -1, yet the caller is
            // reached through onLoadFailure with the copy as backup.
            postAppConfig(appConfig, -1);

            GPCEasternStandardTime time = appConfig.getTime();

            LogUtils.d(TAG, "isPrimaryAppConfig:" + appConfig.isPrimaryAppConfig());
            if (appConfig.isPrimaryAppConfig()) {
                AppConfigBackup<GPCPrimaryAppConfig> backup = new AppConfigBackup<>();
                backup.appConf = appConfig.createPrimaryAppConfig();
                // The backup carries two times: the config's own time is passed separately, and
                // the backup stores the local timestamp saved with it.
                backup.backupsTimeStamp = appConfig.getLocalTimestamp();
                callback.onLoadFailure(backup, time, exception);

            } else {
                AppConfigBackup<GPCAppConfig> backup = new AppConfigBackup<>();
                backup.appConf = appConfig.createAppConfig();
                backup.backupsTimeStamp = appConfig.getLocalTimestamp();

                callback.onLoadFailure(backup, time, exception);
            }

        } else {
            logAppConfigLoadFail();
            // With no copy, the time is now in whole seconds; for example 1,700,000,123,456 ms
            // becomes 1,700,000,123 s.
            GPCEasternStandardTime time = new GPCEasternStandardTime();
            time.initWithTimestampOfSecond(System.currentTimeMillis() / 1000);
            LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
            event.setPrimaryAppConfig(null);
            event.setTime(time);
            event.setRequestTime(0);

            // This failure is posted as a primary-config event no matter which type was requested.
            GPCNotification notification = new GPCNotification("primary_app_config_load_failed_notification", event);
            try {
                ModulesManager.notificationCenter().postNotification(notification);
            } catch (Exception e) {
                LogUtils.e(TAG, "Notify appconfig exception.", e);
            }

            callback.onLoadFailure(null, time, exception);
        }
    }

    /**
     * Posts a config supplied by the caller directly, without touching the load flag, the chain or
     * local storage.
     */
    public void postExternalAppConfig(Context context, GPCExternalAppConfig externalAppConfig) {
        LogUtils.d(TAG, "postAppConfig");
        if (externalAppConfig == null) {
            LogUtils.d(TAG, "External AppConfig is null");
            return;
        }

        AppConfDataGenerator generator = new AppConfDataGenerator(context);
        GPCAppConfData appConfData = generator.create(context, externalAppConfig);
        // requestTime 0 is used here, while -1 is used for local copies.
        postAppConfig(appConfData, 0L);
    }

    /**
     * Written once per accepted load and shared by all stages of its chain.
     */
    public class LoadRequest {
        public LoadCallback callback;
        public String configName;
        /**
         * 1 is a primary config and 2 an ordinary one; load() always overwrites this default.
         */
        public int configType = 2;               //1: Primary Appconfig 2: AppConfig
        public GPCSDKConstant.GPCAppConfigContentFormat contentFormat;
    }

    public interface AppConfigListener {
        void onAppConfigLoadFinished(GPCAppConfig pac, GPCEasternStandardTime time);

        void onAppConfigLoadFailed(GPCAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception);
    }

    public interface PrimaryAppConfigListener {
        void onAppConfigLoadFinished(GPCPrimaryAppConfig appConfig, GPCEasternStandardTime time);

        void onAppConfigLoadFailed(GPCPrimaryAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception);
    }

    /**
     * onLoadFailure receives a null backup when no local copy exists, and otherwise the stored
     * config wrapped as T.
     */
    public interface LoadCallback<T> {
        void onLoadSuccess(GPCAppConfData appConf);

        void onLoadFailure(AppConfigBackup<T> appConfig, GPCEasternStandardTime strickTime, GPCException exception);
    }
}
