/*
 * Stores texts in files under one directory, one file per name, as Base64 of their UTF-8 bytes;
 * read decodes what write encoded.
 */
package com.garbelix.sdk.utils.modules.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.garbelix.util.FileHelper;
import com.garbelix.util.LogUtils;

import java.io.File;

public class CacheImpl implements ICache {
    private static final String TAG = "BaseCache";

    protected String cachePath;

    /**
     * Appends a separator when it is missing, so "a/b" and "a/b/" both give "a/b/" and file names
     * can be joined on directly.
     */
    public CacheImpl(String _cachePath){
        if(_cachePath.endsWith(File.separator)){
            cachePath = _cachePath;
        }
        else{
            cachePath = _cachePath+File.separator;
        }
        LogUtils.d(TAG, "Cacher cachePath:" + cachePath);
    }

    @Override
    public String read(String fileName) {
        String filePath = cachePath + fileName;
        LogUtils.d(TAG, "readFromCache filePath:" + filePath);

        String cacheResult = FileHelper.readStringFromFile(filePath);
        // An empty or null result is returned as it is, without decoding.
        if(TextUtils.isEmpty(cacheResult)){
            return cacheResult;
        }
        try{
            cacheResult = new String(Base64.decode(cacheResult, Base64.DEFAULT),"UTF-8");
        }
        catch(Exception ex){
            LogUtils.e(TAG, "", ex);
        }
        return cacheResult;
    }

    @Override
    public void write(String fileName, String content) {
        // Empty content writes nothing, so an existing file keeps its old text.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        LogUtils.d(TAG, "cacheResponse cachePath-" + cachePath);
        LogUtils.d(TAG, "cachefileName fileName-" + fileName);

        String filePath = cachePath + fileName;
        LogUtils.d(TAG, "cacheHttpResponse filePath:" + filePath);

        try {
            if(!TextUtils.isEmpty(content)){
                content = Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT);
            }

            // Writes only when the file exists or could be created; exceptions are logged and not
            // rethrown, so the caller gets no result either way.
            if (FileHelper.createFileIfNotExist(filePath)) {
                FileHelper.writeStringToFile(filePath, content);
            }
        } catch (Exception ex) {
            LogUtils.e(TAG, "", ex);
        }
    }

}
