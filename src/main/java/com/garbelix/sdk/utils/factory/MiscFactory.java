/*
 * Each getter builds a new service object on every call and caches none of them, so callers that
 * need shared state must keep the instance themselves. Most implementations take no arguments. The
 * app-rating service gets its base URL from the local config's general URLs under "app-rating".
 * The push device manager needs a Context. The translation service is fixed at construction to one
 * game id and one language pair.
 */
package com.garbelix.sdk.utils.factory;

import android.content.Context;

import com.garbelix.sdk.account.service.AccountService;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;
import com.garbelix.sdk.apprating.service.AppRatingService;
import com.garbelix.sdk.misc.AppRatingServiceImpl;
import com.garbelix.sdk.misc.StorageServiceAGImpl;
import com.garbelix.sdk.storage.service.StorageService;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.misc.DeviceServiceImpl;
import com.garbelix.sdk.misc.PushDeviceManager;
import com.garbelix.sdk.push.service.DeviceService;
import com.garbelix.sdk.misc.RealNameVerificationServiceImpl;
import com.garbelix.sdk.misc.TranslationServiceV2Imp;
import com.garbelix.sdk.realname.helper.RealNameVerification;
import com.garbelix.sdk.realname.service.RealNameVerificationService;
import com.garbelix.sdk.translate.service.TranslationService;

/**
 * Hands out the implementations of the SDK's feature services.
 */
public class MiscFactory {

    public static AccountService getAccountService() {
        return new AccountServiceAGImpl();
    }

    /**
     * The app distribution service of the family's general servers tells the store to rate in.
     */
    public static AppRatingService getAppRatingService() {
        // The URL is looked up again on every call rather than held here.
        return new AppRatingServiceImpl(ModulesManager.getLocalConfigManager().getGeneralUrl("app-rating"));
    }

    public static StorageService getStorageService() {
        return new StorageServiceAGImpl();
    }

    /**
     * Unlike the other getters, this one returns the concrete PushDeviceManager rather than a
     * service interface, and passes the Context straight to its constructor.
     */
    public static PushDeviceManager getMobileDeviceService(Context context) {
        return new PushDeviceManager(context);
    }

    public static DeviceService getDeviceService() {
        return new DeviceServiceImpl();
    }

    /**
     * Both forms of the translation service, for the game and languages.
     */
    public static TranslationService getTranslationService(String gameId, String sourceLanguage, String targetLanguage) {
        // The three values are passed on in the same order they arrive.
        return new TranslationServiceV2Imp(gameId, sourceLanguage, targetLanguage);
    }

    public static RealNameVerificationService getRealNameVerificationService() {
        return new RealNameVerificationServiceImpl();
    }

    /**
     * This returns a RealNameVerification object, separate from the service returned by
     * getRealNameVerificationService.
     */
    public static RealNameVerification getRealNameVerification() {
        return new RealNameVerification();
    }
}
