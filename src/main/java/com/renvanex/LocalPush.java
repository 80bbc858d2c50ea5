/*
 * Turns a broadcast carrying a specific action into a notification whose text comes from the body
 * extra and whose id comes from the id extra. Tapping the notification opens AppActivity.
 */
package com.renvanex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.gdd.m2r.R;

import org.cocos2dx.javascript.AppActivity;

public class LocalPush extends BroadcastReceiver {

    private static final String TAG = "LocalPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("com.top1.studio.miner".equals(intent.getAction())) {
            // The id defaults to 0 when the extra is absent; posting with an id that is already
            // showing replaces that notification.
            addAppNotify(context, intent.getStringExtra("body"), intent.getIntExtra("id", 0));
        }
    }

    public static void addAppNotify(Context context ,String body,int id ) {
        Intent intent = new Intent(context, AppActivity.class);
        // If AppActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title is left empty and the notification is cancelled automatically when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }
}
