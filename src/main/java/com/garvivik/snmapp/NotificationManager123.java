/*
 * Builds and refreshes an ongoing player notification from a custom RemoteViews layout, always
 * posted under id 1. createNotification has to run first, because it creates mRemoteViews,
 * mBuilder and mNotificationManager, which updatePlayPause and updateNotification reuse to edit
 * the layout and post it again. The layout's buttons send PLAY, NEXT, PREV and CLOSE broadcasts
 * for MainActivity's receivers, and tapping its body reopens MainActivity.
 */
package com.garvivik.snmapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

public class NotificationManager123
{
    private Context mContext;
    String strTitle = "";
    /**
     * 0 shows the play icon and any other value shows the pause icon.
     */
    int playPauseFlag = 0;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;

    RemoteViews mRemoteViews;

    PendingIntent pi;

    public NotificationManager123(Context context, String songTitle, int status) {
        mContext = context;
        strTitle = songTitle;
        playPauseFlag = status;

    }

    public int getPlayPauseFlag() {
        return playPauseFlag;
    }

    public void setPlayPauseFlag(int playPauseFlag) {
        this.playPauseFlag = playPauseFlag;
    }

    /**
     * Must follow createNotification, because it posts the notification again through mBuilder and
     * mNotificationManager, which are set there.
     */
    public void updatePlayPause() {
        if (mRemoteViews != null) {
            if (playPauseFlag == 0) {
                mRemoteViews.setImageViewResource(R.id.imageView1, android.R.drawable.ic_media_play);
            } else {
                mRemoteViews.setImageViewResource(R.id.imageView1, android.R.drawable.ic_media_pause);
            }
        }
        // Posting under the same id 1 replaces the notification that is showing.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Only affects a later createNotification; it does not redraw the notification that is shown.
     */
    public void setSongTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public void createNotification() {
        Intent intent1 = new Intent("PLAY");
        intent1.putExtra("PLAY", "PLAY");
        Intent intent2 = new Intent("NEXT");
        intent2.putExtra("NEXT", "NEXT");
        Intent intent3 = new Intent("PREV");
        intent3.putExtra("PREV", "PREV");
        Intent intent4 = new Intent("CLOSE");
        intent4.putExtra("CLOSE", "CLOSE");


        // All four share request code 0, but their distinct actions keep them as separate
        // PendingIntents.
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0, intent1, 0);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, intent2, 0);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(mContext, 0, intent3, 0);
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(mContext, 0, intent4, 0);

        // With CLEAR_TOP and NEW_TASK, a tap brings an existing MainActivity to the front and
        // closes any activities above it.
        Intent intent = new Intent(mContext,
                MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notificationlayout);

        if (playPauseFlag == 0) {
            mRemoteViews.setImageViewResource(R.id.imageView1, android.R.drawable.ic_media_play);
        } else {
            mRemoteViews.setImageViewResource(R.id.imageView1, android.R.drawable.ic_media_pause);
        }

        // imageView sends PLAY, the play/pause icon imageView1 sends NEXT, and imageView2 sends
        // PREV; MainActivity's receivers decide what each action does.
        mRemoteViews.setOnClickPendingIntent(R.id.imageView, pendingIntent1);
        mRemoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent2);
        mRemoteViews.setOnClickPendingIntent(R.id.imageView2, pendingIntent3);
        mRemoteViews.setOnClickPendingIntent(R.id.cross_button, pendingIntent4);
        mRemoteViews.setOnClickPendingIntent(R.id.relativeLayout, contentIntent);
        mRemoteViews.setTextViewText(R.id.textView, strTitle);

        // Must run after mRemoteViews is created, and before the builder takes it.
        checkOsVesion();

        // An ongoing notification cannot be swiped away; it is removed only through cancel.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(mRemoteViews)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());

    }

    /**
     * Changes only the shown text; strTitle keeps its old value. It has the same precondition as
     * updatePlayPause.
     */
    public void updateNotification(String nameTitle) {
        if (mRemoteViews != null)
            mRemoteViews.setTextViewText(R.id.textView, nameTitle);

        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Does nothing if createNotification never ran.
     */
    public void cancelNotification() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(1);
    }

    /**
     * Hides relativeLayout3 below Android N (API 24).
     */
    public void checkOsVesion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mRemoteViews.setViewVisibility(R.id.relativeLayout3, View.GONE);
        }
    }
}
