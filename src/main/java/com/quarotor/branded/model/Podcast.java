/*
 * A Realm-stored podcast episode; BrandedApplication finds the selected one by podcastURL, and
 * playlistId links it to a PodcastPlaylist for the Android Auto lists.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A podcast episode; it belongs to the playlist whose id is its playlistId.
 */
public class Podcast extends RealmObject {

    private String podcastId;
    private String title;
    private String podcastURL;
    private String playlistId;

    /**
     * Realm needs a no-argument constructor.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
