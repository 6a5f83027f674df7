/*
 * A Realm-stored playlist; its playlistId is matched against Podcast.playlistId to list its
 * podcasts.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A playlist of podcasts.
 */
public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    /**
     * Realm needs a no-argument constructor.
     */
    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
