/*
 * Checks the notification MainActivity posts while it is in the background: the song title from
 * the bridge, the play or pause icon, buttons that send page commands, and removal on resume,
 * destroy or the close button. setUp gives each test a fully set-up activity; shown() inflates
 * notification id 1 from its RemoteViews into a real view, so its text, icons and click handlers
 * can be tested as on the phone.
 */
package com.garvivik.snmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    ActivityController<MainActivity> controller;
    ShadowWebView web;
    MainActivity.JavascriptBridge jb;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = shadowOf((WebView) controller.get().findViewById(R.id.webView1));
        // Tests call the bridge object directly, as the page would.
        jb = (MainActivity.JavascriptBridge) web.getJavascriptInterface("jb");
        notifications = shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // the notification as the phone shows it
    View shown() {
        // getNotification(1) gives null when nothing is posted, so shown() throws in that case;
        // apply inflates the custom layout with no parent.
        return notifications.getNotification(1).contentView.apply(controller.get(), null);
    }

    int icon(View shown, int id) {
        // getCreatedFromResId returns the resource id a drawable was loaded from, so icons compare
        // against android.R.drawable constants.
        return shadowOf(((ImageView) shown.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pauseShowsTheSongAndResumeCancelsIt() {
        controller.pause();
        // With no song named yet, pausing is expected to post nothing.
        assertTrue(notifications.getAllNotifications().isEmpty());
        controller.resume();

        jb.callMe("Song One");
        // Status 1 is expected to mean playing, so the middle button shows the pause icon.
        jb.sendPlayPauseStatus(1);
        controller.pause();
        assertEquals("Song One", ((TextView) shown().findViewById(R.id.textView)).getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, icon(shown(), R.id.imageView1));

        // A new title while paused must update the posted notification, since shown() reads
        // whatever id 1 holds now.
        jb.callMe("Song Two");
        assertEquals("Song Two", ((TextView) shown().findViewById(R.id.textView)).getText().toString());

        controller.resume();
        assertNull(notifications.getNotification(1));

        // Pause first so a notification exists, then stop and destroy must remove it.
        controller.pause();
        controller.stop().destroy();
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void notificationButtonsDoWhatTheirIconsShow() {
        jb.callMe("Song One");
        controller.pause();
        // With no play status sent, the middle button shows play.
        assertEquals(android.R.drawable.ic_media_play, icon(shown(), R.id.imageView1));

        // Each row pairs a button id with the icon it must show at that moment; sent holds the URL
        // its click must load, in the same order: previous, play, next.
        int[][] buttons = {{R.id.imageView, android.R.drawable.ic_media_previous},
                {R.id.imageView1, android.R.drawable.ic_media_play},
                {R.id.imageView2, android.R.drawable.ic_media_next}};
        String[] sent = {"javascript:prevsong();", "javascript:playsong();", "javascript:nextsong();"};
        for (int i = 0; i < buttons.length; i++) {
            // The view is inflated again each round because the play click changes the middle
            // icon.
            View shown = shown();
            assertEquals(buttons[i][1], icon(shown, buttons[i][0]));
            shown.findViewById(buttons[i][0]).performClick();
            // The click's effect is only checked after the main looper runs its queued tasks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sent[i], web.getLastLoadedUrl());
        }
        // After play, then next, the middle button is expected to show pause.
        assertEquals(android.R.drawable.ic_media_pause, icon(shown(), R.id.imageView1));

        shown().findViewById(R.id.cross_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1));
    }
}
