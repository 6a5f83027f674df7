/*
 * Static helpers for the player services: a car UI mode check, and the code that puts a service in
 * the foreground with a one-button player notification. Both player services call
 * startPlayerForeground after every command, so the notification is rebuilt to match the new
 * playing state.
 */
package com.quarotor.branded.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

public class Utility {

    /**
     * Both services post their notifications on this one channel.
     */
    private static final String PLAYER_CHANNEL_ID = "player";

    /**
     * True only when UiModeManager reports the car mode type.
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Keeps a player service in the foreground with a notification whose button sends the stop
     * broadcast while playing and the play broadcast while stopped, to the given receiver.
     */
    public static void startPlayerForeground(Service service, int id, CharSequence title, boolean playing,
                                             Class<? extends BroadcastReceiver> receiver) {
        // The button's action is the opposite of the current state, so while playing it asks to
        // stop and while stopped it asks to play.
        Intent buttonIntent = new Intent(service, receiver).setAction(playing
                ? "com.quarotor.wupe.BROADCAST_PLAYER_STOP" : "com.quarotor.wupe.BROADCAST_PLAYER_PLAY");
        // The notification id is also used as the request code.
        PendingIntent button = PendingIntent.getBroadcast(service, id, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification channels exist only from Android O on, and creating a channel that already
        // exists does not add a second one, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    PLAYER_CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Calling startForeground again with the same id replaces the notification on screen,
        // which is how the button changes between Stop and Play.
        service.startForeground(id, new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", button)
                .build());
    }
}
