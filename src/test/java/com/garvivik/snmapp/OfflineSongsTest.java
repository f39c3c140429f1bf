/*
 * Exercises the bridge's offline-song methods against real files and a local HTTP server:
 * downloading with a progress notification, reporting success or failure to the page, listing
 * saved songs and deleting them. setUp starts a server on a free loopback port that serves a
 * 10000-byte body at /song.mp3, and makes AsyncTask work run at once on the calling thread;
 * tearDown stops the server and empties the songs folder so tests don't see each other's files.
 * Results are read from toasts, the notification manager and the WebView's last loaded URL.
 */
package com.garvivik.snmapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The app keeps songs in its own folder, /data/data/com.garvivik.snmapp, which the host lacks: made here first.
@RunWith(RobolectricTestRunner.class)
public class OfflineSongsTest {
    static final File APP_DIR = new File("/data/data/com.garvivik.snmapp");
    static final File SONGS = new File(APP_DIR, "offlineSongs");
    /**
     * The saved file must match these bytes exactly.
     */
    static final byte[] SONG = new byte[10000];

    HttpServer server;
    MainActivity activity;
    ShadowWebView web;
    MainActivity.JavascriptBridge jb;

    @Before
    public void setUp() throws Exception {
        APP_DIR.mkdirs();
        // mkdirs and mkdir return false when the folder exists, which is ignored, so repeated runs
        // work.
        SONGS.mkdir();
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path, such as /missing.mp3, gets the server's default 404 reply.
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        // Background work now runs on the calling thread, while results still reach the activity
        // through the main looper, which is why tests idle it or run it one task at a time.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The activity is built after the override so any task it starts uses it.
        activity = Robolectric.setupActivity(MainActivity.class);
        web = shadowOf((WebView) activity.findViewById(R.id.webView1));
        jb = (MainActivity.JavascriptBridge) web.getJavascriptInterface("jb");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only files directly in the songs folder are removed; files the tests put in APP_DIR are
        // removed by those tests.
        for (File f : SONGS.listFiles()) {
            f.delete();
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadWritesTheSongAndReportsSuccess() throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A name with a space checks that the file is saved under exactly the name given.
        jb.songDownload(url("/song.mp3"), "a b.mp3");
        // Notification 1111 is the download's, posted before any progress runs, with the song name
        // as title.
        assertEquals("a b.mp3", shadowOf(nm).getNotification(1111).extras.getString(Notification.EXTRA_TITLE));
        int progress = 0;
        // One main-looper task at a time, progress is read until the notification is removed; it
        // must move in multiples of ten and read 100 last.
        while (shadowOf(nm).getNotification(1111) != null) {
            progress = shadowOf(nm).getNotification(1111).extras.getInt(Notification.EXTRA_PROGRESS);
            assertEquals(0, progress % 10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(100, progress);
        assertArrayEquals(SONG, Files.readAllBytes(new File(SONGS, "a b.mp3").toPath()));
        // Only the final file remains, so no temp file is left behind.
        assertArrayEquals(new String[]{"a b.mp3"}, SONGS.list());
        assertEquals("Download Complete : a b.mp3", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:getSongStatus('Success');", web.getLastLoadedUrl());
    }

    @Test
    public void aSavedSongIsReportedOnTheUiThread() throws Exception {
        // With the song already saved, the download is still expected to report Success.
        new File(SONGS, "a.mp3").createNewFile();
        Thread bridge = new Thread(() -> jb.songDownload(url("/song.mp3"), "a.mp3"));
        bridge.start();
        bridge.join();
        // The page's calls come on the bridge's thread; a WebView takes them only on the UI thread.
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // Only after the main looper runs does the report reach the WebView, which shows it was
        // posted there rather than loaded from the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getSongStatus('Success');", web.getLastLoadedUrl());
    }

    @Test
    public void failedOrEscapingDownloadsReportFailure() {
        // No context serves this path, so the server answers 404; the app must toast the failure,
        // tell the page Failure and leave no file.
        jb.songDownload(url("/missing.mp3"), "missing.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Failed : missing.mp3", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:getSongStatus('Failure');", web.getLastLoadedUrl());
        assertFalse(new File(SONGS, "missing.mp3").exists());

        // A name climbing out of the folder must fail and write neither the song nor its name plus
        // "tempFile.mp3" in the parent folder.
        jb.songDownload(url("/song.mp3"), "../x.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Failed : ../x.mp3", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(APP_DIR, "x.mp3").exists());
        assertFalse(new File(APP_DIR, "x.mp3tempFile.mp3").exists());
    }

    @Test
    public void offlineListNamesTheSongsWithoutTempFiles() throws Exception {
        jb.showOfflineSongs();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty folder nothing is sent to the page, so the last URL is still the asset
        // page.
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());

        new File(SONGS, "a.mp3").createNewFile();
        // A name ending in tempFile.mp3 is the temp form and must be left out of the list.
        new File(SONGS, "b.mp3tempFile.mp3").createNewFile();
        jb.showOfflineSongs();
        shadowOf(Looper.getMainLooper()).idle();
        // The page gets a JSON object in single quotes with one single-digit key whose array names
        // only a.mp3; the key's value is not fixed here.
        assertTrue(web.getLastLoadedUrl().matches("javascript:getofflineSongs\\('\\{\"\\d\":\\[\"a.mp3\"]}'\\);"));
    }

    @Test
    public void deleteRemovesOnlySongsInTheFolder() throws Exception {
        File song = new File(SONGS, "a.mp3");
        File outside = new File(APP_DIR, "keep.mp3");
        song.createNewFile();
        outside.createNewFile();

        // A name leaving the folder must be ignored; delete() below returns true only if keep.mp3
        // survived, and also removes it.
        jb.deleteSong("../keep.mp3");
        jb.deleteSong("a.mp3");
        assertFalse(song.exists());
        assertTrue(outside.delete());
    }
}
