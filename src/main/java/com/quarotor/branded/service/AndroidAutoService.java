/*
 * Exposes the app's two players to Android Auto and other media browser clients through one media
 * session shared with the rest of the application. onCreate reuses the session stored in
 * BrandedApplication, or creates and stores one, then attaches a callback. That callback turns
 * play, pause, stop, media-id, search, custom-action and media-button requests into intents for
 * PodcastService or StreamService, and it picks between them by the application's current player.
 * onLoadChildren builds the browse tree: a fixed root holding a Listen Live item and a Podcasts
 * folder, with the podcast levels built by PodcastService helpers. The player services do the
 * playing, and this class reads their state through BrandedApplication.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Either the session shared through BrandedApplication or one created in setupMediaSession;
     * the callback and toggleMediaPlaybackState both act on it.
     */
    protected MediaSessionCompat mSession;
    /**
     * Controller for mSession; it stays null if its construction throws RemoteException.
     */
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Custom action names matched in onCustomAction, which forwards them only to PodcastService,
     * never to the stream service.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Media ids of the browse tree. Any other id is passed by onLoadChildren to
     * PodcastService.generateAndroidAutoPodcastItems, and playAndroidAuto looks it up as a
     * podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // setupMediaSession calls setSessionToken, which MediaBrowserServiceCompat needs before
        // clients can connect, so it runs straight after super.onCreate().
        setupMediaSession();
    }

    private void setupMediaSession()
    {
        // The receiver component and the broadcast PendingIntent are used only when a new session
        // is built below; a reused session keeps whatever it was created with.
        ComponentName mbr = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        //Intent for resending the media buttons
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent and
        // refresh it rather than create another.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The session is stored on the application, so later instances of this service and any
        // other component calling getmSession work with one session instead of creating a second.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session",mbr, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        try {
            // If this throws, mController stays null and setup still continues with the session.
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        //Handle both media buttons and transport controls
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        //Activate the Session
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        //Associate the token with this service, so it knows what Session it's managing.
        setSessionToken(mSessionToken);

        // The callback is a field initialised when the service object is constructed, so it is
        // already non-null here even though it is declared below. Setting it replaces any callback
        // a reused session had.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every handler forwards work through a foreground service start. The standard callbacks log
     * analytics only while Utility.isCarUiMode is true, and always as a streaming player event,
     * even when the podcast player is the one addressed.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlay()
        {
            super.onPlay();
            System.out.println( "PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            System.out.println( "PAUSE");
            // Pause and stop behave the same: both stop the current player and log "pause".
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop()
        {
            super.onStop();
            System.out.println( "STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println( "PLAY FROM MEDIA ID: " + mediaId);
            // mediaId comes from the browse tree built in onLoadChildren, and playAndroidAuto
            // sends it either to the stream or to a podcast.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            super.onPlayFromSearch(query, extras);
            System.out.println( "PLAY FROM SEARCH");
            // The query is ignored; a search request simply resumes whichever player is current.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            super.onCustomAction(action, extras);
            // Both jumps go to PodcastService whichever player is current. For example
            // "jumpBack30" sends ACTION_PLAYER_BACKWARD, and an unknown action sends nothing.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            // super is never called, so the default Callback dispatch of media buttons to onPlay
            // or onPause does not happen, and keys not handled here return false.
            if ((mSession != null) && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down events act. One press arrives as a down event and then an up
                // event, so it triggers a single command, and the up event returns false.
                if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = ke.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // The toggle decides from whether the current player plays. Unlike the
                        // other keys, it also logs the change, with the "lock screen" source.
                        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                                ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        stopAndroidAuto();
                        return true;
                    }
                }

            }
            return false;
        }
    };

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root id and no extras, so
        // browsing always starts at ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // The playlist query runs for every parent id, because both the root check and the
        // Podcasts branch use it. The results are sorted by title in ascending order.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> podcastPlaylists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
            listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The Podcasts folder appears only when at least one playlist is stored. With zero
            // playlists the root holds just the playable Listen Live item.
            if (podcastPlaylists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // The root items hold only strings and bitmaps, so Realm is closed before answering.
            // The other two branches instead pass the open Realm and the unsent result to
            // PodcastService.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylists, mediaItems, this);
        } else {
            // Any parent id other than the two fixed ones goes to the podcast-items helper, again
            // with Realm still open and the result unsent.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // The Listen Live id starts the stream directly; every other id is looked up as a
        // podcastId.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast selectedPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (selectedPodcast != null) {
                // The podcast is selected by storing its URL on the application. The play command
                // is sent only if the application then returns a selected podcast, and it uses
                // ACTION_PLAYER_PLAY_REMOTE rather than the plain play action that
                // resumeAndroidAuto sends.
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playIntent = new Intent(this, PodcastService.class);
                    playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playIntent);
                }
            }
            // Reached both when a podcast was found and when the id matched nothing; in the second
            // case no command is sent.
            realm.close();
        }
    }

    /**
     * Any current player other than PODCASTS, including LISTENLIVE, resumes the stream.
     */
    private void resumeAndroidAuto() {
        //Resume the podcast player if it is the current one, otherwise the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }

    /**
     * A stop is sent only when the current player is also playing. For example, with PODCASTS
     * current but paused, nothing is sent, whatever the stream's state.
     */
    private void stopAndroidAuto() {
        //Stop the current player if it is playing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(this, PodcastService.class);
            stopIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(this, StreamService.class);
            stopIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
    }

    /**
     * Builds a state at position 0 and speed 1. A playing state offers only ACTION_STOP and a
     * stopped state offers only ACTION_PLAY, so clients show the opposite control.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat pb;
        if (isPlaying)
            pb = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.
                    ACTION_STOP).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).build();
        else
            pb = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.
                    ACTION_PLAY).setState(PlaybackStateCompat.STATE_STOPPED, 0, 1).build();
        mSession.setPlaybackState(pb);
    }

    //Receives media button broadcasts and consumes them
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the last key event this receiver instance saw; each broadcast overwrites it.
         */
        private KeyEvent event = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with another action, or without a key event, return before abortBroadcast
            // and so are not consumed.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                System.out.println(event.getAction());
            } catch (Exception e) {
            }
            // abortBroadcast takes effect only for ordered broadcasts, where it keeps
            // lower-priority receivers from getting this media button press.
            abortBroadcast();
        }
    }

}
