/*
 * Turns two notification broadcasts into live-stream commands. A stop broadcast becomes
 * ACTION_PLAYER_STOP and a play broadcast becomes ACTION_PLAYER_PLAY, each started on
 * StreamService as a foreground service and then logged as a streaming player event with the "lock
 * screen" source. A null context or intent, or any other action, does nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.wupe.BROADCAST_PLAYER_STOP")) {
                Intent stopIntent = new Intent(context, StreamService.class);
                stopIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_STOP");
                // A foreground service start lets the command reach StreamService even while the
                // app is in the background, and the platform then expects that service to call
                // startForeground promptly.
                ContextCompat.startForegroundService(context, stopIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.wupe.BROADCAST_PLAYER_PLAY")) {
                Intent playIntent = new Intent(context, StreamService.class);
                playIntent.setAction("com.quarotor.wupe.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
