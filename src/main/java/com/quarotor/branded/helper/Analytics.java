/*
 * Turns player and podcast actions into named event bundles and logs each through
 * FirebaseAnalytics for the given Context. Podcast events start from podcastParams, which adds the
 * podcast's title and id, and then add their own action, label or source keys. The single instance
 * keeps no state, so all callers share it.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Builds the app's analytics events and logs them through Firebase Analytics.
 */
public class Analytics {

    /**
     * The logged event name is the constant's name in lower case, so AUDIO_PAUSE is logged as
     * audio_pause.
     */
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    /**
     * The label key is added only when a label is given, and a null label leaves it out of the
     * bundle.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), params);
    }

    /**
     * The podcast must not be null, because its getters are called directly; its title and id go
     * under podcast_title and podcast_id.
     */
    private Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_title", podcast.getTitle());
        params.putString("podcast_id", podcast.getPodcastId());
        return params;
    }
}
