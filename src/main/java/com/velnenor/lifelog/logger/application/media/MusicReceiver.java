/*
 * Receives music-player broadcasts and routes them to two listeners. New-track events become
 * AudioItems for the item listener, and playback-state events go to the state listener with the
 * player's label. For a Walkman track start the item is reported before the playing state, so the
 * manager sees the new track first. Spotify reports track and state in separate broadcasts, and
 * Walkman pause and playback error both count as stopped.
 */
package com.velnenor.lifelog.logger.application.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Should be used when capturing media audio
 */
public class MusicReceiver extends BroadcastReceiver {

    private final MusicPlayerStateListener mPlayerStateListener;
    private final AudioItem.AudioItemListener mAudioItemListener;

    public MusicReceiver(MusicPlayerStateListener playerStateListener, AudioItem.AudioItemListener audioItemListener) {
        mPlayerStateListener = playerStateListener;
        mAudioItemListener = audioItemListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is ignored, and any action outside the filter falls to the default branch.
        if (action != null) {
            switch (action) {
                case MusicConstants.WALKMAN_TRACK_STARTED_INTENT:
                    mAudioItemListener.onAudioItemCreated(new AudioItem(intent));
                    mPlayerStateListener.onPlayStateChanged(MusicConstants.WALKMAN, true);
                    break;
                case MusicConstants.WALKMAN_TRACK_PAUSED_INTENT:
                case MusicConstants.WALKMAN_PLAYBACK_ERROR_INTENT:
                    mPlayerStateListener.onPlayStateChanged(MusicConstants.WALKMAN, false);
                    break;
                case MusicConstants.SPOTIFY_METADATA_CHANGED:
                    mAudioItemListener.onAudioItemCreated(new AudioItem(intent));
                    break;
                case MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT:
                    mPlayerStateListener.onPlayStateChanged(MusicConstants.SPOTIFY,
                            intent.getBooleanExtra(MusicConstants.SPOTIFY_PLAYING_EXTRA, false));
                    break;
                default:
                    break;
            }
        }
    }

    public interface MusicPlayerStateListener {
        void onPlayStateChanged(String player, boolean isPlaying);
    }
}
