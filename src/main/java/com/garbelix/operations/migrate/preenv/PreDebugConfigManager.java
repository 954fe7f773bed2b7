/*
 * Loads a pre-debug profile from a text file as a module. onPreInit stores the context and
 * configuration, and onAsyncInit later reads the file, parses it and keeps the result for
 * getLocalConf. The file name comes from the static S_CONF_FILE_NAME when it is set; otherwise the
 * default name is used, and the path module turns that name into a path. A parsed profile is kept
 * only when it carries no error flag and its GCID matches the first four characters of the current
 * game id; otherwise getLocalConf returns null. The other lifecycle callbacks do nothing.
 */
package com.garbelix.operations.migrate.preenv;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.utils.FileHelper;
import com.garbelix.operations.migrate.utils.modules.Module;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

public class PreDebugConfigManager implements Module {
    private static final String TAG = "PreConfigManager";
    private static final String CONF_FILE_NAME = "gpcsdk.external.settings.txt";//默认配置文件名
    private static final String PRE_DEBUG_CONF_ERROR_TIP = "preDebugConf.error";
    private static final String PRE_DEBUG_CONF_ERROR_SERVER = "error";

    /**
     * Set this before onAsyncInit to read a different file name; an empty value falls back to
     * CONF_FILE_NAME.
     */
    public static String S_CONF_FILE_NAME ="";

    private String confTxt;
    private PreLocalConf localConf;
    private Context context;
    private Configuration configuration;

    //读取本地预调试配置文本并解析
    private void readConf() {
        // The file is read only while no text is held, so text read by an earlier call is reused.
        if (TextUtils.isEmpty(confTxt)) {
            confTxt = readPreDebugConfFromTxt();
        }

        if (TextUtils.isEmpty(confTxt)) {
            LogUtils.e(TAG, "read conf error, data is null !!!");
            return;
        }

        LogUtils.i(TAG, "conf txt: " + confTxt);

        // The raw text first goes through the version parser, and its output is what PreLocalConf
        // parses as JSON.
        String dataRaw = new PreDebugConfigAdaptedVersionParser().parse(confTxt);
        localConf = PreLocalConf.createFromJson(dataRaw);

        //配置有错误或GCID与当前游戏不匹配时丢弃
        if(localConf == null || localConf.isPreDebugProfileError() || !TextUtils.equals(localConf.getPreDebugProfile().getGCID(), configuration.getGameId().substring(0,4))){
            LogUtils.d(TAG, " read conf error! ");
            localConf = null;
        }
    }


    public PreLocalConf getLocalConf() {
        return localConf;
    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }


    //异步初始化时读取配置
    @Override
    public void onAsyncInit() {
        readConf();
    }

    @Override
    public void onSessionIdChange(String sessionId, String newSessionId) {

    }

    @Override
    public void onIGXIdChange(String igxId, String newIgxId) {

    }

    @Override
    public void onInitFinish() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {

    }

    //读取本地配置文件内容
    private String readPreDebugConfFromTxt() {
        String fileName = "";
        if(!TextUtils.isEmpty(S_CONF_FILE_NAME)){//优先使用外部指定的文件名，否则使用默认文件名
            fileName = S_CONF_FILE_NAME;
        }else{
            fileName = CONF_FILE_NAME;
        }
        String path = ModulesManager.pathModule().getPreDebugConfigPath(fileName);
        // A missing file yields an empty string, which readConf treats as having no configuration.
        if (!FileHelper.isFileExists(path)) {
            LogUtils.d(TAG, "conf file:" + path + " not in assets, Please CHECK IT OUT!!!");
            return "";
        }

        LogUtils.d(TAG, "read conf file:" + path);
        return FileHelper.readStringFromFile(path);
    }

}
