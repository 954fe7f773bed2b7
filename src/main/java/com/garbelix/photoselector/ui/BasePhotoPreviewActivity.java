/*
 * Serves as the base preview screen for subclasses, which must fill photos and current. Until they
 * do, swipes, image binding and the select button do nothing. A fling on the PhotoPreview goes
 * through the GestureDetector to turn(). turn() checks the bounds, then updates the counter and
 * loads the new current image. The select button wraps the current medium in a one-element list so
 * the caller reads the same "photos" extra as from the picker.
 */
package com.garbelix.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.photoselector.util.ImageLoaderHelper;
import com.photoselectorforts.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one medium of a list at a time with its position ("2/5"); a swipe turns to the next or
 * the previous one. The select button returns the shown medium as the choice ("photos").
 */
public class BasePhotoPreviewActivity extends Activity implements View.OnClickListener {

    /**
     * Left null here; subclasses set the list and the zero-based index of the shown item.
     */
    protected List<PhotoModel> photos;
    protected int current;

    private PhotoPreview photoPreview;
    private TextView tvPercent;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ops_a_activity_ts_photopreview);
        findViewById(R.id.btn_back_root).setOnClickListener(this);
        Button select = (Button) findViewById(R.id.bt_select);
        select.setText(I18NHelper.getString("ops_a_ok"));
        select.setOnClickListener(this);
        tvPercent = (TextView) findViewById(R.id.tv_percent_app);
        photoPreview = (PhotoPreview) findViewById(R.id.view_photo_preview);
        // Initialises the image loader before PhotoPreview.loadImage uses it.
        ImageLoaderHelper.initImageLoader(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event keeps the rest of the gesture coming, so
                // onFling can fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling has negative velocityX and moves to the next item; any other
                // fling moves back.
                turn(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
        photoPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Fades this screen in and gives the screen being left no animation.
        overridePendingTransition(R.anim.ops_a_activity_alpha_action_in, 0);
    }

    /**
     * Moves by step within the list; past either end nothing changes.
     */
    protected void turn(int step) {
        // Bounds check on the target index: with 5 items and current 4, a step of 1 gives 5, which
        // is not below 5, so nothing happens.
        if (photos == null || current + step < 0 || current + step >= photos.size()) {
            return;
        }
        current += step;
        updatePercent();
        bindData();
    }

    protected void updatePercent() {
        int size = photos == null ? 0 : photos.size();
        // One-based for display: with current 0 of 3 items the text reads "1/3".
        tvPercent.setText(size == 0 ? "0/0" : (current + 1) + "/" + size);
    }

    protected void bindData() {
        if (photos == null || current < 0 || current >= photos.size()) {
            return;
        }
        photoPreview.loadImage(Uri.parse(photos.get(current).getUri()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back_root) {
            finish();
        } else if (view.getId() == R.id.bt_select) {
            // Only a valid index yields a result; otherwise no result is set before finish.
            if (photos != null && current >= 0 && current < photos.size()) {
                ArrayList<PhotoModel> chosen = new ArrayList<>();
                chosen.add(photos.get(current));
                setResult(RESULT_OK, new Intent().putExtra("photos", (Serializable) chosen));
            }
            // Finishes in both cases; without setResult the caller receives RESULT_CANCELED.
            finish();
        }
    }
}
