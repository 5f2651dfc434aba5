/*
 * Turns each intent it handles into one auto-cancelling notification titled with the app name,
 * with the INTENT_DATA extra as its text. Intents run one at a time on the IntentService worker
 * thread. Ids come from the shared Application.INTENT_ID counter, which this service advances on
 * every post.
 */
package com.fendatro.android.assetcontrol.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;

/**
 * An {@link IntentService} subclass that posts a system notification with the text a screen hands
 * it (extra intent_data) while that screen is not visible. Each notification gets its own id.
 */
public class NotificationsService extends IntentService {
    /**
     * Every notification goes to this one channel, so the same id is used to create the channel
     * and to build the notification.
     */
    private static final String CHANNEL_ID = "reader_notifications";

    public NotificationsService() {
        super("NotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no text to post, so nothing is shown.
        if (intent == null) {
            return;
        }
        String text = intent.getStringExtra(Constants.INTENT_DATA);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one again with the same id leaves the existing
        // channel in place, so doing it for every intent is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notifications_channel_reader), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        // Post-increment: the current counter value is the id, e.g. 5 posts id 5 and leaves 6 for
        // the next notification.
        notificationManager.notify(Application.INTENT_ID++, builder.build());
    }
}
