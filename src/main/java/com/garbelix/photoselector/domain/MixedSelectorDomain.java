/*
 * Each public call queues one background task that reads the image controller and, when withVideo
 * is set, the video controller. It merges the results and posts them through a main-looper Handler
 * to the caller's listener. Media lists are copied before they are merged, so the lists the
 * controllers return are neither reordered nor extended. Album maps are merged in place: video
 * albums are folded into the map the image controller returned. The withVideo flag is the only
 * setting, and PhotoSelectorActivity sets it right after construction.
 */
package com.garbelix.photoselector.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbelix.photoselector.controller.AlbumController;
import com.garbelix.photoselector.controller.VideoController;
import com.garbelix.photoselector.model.AlbumModel;
import com.garbelix.photoselector.model.PhotoModel;
import com.garbelix.photoselector.ui.PhotoSelectorActivity;
import com.garbelix.photoselector.util.ExcutorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reads the images, and unless told otherwise the videos, of the MediaStore off the main thread
 * and hands the lists, newest first, to the listener on the main thread.
 */
public class MixedSelectorDomain {

    /**
     * Receives the merged, ordered album list; it is always called on the main thread.
     */
    public interface OnLocalAlbumListener {
        void onAlbumLoaded(List<AlbumModel> albums);
    }

    private final AlbumController albumController;
    private final VideoController videoController;
    /**
     * Bound to the main looper, so both listeners run where they may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read inside each background task when it runs, not when the task is queued.
     */
    private boolean withVideo = true;

    public MixedSelectorDomain(Context context) {
        albumController = new AlbumController(context);
        videoController = new VideoController(context);
    }

    public void setWithVideo(boolean withVideo) {
        this.withVideo = withVideo;
    }

    public void getReccent(final PhotoSelectorActivity.OnLocalReccentListener listener) {
        ExcutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh list, because sortByDate sorts in place and video media are appended to
                // it.
                List<PhotoModel> photos = new ArrayList<>(albumController.getCurrent());
                if (withVideo) {
                    photos.addAll(videoController.getCurrent());
                }
                deliver(sortByDate(photos), listener);
            }
        });
    }

    public void getAlbum(final String name, final PhotoSelectorActivity.OnLocalReccentListener listener) {
        ExcutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                List<PhotoModel> photos = new ArrayList<>(albumController.getAlbum(name));
                if (withVideo) {
                    photos.addAll(videoController.getAlbum(name));
                }
                deliver(sortByDate(photos), listener);
            }
        });
    }

    /**
     * Image and video albums of the same name are one album: the counts add up and the cover is
     * the newer one. The recent album comes first, the others by name.
     */
    public void getAlbums(final OnLocalAlbumListener listener) {
        ExcutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // This map is changed in place: video albums are added to it, and image albums
                // already in it get their counts raised.
                Map<String, AlbumModel> albums = albumController.getAlbums();
                if (withVideo) {
                    for (Map.Entry<String, AlbumModel> entry : videoController.getAlbums().entrySet()) {
                        AlbumModel video = entry.getValue();
                        AlbumModel image = albums.get(entry.getKey());
                        // A video-only album is taken over as it is, cover and count included.
                        if (image == null) {
                            albums.put(entry.getKey(), video);
                            continue;
                        }
                        // AlbumModel only offers increaseCount, so the video count is added one at
                        // a time; for example, 5 images and 3 videos give 8.
                        for (int i = 0; i < video.getCount(); i++) {
                            image.increaseCount();
                        }
                        // An image album without a cover takes the video cover, even a null one.
                        // Otherwise the video cover wins only when it is strictly newer: 1800
                        // beats 1700, and equal dates keep the image cover.
                        if (image.getPhotoModel() == null
                                || (video.getPhotoModel() != null && date(video.getPhotoModel()) > date(image.getPhotoModel()))) {
                            image.setPhotoModel(video.getPhotoModel());
                        }
                    }
                }
                final List<AlbumModel> list = new ArrayList<>(albums.values());
                // Higher order first; equal orders fall back to String.compareTo on the name,
                // which is case-sensitive, so "Zoo" sorts before "apps".
                Collections.sort(list, new Comparator<AlbumModel>() {
                    @Override
                    public int compare(AlbumModel a, AlbumModel b) {
                        if (a.getOrder() != b.getOrder()) {
                            return b.getOrder() - a.getOrder();
                        }
                        return a.getName().compareTo(b.getName());
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAlbumLoaded(list);
                    }
                });
            }
        });
    }

    private void deliver(final List<PhotoModel> photos, final PhotoSelectorActivity.OnLocalReccentListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPhotoLoaded(photos);
            }
        });
    }

    /**
     * Sorts the given list in place, newest dateAdded first, and returns that same list.
     */
    private static List<PhotoModel> sortByDate(List<PhotoModel> photos) {
        Collections.sort(photos, new Comparator<PhotoModel>() {
            @Override
            public int compare(PhotoModel a, PhotoModel b) {
                // The arguments are swapped to get descending order; dates 100, 300, 200 come out
                // as 300, 200, 100.
                return Long.compare(date(b), date(a));
            }
        });
        return photos;
    }

    /**
     * Returns 0 for a null or non-numeric dateAdded, since Long.parseLong throws then. Such media
     * sort last and never win a cover against a dated one.
     */
    private static long date(PhotoModel model) {
        try {
            return Long.parseLong(model.getDateAdded());
        } catch (Exception e) {
            return 0;
        }
    }
}
