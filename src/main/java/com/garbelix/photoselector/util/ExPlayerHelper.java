/*
 * Wraps one ExoPlayer instance bound to an ExPlayerView: initializePlayer creates it lazily, and
 * it forwards READY-state and controller-visibility events to the OnPlayerListener given at
 * construction. The lifecycle methods split by API level. On SDK 23 and below the player is
 * released in onPause and rebuilt in onResume. Above 23 it is only paused and resumed, and it is
 * released in onDestroy. play, onStart, onStop and the newer-SDK branch of onPause dereference
 * player without a null check, so a player must exist when they run.
 */
package com.garbelix.photoselector.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class ExPlayerHelper {

    private static final String TAG = "ExPlayerHelper";
    private ExPlayerView playerView;
    private SimpleExoPlayer player;
    private Context context;
    private OnPlayerListener listener;

    public ExPlayerHelper(Context context, ExPlayerView playerView, OnPlayerListener listener) {
        this.context = context;
        this.playerView = playerView;
        this.listener = listener;
    }

    /**
     * Builds and wires the player only when none exists, so repeated calls from onResume reuse the
     * current one; the result is always true.
     */
    public boolean initializePlayer() {
        if (player == null) {
            // 初始化
            player = new SimpleExoPlayer.Builder(getContext()).build();
            // 设置音频
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            // 设置监听
            player.addListener(new ComponentListener(listener));
            // 设置自动播放
            player.setPlayWhenReady(true);
            // 设置按钮
            playerView.setShowPreviousButton(false);
            playerView.setShowNextButton(false);
            playerView.setShowRewindButton(false);
            playerView.setShowFastForwardButton(false);
            // 监听控制条变化
            playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    // The listener may be null, in which case visibility changes are dropped.
                    if (listener != null) {
                        listener.onControllerVisibilityChange(visibility);
                    }
                }
            });
            // 设置播放器
            playerView.setPlayer(player);
        }
        return true;
    }

    /**
     * Replaces whatever item was loaded with the given URI, then prepares and starts it.
     */
    public void play(Uri mediaUri) {
        MediaItem mediaItem = MediaItem.fromUri(mediaUri);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    /**
     * Reacts only to errors, which are logged, and to the READY state; the cue and metadata
     * callbacks are deliberate no-ops.
     */
    private class ComponentListener extends DefaultPlayerListener {

        private OnPlayerListener listener;

        public ComponentListener(OnPlayerListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e(TAG, "onPlayerError", e);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // onReady fires on every transition into READY, for example after buffering ends, not
            // only after the first prepare.
            if (state == Player.STATE_READY) {
                if (listener != null) {
                    listener.onReady();
                }
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
        }

        @Override
        public void onMetadata(Metadata metadata) {
        }
    }

    public Context getContext() {
        return context;
    }

    public interface OnPlayerListener {
        void onControllerVisibilityChange(int visibility);

        void onReady();
    }

    public void onStart() {
        // Above SDK 23 the view and playback resume here; on older versions this does nothing and
        // onResume handles it.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onResume();
            }
            player.play();
        }
    }

    public void onResume() {
        // On newer SDKs with a live player it only resumes. Otherwise, on an old SDK or after a
        // release, a new player is built. The new player has no media item, so nothing plays until
        // play is called again.
        if (Util.SDK_INT > 23 && player != null) {
            if (playerView != null) {
                playerView.onResume();
            }
            player.play();
        } else {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    public void onPause() {
        // On SDK 23 and below, pausing releases the player, which pairs with the rebuild in
        // onResume; above 23 playback is only paused.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            // 释放
            releasePlayer();
        } else {
            if (playerView != null) {
                playerView.onPause();
            }
            player.pause();
        }
    }

    /**
     * On older SDKs there is nothing to do here because onPause has already released the player.
     */
    public void onStop() {
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            player.pause();
        }
    }

    /**
     * Setting player to null after release is what lets initializePlayer detect that a new
     * instance is needed.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onDestroy() {
        // Clears any views added to the overlay frame before the player is released.
        if (playerView != null && playerView.getOverlayFrameLayout() != null) {
            playerView.getOverlayFrameLayout().removeAllViews();
        }
        releasePlayer();
    }
}
