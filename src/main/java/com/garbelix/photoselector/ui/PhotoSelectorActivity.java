/*
 * Builds the picker screen on MixedSelectorDomain. onCreate wires the views, then calls init() and
 * refreshData(), which start background reads. Their results arrive on the main thread and refill
 * the photos and albums lists shown by two adapters. photos holds the album on screen and selected
 * the tapped media; every reload of the album empties selected. Picking an album from the list
 * sets album and reloads it. Both the OK button and an accepted preview end the Activity with a
 * result.
 */
package com.garbelix.photoselector.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.base.BaseActivity;
import com.garbelix.photoselector.domain.MixedSelectorDomain;
import com.garbelix.photoselector.model.AlbumModel;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.photoselector.util.ImageLoaderHelper;
import com.garbelix.photoselector.util.LanguageUtils;
import com.garbelix.photoselector.util.ThumbnailUtils;
import com.photoselectorforts.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The picker: a grid of the media of one album (the recent media first) and the list of albums,
 * opened from the title. Extra "type": "1" lists images and videos, anything else images only.
 * A tap selects or unselects, a long press previews; OK returns the selected media, newest first
 * as listed, as the ArrayList extra "photos" with RESULT_OK.
 */
public class PhotoSelectorActivity extends BaseActivity {

    private static final String TAG = "PhotoSelectorActivity";
    /**
     * Request code tagging the preview launch, so onActivityResult forwards only that result.
     */
    private static final int REQUEST_PREVIEW = 0x4f02;

    public interface OnLocalReccentListener {
        void onPhotoLoaded(List<PhotoModel> photos);
    }

    /**
     * The raw "type" extra; only "1" turns videos on for the domain.
     */
    protected String type;

    private MixedSelectorDomain domain;
    private View layoutAuthorizeTip;
    private TextView tvTitle;
    private ListView lvAlbum;
    private Button btOk;
    private final List<PhotoModel> photos = new ArrayList<>();
    private final List<PhotoModel> selected = new ArrayList<>();
    private final List<AlbumModel> albums = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    private AlbumAdapter albumAdapter;
    /**
     * Name of the album shown; the localised recent-pictures string means the recent list.
     */
    private String album;

    @Override
    protected void attachBaseContext(Context base) {
        try {
            // Wraps the base context in the current I18N locale; if that throws, the plain base
            // context is used.
            super.attachBaseContext(LanguageUtils.attachLanguages(base, new Locale(I18NHelper.getCurrentI18NItem().getLocale())));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        setContentView(R.layout.ops_a_activity_photoselector);
        ImageLoaderHelper.initImageLoader(this);
        domain = new MixedSelectorDomain(getApplicationContext());
        // Must be set before refreshData below queues the first reads.
        domain.setWithVideo("1".equals(type));
        album = I18NHelper.getString("ops_a_recent_pictures");

        layoutAuthorizeTip = findViewById(R.id.layout_authorize_tip);
        layoutAuthorizeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAuthorize(v);
            }
        });
        findViewById(R.id.btn_back_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title_ar);
        tvTitle.setText(album);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title toggles the album list between shown and gone.
                lvAlbum.setVisibility(lvAlbum.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        btOk = (Button) findViewById(R.id.bt_ok);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    // Copying photos and keeping only the selected items returns them in listing
                    // order, not tap order. For example, with photos A, B, C and taps on C then A,
                    // the result is A, C. Matching is by instance, and every reload clears
                    // selected, so every selected item is in photos.
                    ArrayList<PhotoModel> result = new ArrayList<>(photos);
                    result.retainAll(selected);
                    setResult(RESULT_OK, new Intent().putExtra("photos", (Serializable) result));
                }
                finish();
            }
        });

        GridView gvPhotos = (GridView) findViewById(R.id.gv_photos_ar);
        photoAdapter = new PhotoAdapter();
        gvPhotos.setAdapter(photoAdapter);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoModel model = photos.get(position);
                // remove returns true when the item was already selected, so one tap toggles it.
                if (!selected.remove(model)) {
                    selected.add(model);
                }
                updateSelected();
            }
        });
        gvPhotos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoSelectorActivity.this, MixedPreviewActivity.class);
                // Passes a copy of the whole list shown and the pressed index; a result from the
                // preview comes back through onActivityResult.
                intent.putExtra("photos", (Serializable) new ArrayList<>(photos));
                intent.putExtra("position", position);
                startActivityForResult(intent, REQUEST_PREVIEW);
                return true;
            }
        });

        lvAlbum = (ListView) findViewById(R.id.lv_ablum_ar);
        albumAdapter = new AlbumAdapter();
        lvAlbum.setAdapter(albumAdapter);
        lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lvAlbum.setVisibility(View.GONE);
                // The chosen name also selects the branch taken in loadAlbum.
                album = albums.get(position).getName();
                tvTitle.setText(album);
                loadAlbum();
            }
        });

        // init runs before the first read, so subclass setup is in place when the results arrive.
        init();
        refreshData();
    }

    /**
     * Called once the views exist, before the media are read.
     */
    public void init() {
    }

    /**
     * Called when the player taps the permission tip.
     */
    public void gotoAuthorize(View view) {
    }

    public void showAuthorizeTip() {
        layoutAuthorizeTip.setVisibility(View.VISIBLE);
    }

    public void hideAuthorizeTip() {
        layoutAuthorizeTip.setVisibility(View.GONE);
    }

    /**
     * Reads again the album shown and the album list.
     */
    public void refreshData() {
        loadAlbum();
        domain.getAlbums(new MixedSelectorDomain.OnLocalAlbumListener() {
            @Override
            public void onAlbumLoaded(List<AlbumModel> list) {
                albums.clear();
                albums.addAll(list);
                albumAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Chooses the recent list or a named album by comparing the name with the localised recent
     * string. An album whose name equals that string is therefore read as the recent list.
     */
    private void loadAlbum() {
        OnLocalReccentListener listener = new OnLocalReccentListener() {
            @Override
            public void onPhotoLoaded(List<PhotoModel> list) {
                photos.clear();
                photos.addAll(list);
                // Any selection is dropped whenever a list arrives, so selected always refers to
                // media in photos.
                selected.clear();
                updateSelected();
            }
        };
        if (album.equals(I18NHelper.getString("ops_a_recent_pictures"))) {
            domain.getReccent(listener);
        } else {
            domain.getAlbum(album, listener);
        }
    }

    private void updateSelected() {
        String ok = I18NHelper.getString("ops_a_ok");
        // Shows the count only when something is selected, for example "OK (3)".
        btOk.setText(selected.isEmpty() ? ok : ok + " (" + selected.size() + ")");
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * What is chosen in the preview is the choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted preview with data ends the picker; its Intent, with its "photos" extra,
        // becomes this Activity's result unchanged.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are a quarter of the screen width and square; a 1080-pixel-wide screen gives
            // 270 by 270.
            int side = getResources().getDisplayMetrics().widthPixels / 4;
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PhotoSelectorActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Layout params are set only on new views; recycled views keep the size they were
                // given.
                imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            }
            PhotoModel model = photos.get(position);
            // Selected media are drawn at half opacity; the alpha is reset on every bind because
            // views are recycled.
            imageView.setAlpha(selected.contains(model) ? 0.5f : 1f);
            ThumbnailUtils.loadThumbnailAsync(PhotoSelectorActivity.this, new Size(side, side), model, imageView);
            return imageView;
        }
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(PhotoSelectorActivity.this);
                // The padding values are raw pixels, not dp.
                textView.setPadding(32, 24, 32, 24);
            }
            AlbumModel model = albums.get(position);
            // Reads as the name followed by the count, for example "Camera (12)".
            textView.setText(model.getName() + " (" + model.getCount() + ")");
            return textView;
        }
    }
}
