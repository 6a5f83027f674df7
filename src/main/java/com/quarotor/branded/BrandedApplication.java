/*
 * Keeps process-wide player state in one Application instance, which onCreate publishes through
 * the static getContext so services and receivers can reach it without a Context of their own.
 * Only the selected podcast's URL is stored, and getSelectedPodcast looks that podcast up in the
 * default Realm on every call. Realm.init runs in onCreate, before any of this state is read.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's state shared by its services and receivers: the one media session, the selected
 * podcast and which player is current and playing.
 */
public class BrandedApplication extends Application {

    /**
     * Says which of the two players the shared controls act on; PodcastService sets PODCASTS when
     * it plays and StreamService sets LISTENLIVE.
     */
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    /**
     * The live stream and the podcast have separate flags, so stopping one leaves the other's flag
     * as it was.
     */
    private boolean playing;
    private boolean podcastPlaying;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * Queries by URL on each call instead of caching the object, and returns the first match or
     * null when no stored podcast has that URL.
     */
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }
}
