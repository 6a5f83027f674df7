/*
 * Handles the same two notification broadcasts as the live-stream receiver, but sends them to
 * PodcastService and acts only while the application reports a selected podcast. A stop or play
 * broadcast becomes the matching ACTION_PLAYER_STOP or ACTION_PLAYER_PLAY command, started as a
 * foreground service. It is then logged twice: once as a plain podcast event with the verb, and
 * once as a podcast player event with the "lock screen" source, both carrying the selected
 * podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.wupe.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped, so neither the command nor
                // either analytics event is sent; the play branch applies the same check.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent stopIntent = new Intent(context, PodcastService.class);
                    stopIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, stopIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // AUDIO_PAUSE here pairs with AUDIO_PLAYBACK in the play branch, and the
                    // selected podcast is read from the application again for each call.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.wupe.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playIntent = new Intent(context, PodcastService.class);
                    playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }

        }
    }
}
