/*
 * Runs the live-stream player as a started, unbound service. PLAY creates a MediaPlayer on the
 * stream URL resource and STOP releases it, and each updates BrandedApplication's shared playing
 * flag. The foreground notification is then rebuilt from that flag. PodcastService also uses
 * startPlayer.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream, in the foreground with a notification whose button reaches
 * NotificationPlayerBroadcastReceiver.
 */
public class StreamService extends Service {

    /**
     * Kept apart from PodcastService's id 2.
     */
    private static final int NOTIFICATION_ID = 1;

    MediaPlayer mMediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        switch (intent.getAction()) {
            // A repeated PLAY while a player exists only sets the flags and does not restart the
            // stream.
            case "com.quarotor.wupe.ACTION_PLAYER_PLAY":
                app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                if (mMediaPlayer == null) {
                    mMediaPlayer = startPlayer(getString(R.string.stream_url));
                }
                app.setPlaying(true);
                break;
            case "com.quarotor.wupe.ACTION_PLAYER_STOP":
                if (mMediaPlayer != null) {
                    // The player is released rather than paused, so the next PLAY builds a new
                    // player on the stream.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                app.setPlaying(false);
                break;
        }
        Utility.startPlayerForeground(this, NOTIFICATION_ID, getString(R.string.app_name), app.isPlaying(),
                NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    /**
     * A MediaPlayer on the URL, prepared asynchronously and started once it is prepared.
     */
    static MediaPlayer startPlayer(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            // Starting from the prepared callback means start runs only after prepareAsync has
            // finished.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // When setDataSource throws, the error is printed and the unprepared player is still
            // returned, so callers always get a non-null player.
            e.printStackTrace();
        }
        return mediaPlayer;
    }
}
