/*
 * Runs the podcast player as a started, unbound service. Each intent action changes the single
 * MediaPlayer and the shared flags in BrandedApplication, and the foreground notification is then
 * rebuilt from the podcast playing flag. The podcast to play comes from the URL selected in
 * BrandedApplication. The static helpers turn Realm query results into MediaItems for a
 * MediaBrowserServiceCompat result, and they close the Realm they are given, so callers must not
 * use that Realm afterwards.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, in the foreground with a notification whose button reaches
 * NotificationPodcastPlayerBroadcastReceiver. Also builds Android Auto's playlist and podcast lists.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's id 1, so the two services keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MILLISECONDS = 30000;

    /**
     * Null until the first play, then kept across pauses so that PLAY resumes at the same
     * position; only PLAY_REMOTE releases it.
     */
    MediaPlayer mMediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        // Looked up once, before the switch, so playback and the notification title use the same
        // podcast.
        Podcast podcast = app.getSelectedPodcast();
        switch (intent.getAction()) {
            case "com.quarotor.wupe.ACTION_PLAYER_PLAY_REMOTE":
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // Falls through: the selected podcast starts from the beginning.
            case "com.quarotor.wupe.ACTION_PLAYER_PLAY":
                // A new player starts by itself once it is prepared, while an existing paused
                // player resumes where it stopped.
                if (mMediaPlayer == null) {
                    mMediaPlayer = StreamService.startPlayer(podcast.getPodcastURL());
                } else {
                    mMediaPlayer.start();
                }
                app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                app.setPodcastPlaying(true);
                break;
            case "com.quarotor.wupe.ACTION_PLAYER_STOP":
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                app.setPodcastPlaying(false);
                break;
            case "com.quarotor.wupe.ACTION_PLAYER_FORWARD":
                jump(JUMP_MILLISECONDS);
                break;
            case "com.quarotor.wupe.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MILLISECONDS);
                break;
        }
        // Runs after every action, including actions that match no case, so the notification
        // follows the podcast playing flag; when no podcast is found, the title is null.
        Utility.startPlayerForeground(this, NOTIFICATION_ID, podcast == null ? null : podcast.getTitle(),
                app.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Clamps the target to the range 0 to duration, so at 10000 a backward jump gives -20000,
     * which becomes 0; before the first play it does nothing.
     */
    private void jump(int milliseconds) {
        if (mMediaPlayer != null) {
            int position = mMediaPlayer.getCurrentPosition() + milliseconds;
            mMediaPlayer.seekTo(Math.max(0, Math.min(position, mMediaPlayer.getDuration())));
        }
    }

    /**
     * Adds one browsable item per playlist, in the order of the given results, then closes the
     * Realm and sends the list.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                        Realm realm, RealmResults<PodcastPlaylist> podcastPlaylists,
                                                        List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : podcastPlaylists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Adds a playable item for each podcast whose playlistId equals parentId; an unknown parentId
     * sends the list with only the items the caller added.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                       Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The media id is the value a browser passes back to open a browsable item or to play a
     * playable one.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
