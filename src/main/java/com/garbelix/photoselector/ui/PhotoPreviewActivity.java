/*
 * Shows one image from a URI passed as the "PlayUri" extra, with a back control and an OK button.
 * onCreate inflates the layout, hides the percent counter, initializes the image loader and parses
 * the extra. It then sets the fade-in transition and calls play, which loads the image only when a
 * URI was parsed. Back finishes without setting a result here, while OK sets RESULT_OK first, so
 * the caller can tell the two apart. The context is wrapped in the current i18n locale, or left
 * unchanged if that fails.
 */
package com.garbelix.photoselector.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.util.ImageLoaderHelper;
import com.garbelix.photoselector.util.LanguageUtils;
import com.photoselectorforts.R;

import java.util.Locale;

/**
 * 已载入的图片预览页面
 */
public class PhotoPreviewActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PhotoPreviewActivity";

    /**
     * Stays null when the extra is missing or empty.
     */
    protected Uri playUri;
    private ImageView btnBack;
    private PhotoPreview photoPreview;
    private Button select;
    private TextView tvPercent;

    private RelativeLayout layoutTop;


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

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ops_a_activity_ts_photopreview);
        layoutTop = (RelativeLayout) this.findViewById(R.id.layout_top_app);
        btnBack = (ImageView) this.findViewById(R.id.btn_back_app);
        // The listener is set on the btn_back_root container, not on btnBack, so onClick must
        // compare against that id.
        this.findViewById(R.id.btn_back_root).setOnClickListener(this);

        select = (Button) this.findViewById(R.id.bt_select);
        select.setText(I18NHelper.getString("ops_a_ok"));
        tvPercent = (TextView) this.findViewById(R.id.tv_percent_app);
        photoPreview = (PhotoPreview) this.findViewById(R.id.view_photo_preview);
        tvPercent.setVisibility(View.GONE);
        select.setOnClickListener(this);

        // Runs before play(), so the loader is set up before the first loadImage call.
        ImageLoaderHelper.initImageLoader(this);

        Bundle bu = getIntent().getExtras();
        if (bu != null) {
            String playUriStr = bu.getString("PlayUri");
            // An empty or missing string leaves playUri null, and play() then loads nothing.
            if (!TextUtils.isEmpty(playUriStr)) {
                playUri = Uri.parse(playUriStr);
            }
        }

        // Zero for the exit animation means no animation is given for the outgoing screen.
        this.overridePendingTransition(R.anim.ops_a_activity_alpha_action_in, 0);

        play();
    }

    public void play() {
        if (null != playUri)
            photoPreview.loadImage(playUri);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back_root) {
            finish();
        } else if (view.getId() == R.id.bt_select) {
            // Only a result code is returned, with no data Intent; the caller learns only that the
            // user confirmed.
            setResult(RESULT_OK);
            finish();
        }
    }
}
