/*
 * Loads the family configuration text, parses it into a FamilyConf and hands out URL matchers
 * built from its domains and API prefixes. onPreInit must run first: it stores the context, the
 * Configuration and any configuration text that Configuration supplies. onAsyncInit then reads
 * that text, falling back to an assets file when it is empty. When loading or validation fails,
 * familyConf stays null and each getter returns a placeholder built from "error" and
 * "familyConf.error" instead of throwing. onAsyncInit also copies the parsed secret key into the
 * Configuration when none was set there.
 */
package com.garbelix.operations.migrate.familyurl;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.bean.conf.FamilyConf;
import com.garbelix.operations.migrate.utils.FileHelper;
import com.garbelix.operations.migrate.utils.modules.Module;
import com.garbelix.operations.migrate.utils.modules.matcher.IURLMatcher;
import com.garbelix.operations.migrate.utils.modules.matcher.IURLsMatcher;
import com.garbelix.operations.migrate.utils.modules.matcher.domain.NormalURLDomain;
import com.garbelix.operations.migrate.utils.modules.matcher.service.NormalURLService;
import com.garbelix.operations.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FamilyUrlManager implements Module {
    private static final String CONF_FILE_NAME = "conf.toml.txt";
    private static final String FAMILY_CONF_ERROR_SERVER = "error";
    private static final String FAMILY_CONF_ERROR_TIP = "familyConf.error";
    private static final int SIGN_SIZE = 4;
    /**
     * When non-empty, names the assets file read instead of conf.toml.txt.
     */
    public static String S_CONF_FILE_NAME = "";
    private static final String TAG = "FamilyUrlManager";
    private Configuration configuration;
    private Context context;
    private FamilyConf familyConf;
    private String familyConfTxt;

    private void readFamilyConf() {
        if (TextUtils.isEmpty(this.familyConfTxt)) {
            this.familyConfTxt = readFamilyConfFromTxt();
        }
        if (TextUtils.isEmpty(this.familyConfTxt)) {
            LogUtils.e(TAG, "OperationsSDK read family conf error,data is null !");
            return;
        }
        LogUtils.i(TAG, "familyConfTxt: " + this.familyConfTxt);
        // The text passes through AdaptedVersionParser before FamilyConf parses it. A result
        // missing either section is discarded, so familyConf is either null or has both Family and
        // Apis.
        this.familyConf = new FamilyConf(new AdaptedVersionParser().parse(this.familyConfTxt));
        if (this.familyConf.isFamilyConfDataError()) {
            LogUtils.e(TAG, " read family conf error!");
            this.familyConf = null;
        }
    }

    public IURLsMatcher getApisUrls() {
        if (this.familyConf == null) {
            List<String> prefixs = new ArrayList<>();
            // The placeholder list holds a single URL made from the error service and the tip
            // domain, so callers still get a matcher.
            prefixs.add(new FamilyUrlMatcher(new NormalURLService(FAMILY_CONF_ERROR_SERVER), new NormalURLDomain(FAMILY_CONF_ERROR_TIP)).URL());
            return new FamilyApisUrlMatcher(prefixs);
        }
        // getApis is non-null here because readFamilyConf keeps only configurations that have both
        // sections.
        return new FamilyApisUrlMatcher(this.familyConf.getApis().getPrefixes());
    }

    public IURLMatcher getGeneralUrl(String service) {
        if (this.familyConf == null) {
            return new FamilyUrlMatcher(new NormalURLService(FAMILY_CONF_ERROR_SERVER), new NormalURLDomain(FAMILY_CONF_ERROR_TIP));
        }
        return new FamilyUrlMatcher(new NormalURLService(service), new NormalURLDomain(this.familyConf.getFamily().getGeneralDomain()));
    }

    public String getIdAlias() {
        if (this.familyConf == null) {
            return FAMILY_CONF_ERROR_TIP;
        }
        return this.familyConf.getFamily().getIdAlias();
    }

    public IURLMatcher getStaticsUrl(String service) {
        if (this.familyConf == null) {
            return new FamilyUrlMatcher(new NormalURLService(FAMILY_CONF_ERROR_SERVER), new NormalURLDomain(FAMILY_CONF_ERROR_TIP));
        }
        return new FamilyUrlMatcher(new NormalURLService(service), new NormalURLDomain(this.familyConf.getFamily().getStaticsDomain()));
    }

    public IURLMatcher getWebUrl(String service) {
        if (this.familyConf == null) {
            return new FamilyUrlMatcher(new NormalURLService(FAMILY_CONF_ERROR_SERVER), new NormalURLDomain(FAMILY_CONF_ERROR_TIP));
        }
        return new FamilyUrlMatcher(new NormalURLService(service), new NormalURLDomain(this.familyConf.getFamily().getWebDomain()));
    }

    @Override
    public void onAsyncInit() {
        readFamilyConf();
        // A secret key already present in the Configuration wins. The parsed key only fills an
        // empty slot, and a missing one is just logged.
        if (TextUtils.isEmpty(this.configuration.getSecretKey())) {
            if (this.familyConf == null || this.familyConf.getApis() == null || TextUtils.isEmpty(this.familyConf.getApis().getSecretKey())) {
                LogUtils.e(TAG, "Parse secret key error!");
            } else {
                this.configuration.setSecretKey(this.familyConf.getApis().getSecretKey());
            }
        } else {
            LogUtils.i(TAG, "set SecretKey yet!");
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {
    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIGXId) {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        // Configuration text, if supplied, takes priority over the assets file in readFamilyConf.
        this.familyConfTxt = configuration.getFamilyConfTxt();
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {
    }

    private String readFamilyConfFromTxt() {
        String str;
        // Example: with S_CONF_FILE_NAME empty, the file read is conf.toml.txt. A missing file
        // returns "", which readFamilyConf treats as no data.
        if (TextUtils.isEmpty(S_CONF_FILE_NAME)) {
            str = CONF_FILE_NAME;
        } else {
            str = S_CONF_FILE_NAME;
        }
        if (FileHelper.isFileExistsInAssets(this.context, str)) {
            LogUtils.d(TAG, "read conf file:" + str);
            return FileHelper.readTxtFileFromAssets(this.context, str);
        }
        LogUtils.e(TAG, "conf file:" + str + " not in assets" + ", Please CHECK IT OUT!!!");
        return "";
    }
}
