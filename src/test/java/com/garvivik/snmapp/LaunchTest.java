/*
 * Checks what MainActivity sets up on launch under Robolectric: the bundled page in its WebView
 * with the "jb" bridge and JavaScript on, the play button, the start of SantMusicService, and the
 * app-indexing calls tied to onStart and onStop. Each test builds its own activity and reads the
 * results from Robolectric shadows, the application's started-service queue, or the activity's
 * private client field.
 */
package com.garvivik.snmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsThePageWithTheBridgeAndPlayPauseButton() throws Exception {
        // setupActivity drives create, start and resume, so the page load and bridge registration
        // done at launch are recorded before any assertion.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("jb") instanceof MainActivity.JavascriptBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The click is expected to hand playsong to the page as a javascript: URL, which becomes
        // the shadow's last loaded URL.
        activity.findViewById(R.id.button).performClick();
        assertEquals("javascript:playsong();", web.getLastLoadedUrl());

        // the page ships, defines what the app calls and calls every jb method
        InputStream in = activity.getAssets().open("index.html");
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The list mixes page functions the app calls in through javascript: URLs with the jb
        // calls the page makes out.
        for (String name : new String[]{"function playsong(", "function nextsong(", "function prevsong(",
                "function getofflineSongs(", "function getSongStatus(", "function goBack(",
                "jb.callMe(", "jb.sendPlayPauseStatus(", "jb.showOfflineSongs(", "jb.songDownload(",
                "jb.deleteSong(", "jb.shareIt(", "jb.onMailButton(", "jb.onRateButton("}) {
            // Each string doubles as the failure message, so a failed run names what is missing;
            // this is a plain substring check.
            assertTrue(name, page.contains(name));
        }
    }

    @Test
    public void launchStartsTheStickyMusicService() {
        Robolectric.setupActivity(MainActivity.class);
        // getNextStartedService returns the earliest recorded startService intent, so launch must
        // start the music service before any other.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SantMusicService.class.getName(), started.getComponent().getClassName());

        SantMusicService service = Robolectric.buildService(SantMusicService.class, started).create().get();
        // onStartCommand is called directly with flags 0 and start id 1; START_STICKY asks the
        // system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
    }

    @Test
    public void startAndStopIndexTheMainPage() throws Exception {
        // The activity is started but not resumed, so what is checked is the state left by
        // onStart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // client is private in MainActivity and read by reflection, so renaming that field breaks
        // this test at getDeclaredField.
        Field field = MainActivity.class.getDeclaredField("client");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(controller.get());
        assertTrue(client.isConnected());
        // AppIndexApi.current holds the last action passed to start until end clears it.
        assertEquals(Action.TYPE_VIEW, AppIndex.AppIndexApi.current.type);
        assertEquals("Main Page", AppIndex.AppIndexApi.current.title);

        controller.stop();
        assertFalse(client.isConnected());
        assertNull(AppIndex.AppIndexApi.current);
    }
}
