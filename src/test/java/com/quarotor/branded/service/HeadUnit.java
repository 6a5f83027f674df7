/*
 * A test harness that acts as a car head unit against AndroidAutoService under Robolectric. fill
 * seeds the process-wide Realm with two playlists and two podcasts in the morning playlist.
 * connect builds the service, routes bindService to it, connects the static browser and returns
 * the session callback, and children subscribes to a parent id and collects what loads. connect
 * must run before children, because both use the static browser. browseAndPlay prints the root,
 * the playlists and the morning playlist, then plays m2.
 */
package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A car head unit connects to AndroidAutoService as Android Auto does, prints what it
 * browses and plays an item. Android (here Robolectric) hosts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnit {

    /**
     * Set by connect and used by children; each call to connect replaces it.
     */
    static MediaBrowserCompat browser;

    static void fill() {
        // deleteAll runs first, so each call leaves exactly these four objects, whatever earlier
        // tests stored.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            realm.copyToRealm(new PodcastPlaylist("news", "News Hour"));
            realm.copyToRealm(new PodcastPlaylist("morning", "Morning Show"));
            realm.copyToRealm(new Podcast("m1", "Monday", "http://localhost:8000/m1.mp3", "morning"));
            realm.copyToRealm(new Podcast("m2", "Tuesday", "http://localhost:8000/m2.mp3", "morning"));
        });
    }

    /** Connects to a new AndroidAutoService and returns the callback that it set on the session. */
    static MediaSessionCompat.Callback connect() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        // Robolectric returns this binder for a bindService call on the service's component, so
        // the browser reaches the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Maps this process's uid to the app's package, so the caller's package can be resolved
        // when the browser connects.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Runs the queued connection messages, so the browser is connected when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops service starts made while connecting, so tests see only the starts caused
        // afterwards.
        shadowOf(app).clearStartedServices();
        // Reads the private field by name, so this depends on AndroidAutoService keeping a field
        // called mMediaSessionCallback.
        return ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    static List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        // Children arrive asynchronously; idling the main looper runs onChildrenLoaded before the
        // list is returned, and a subscription that gets no answer returns an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    @Test
    public void browseAndPlay() {
        fill();
        MediaSessionCompat.Callback session = connect();
        // browser.getRoot() returns the root id that the service gave when the browser connected.
        for (String parentId : new String[] {browser.getRoot(), "podcastsMediaId", "morning"}) {
            System.out.println(parentId + ":");
            for (MediaBrowserCompat.MediaItem item : children(parentId)) {
                System.out.println("  " + item.getMediaId() + " " + item.getDescription().getTitle()
                        + (item.isPlayable() ? " (playable)" : " (browsable)"));
            }
        }
        // Only prints the next started service; this test makes no assertions.
        session.onPlayFromMediaId("m2", null);
        System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
