/*
 * Robolectric tests of the two player services, their notification receivers and
 * AndroidAutoService. They check started-service intents, MediaPlayer shadows, the session's
 * playback state and the analytics events logged under the FirebaseAnalytics tag. Service starts
 * are not run automatically: next takes the recorded start intent and run passes it to a
 * ServiceController, so each test drives commands one step at a time. fill seeds Realm and
 * registers a ten-minute media description for both the podcast URL and the stream URL, so
 * ShadowMediaPlayer can prepare and play them.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The URL of podcast m1 in HeadUnit.fill, so selecting it selects Monday.
     */
    private static final String URL = "http://localhost:8000/m1.mp3";
    /**
     * Prefix shared by every broadcast and service action these tests check.
     */
    private static final String PREFIX = "com.quarotor.wupe.";

    /**
     * The application that Robolectric created; the tests check its shared player state.
     */
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @Before
    public void fill() {
        HeadUnit.fill();
        // A duration of 600000 ms with a preparation delay of 0 ms, so prepareAsync completes on
        // the next looper idle.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Addresses the intent to the receiver class explicitly, then idles so that onReceive has run
     * before this returns.
     */
    private void broadcast(Class<? extends BroadcastReceiver> receiver, String action) {
        app.sendBroadcast(new Intent(PREFIX + "BROADCAST_PLAYER_" + action).setClass(app, receiver));
        idle();
    }

    /** The next service start, checked for its service and action. */
    private Intent next(Class<?> service, String action) {
        // When nothing was started, intent is null and the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, service), intent.getComponent());
        assertEquals(PREFIX + "ACTION_PLAYER_" + action, intent.getAction());
        return intent;
    }

    /** Runs the next service start, checked as next() does, on the controller's service. */
    private <T extends Service> T run(ServiceController<T> controller, String action) {
        // Each call consumes one recorded start, so calls must follow the order in which the
        // starts were made.
        controller.withIntent(next(controller.get().getClass(), action)).startCommand(0, 0);
        idle();
        return controller.get();
    }

    /** Presses the button of the service's notification, checking the broadcast that it sends. */
    private void press(Service service, String action) throws Exception {
        // Takes the first action of the last foreground notification, which is the single button
        // that startPlayerForeground adds.
        PendingIntent button = shadowOf(service).getLastForegroundNotification().actions[0].actionIntent;
        assertEquals(PREFIX + "BROADCAST_PLAYER_" + action, shadowOf(button).getSavedIntent().getAction());
        // Sending delivers the broadcast to the receiver, and any service start it causes stays
        // recorded for next or run.
        button.send();
        idle();
    }

    private String events() {
        // Joins every logged event line in order across the whole test, so assertions see the full
        // history.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    private static String ids(List<MediaBrowserCompat.MediaItem> items) {
        // Renders the media ids as a list string such as [m1, m2].
        return items.stream().map(MediaBrowserCompat.MediaItem::getMediaId).collect(Collectors.toList()).toString();
    }

    /**
     * Builds a media button intent that carries a key event with the given action and key code.
     */
    private static Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void streamPlaysAndStopsFromItsNotification() throws Exception {
        // The receiver is expected to start StreamService with PLAY and log a play event; the
        // service is built here and that start is run through it.
        broadcast(NotificationPlayerBroadcastReceiver.class, "PLAY");
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        // Preparation is asynchronous, but run idles the looper, so the player is already playing.
        MediaPlayer player = run(controller, "PLAY").mMediaPlayer;
        assertTrue(player.isPlaying() && app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        // The notification's button now sends STOP, which matches the playing state.
        press(controller.get(), "STOP");
        run(controller, "STOP");
        // STOP releases the player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(app.isPlaying());
        // Pressed only to log its event; the start it causes is never run.
        press(controller.get(), "PLAY");
        // Three events, one for the first broadcast and one for each press, all with the source
        // lock screen.
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\n"
                + "streaming_player Bundle[{action=pause, source=lock screen}]\n"
                + "streaming_player Bundle[{action=play, source=lock screen}]", events());
    }

    @Test
    public void podcastPausesAndResumesFromItsNotificationOnceSelected() throws Exception {
        // With no podcast selected, the receiver neither starts the service nor logs anything.
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", events());
        // Selects m1, so getSelectedPodcast finds Monday.
        app.setSelectedPodcastURL(URL);
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        MediaPlayer player = run(controller, "PLAY").mMediaPlayer;
        assertTrue(player.isPlaying() && app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        press(controller.get(), "STOP");
        // STOP pauses without releasing, so the same player is kept.
        run(controller, "STOP");
        assertFalse(player.isPlaying() || app.isPodcastPlaying());
        press(controller.get(), "PLAY");
        // PLAY resumes the paused player instead of creating a new one.
        assertSame(player, run(controller, "PLAY").mMediaPlayer);
        assertTrue(player.isPlaying() && app.isPodcastPlaying());
        // Uses contains rather than equals, so other events logged around these do not matter;
        // pressing pause is expected to log both a podcast event and an audio_pause event.
        assertTrue(events().contains("podcast Bundle[{action=pause, podcast_title=Monday, podcast_id=m1}]\n"
                + "audio_pause Bundle[{podcast_title=Monday, source=lock screen, podcast_id=m1}]"));
    }

    @Test
    public void androidAutoBrowsesPlaylistsAToZAndTheirPodcasts() {
        // connect clears earlier started services, and every children call below uses its browser.
        HeadUnit.connect();
        List<MediaBrowserCompat.MediaItem> root = HeadUnit.children("rootMediaId");
        // The root lists the live stream first and then the podcasts folder.
        assertEquals("[listenLiveMediaId, podcastsMediaId]", ids(root));
        assertTrue(root.get(0).isPlayable() && root.get(1).isBrowsable());
        assertNotNull(root.get(0).getDescription().getIconBitmap());
        assertNotNull(root.get(1).getDescription().getIconBitmap());
        List<MediaBrowserCompat.MediaItem> playlists = HeadUnit.children("podcastsMediaId");
        // Playlists come sorted by title, so Morning Show comes before News Hour even though News
        // Hour was stored first.
        assertEquals("[morning, news]", ids(playlists));
        assertTrue(playlists.get(0).isBrowsable());
        List<MediaBrowserCompat.MediaItem> podcasts = HeadUnit.children("morning");
        assertEquals("[m1, m2]", ids(podcasts));
        assertTrue(podcasts.get(0).isPlayable());
        // Once no playlists are left, the root no longer contains the podcasts folder.
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
        assertEquals("[listenLiveMediaId]", ids(HeadUnit.children("rootMediaId")));
    }

    @Test
    public void androidAutoPlaysTheChosenItem() {
        MediaSessionCompat.Callback session = HeadUnit.connect();
        // Choosing m1 is expected to select it and to start PodcastService with PLAY_REMOTE.
        session.onPlayFromMediaId("m1", null);
        // PLAY_REMOTE releases any existing player and creates a new one for the selected podcast.
        assertTrue(run(Robolectric.buildService(PodcastService.class).create(), "PLAY_REMOTE").mMediaPlayer.isPlaying());
        assertEquals("m1", app.getSelectedPodcast().getPodcastId());
        session.onPlayFromMediaId("listenLiveMediaId", null);
        next(StreamService.class, "PLAY");
        // An id that matches neither a podcast nor the live stream starts nothing.
        session.onPlayFromMediaId("unknown", null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void transportControlsDriveTheCurrentPlayer() {
        MediaSessionCompat.Callback session = HeadUnit.connect();
        // With the live stream current and not playing, play is expected to start StreamService.
        session.onPlay();
        next(StreamService.class, "PLAY");
        // Pause while nothing is playing starts nothing and logs nothing.
        session.onPause();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", events());

        // In car mode, the three commands below are expected to log the source android auto.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        app.setPlaying(true);
        session.onStop();
        next(StreamService.class, "STOP");
        // With podcasts current and playing, the search play below is expected to start
        // PodcastService with PLAY.
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        session.onPlayFromSearch("news", null);
        next(PodcastService.class, "PLAY");
        session.onPause();
        next(PodcastService.class, "STOP");
        // Splitting on the source text gives one more piece than there are matches, so 4 pieces
        // means 3 events.
        assertEquals(3, events().split("source=android auto").length - 1);
    }

    @Test
    public void jumpActionsSeekThePodcast30Seconds() {
        MediaSessionCompat.Callback session = HeadUnit.connect();
        // Built before the play, so run can deliver the PLAY_REMOTE start to this controller.
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        session.onPlayFromMediaId("m1", null);
        MediaPlayer player = run(controller, "PLAY_REMOTE").mMediaPlayer;
        session.onCustomAction("jumpForward30", null);
        run(controller, "FORWARD");
        // Starting from 0, one forward jump lands on 30000, well inside the 600000 duration.
        assertEquals(30000, player.getCurrentPosition());
        session.onCustomAction("jumpBack30", null);
        session.onCustomAction("jumpBack30", null);
        // Two backward jumps from 30000 give 0 and then -30000, which jump clamps to 0.
        run(controller, "BACKWARD");
        run(controller, "BACKWARD");
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void mediaButtonsActOnKeyDownOnly() {
        MediaSessionCompat.Callback session = HeadUnit.connect();
        app.setPlaying(true);
        // Key up returns false and starts nothing, because only key down is handled.
        assertFalse(session.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull(shadowOf(app).getNextStartedService());
        // With the stream playing, play/pause toggles to STOP and logs a lock screen pause.
        assertTrue(session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        next(StreamService.class, "STOP");
        assertEquals("streaming_player Bundle[{action=pause, source=lock screen}]", events());
        // The play key sends PLAY even though app.isPlaying is still true, since the STOP start
        // was never run.
        assertTrue(session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        next(StreamService.class, "PLAY");
        app.setPlaying(false);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        // With podcasts current and playing, the same toggle goes to PodcastService.
        session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        next(PodcastService.class, "STOP");
    }

    @Test
    public void playbackStateFollowsTheToggleOnTheSharedSession() {
        // Reads mController and mSession directly, so this depends on those fields of
        // AndroidAutoService.
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        service.toggleMediaPlaybackState(true);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mController.getPlaybackState().getState());
        // A playing state offers only stop, and a stopped state offers only play.
        assertEquals(PlaybackStateCompat.ACTION_STOP, service.mController.getPlaybackState().getActions());
        AndroidAutoService later = Robolectric.buildService(AndroidAutoService.class).create().get();
        // A second service instance reuses the first one's session, so a toggle through later
        // changes the state that service's controller sees.
        assertSame(service.mSession, later.mSession);
        later.toggleMediaPlaybackState(false);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mController.getPlaybackState().getState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY, service.mController.getPlaybackState().getActions());
    }

    @Test
    public void mediaButtonBroadcastIsConsumed() {
        List<Intent> reached = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 puts this receiver after receivers at default priority, so it runs only if
        // no earlier receiver aborts the ordered broadcast.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reached.add(intent);
            }
        }, filter);
        app.sendOrderedBroadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY), null);
        idle();
        // Nothing reached this receiver, so an earlier receiver consumed the media button
        // broadcast.
        assertTrue(reached.isEmpty());
    }
}
