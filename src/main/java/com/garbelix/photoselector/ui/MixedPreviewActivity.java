/*
 * Opens a photo preview either from a list passed in the launch extras or by loading an album
 * through MixedSelectorDomain. It then hands the list and start position to the inherited
 * updatePercent and bindData. onCreate creates the domain before calling init, because the album
 * branch uses it. That branch gets its photos back through onPhotoLoaded, which stores them and
 * refreshes the same way as the direct branch.
 */
package com.garbelix.photoselector.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.domain.MixedSelectorDomain;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.photoselector.util.CommonUtils;
import com.garbelix.photoselector.util.LanguageUtils;

import java.util.List;
import java.util.Locale;

/**
 * 主页面分页展示时的图片预览页面
 */
public class MixedPreviewActivity extends BasePhotoPreviewActivity implements PhotoSelectorActivity.OnLocalReccentListener {

    private static final String TAG = "MixedPreviewActivity";

    private MixedSelectorDomain photoSelectorDomain;

    /**
     * Wraps the context in the current i18n locale; if anything in that chain throws, it logs and
     * attaches the unwrapped context so the activity still starts.
     */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(LanguageUtils.attachLanguages(base, new Locale(I18NHelper.getCurrentI18NItem().getLocale())));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoSelectorDomain = new MixedSelectorDomain(this.getApplicationContext());
        init(getIntent().getExtras());
    }

    protected void init(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("photos")) {
                photos = (List<PhotoModel>) bundle.getSerializable("photos");
                // A missing position starts the preview at index 0.
                current = bundle.getInt("position", 0);
                updatePercent();
                bindData();

            } else if (bundle.containsKey("album")) {
                String album = bundle.getString("album");
                current = bundle.getInt("position");
                // Recent pictures are recognized by comparing the album name with the localized
                // label, so the match follows the current language. A name that CommonUtils.isNull
                // rejects goes to getAlbum.
                if (!CommonUtils.isNull(album) && album.equals(I18NHelper.getString("ops_a_recent_pictures"))) {//最近的图片
                    photoSelectorDomain.getReccent(this);
                } else {
                    photoSelectorDomain.getAlbum(album, this);
                }
            }
        }
    }

    /**
     * Callback used by both domain loads. It replaces the photo list and keeps the position that
     * init read from the extras.
     */
    @Override
    public void onPhotoLoaded(List<PhotoModel> photos) {
        this.photos = photos;
        updatePercent();
        bindData();
    }
}
