/*
 * Hosts a local web player page in a WebView and links it to native Android features in both
 * directions. Page scripts call JavascriptBridge, exposed as jb, to report the song title and play
 * state, to open share, mail and store screens, and to list, download or delete songs in an
 * offlineSongs folder under the app's data directory. Native code answers by loading javascript:
 * URLs that call page functions such as playsong() or getSongStatus(). In onPause, once a title is
 * known, four broadcast receivers are registered and NotificationManager123 posts a player
 * notification whose buttons send PLAY, NEXT, PREV and CLOSE broadcasts back to those receivers.
 * onResume tears both down again through cancelNotification, and manager123 records whether they
 * are active.
 */
package com.garvivik.snmapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Last title reported by the page through callMe. While it is still empty, onPause posts no
     * notification.
     */
    public String songTitle = "";
    /**
     * Play state reported by the page through sendPlayPauseStatus. In the notification, 0 shows
     * the play icon and any other value shows the pause icon.
     */
    int playPauseFlag = 0;
    /**
     * Notification id given to every download task, kept apart from id 1, which the player
     * notification uses.
     */
    int songCount = 1111;
    /**
     * Non-null exactly while the four receivers are registered: showNotification sets it after
     * registering them, and cancelNotification clears it after unregistering them.
     */
    NotificationManager123 manager123;
    WebView webView;
    MediaSession mSession;
    /**
     * filter1 is PLAY, filter2 is NEXT, filter3 is PREV and filter4 is CLOSE. Each one is paired
     * with the receiver of the same number in showNotification.
     */
    IntentFilter filter1;
    IntentFilter filter2;
    IntentFilter filter3;
    IntentFilter filter4;
    Intent playbackServiceIntent;
    private GoogleApiClient client;

    /**
     * Paired with filter1, so it runs on the PLAY broadcast that the notification's imageView
     * button sends, and it moves the page to the previous song.
     */
    private BroadcastReceiver mBroadcastReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl("javascript:prevsong();");
            Log.d("HHHHH", webView.getUrl().toString());
        }
    };
    /**
     * Paired with filter2, the NEXT action sent by the notification's play/pause icon imageView1.
     * It calls playsong() and flips the notification's 0/1 flag so the icon follows: for example,
     * 0 becomes 1 and the pause icon is shown.
     */
    private BroadcastReceiver mBroadcastReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl("javascript:playsong();");
            if (manager123 != null) {
                if (manager123.getPlayPauseFlag() == 0)
                    manager123.setPlayPauseFlag(1);
                else
                    manager123.setPlayPauseFlag(0);
                manager123.updatePlayPause();
            }

            Log.d("HHHHH", webView.getUrl().toString());
        }
    };
    /**
     * Paired with filter3, the PREV action sent by the notification's imageView2, and it moves the
     * page to the next song.
     */
    private BroadcastReceiver mBroadcastReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl("javascript:nextsong();");
            Log.d("HHHHH", webView.getUrl().toString());
        }
    };
    /**
     * Paired with filter4, the CLOSE action from the cross button. It only removes the
     * notification, leaving the receivers registered and manager123 set until onResume calls
     * cancelNotification.
     */
    private BroadcastReceiver mBroadcastReceiver4 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (manager123 != null) {
                manager123.cancelNotification();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startService on a service that is already running just delivers another start command to
        // it.
        playbackServiceIntent = new Intent(this,
                SantMusicService.class);
        if (playbackServiceIntent != null) {
            startService(playbackServiceIntent);
        }

        filter3 = new IntentFilter("PREV");
        filter1 = new IntentFilter("PLAY");
        filter2 = new IntentFilter("NEXT");
        filter4 = new IntentFilter("CLOSE");

        // Priority 999 only affects the order among receivers when these actions arrive as ordered
        // broadcasts.
        filter1.setPriority(999);
        filter2.setPriority(999);
        filter3.setPriority(999);
        filter4.setPriority(999);

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView1);
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings webSetting = webView.getSettings();

        webSetting.setBuiltInZoomControls(false);
        webSetting.setJavaScriptEnabled(true);
        // Exposes JavascriptBridge to the page as the global object jb. Enabling JavaScript is
        // what makes both these calls and the javascript: URLs used throughout work.
        webView.addJavascriptInterface(new JavascriptBridge(this), "jb");
        webView.loadUrl("file:///android_asset/index.html");
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowUniversalAccessFromFileURLs(true);
        webSetting.setAllowContentAccess(true);
        // Fixes text at 100 percent, so the page ignores the system font-size setting.
        webSetting.setTextZoom(100);

        Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Makes the same page call as the NEXT receiver, but leaves the notification icon
                // untouched.
                webView.loadUrl("javascript:playsong();");
            }
        });
        // Routes page console output to logcat with its line and source; returning true marks the
        // message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Onyx Web Log ", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Blanks the previous page while the new one loads.
                webView.clearView();
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Built here and connected in onStart, which runs after onCreate.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Does nothing until the page has reported a title. With an empty title, manager123 stays
     * null, so cancelNotification then has nothing to unregister.
     */
    public void showNotification() {
        if (!songTitle.equals("")) {
            registerReceiver(mBroadcastReceiver1, filter1);
            registerReceiver(mBroadcastReceiver2, filter2);
            registerReceiver(mBroadcastReceiver3, filter3);
            registerReceiver(mBroadcastReceiver4, filter4);

            // Takes a snapshot of the current title and play flag. Later titles reach it through
            // callMe, and later flags through the NEXT receiver.
            manager123 = new NotificationManager123(this, songTitle, playPauseFlag);
            manager123.createNotification();
        }
    }

    /**
     * Unregistering only when manager123 is set keeps unregisterReceiver from being given
     * receivers that showNotification never registered.
     */
    public void cancelNotification() {
        if (manager123 != null) {
            unregisterReceiver(mBroadcastReceiver1);
            unregisterReceiver(mBroadcastReceiver2);
            unregisterReceiver(mBroadcastReceiver3);
            unregisterReceiver(mBroadcastReceiver4);

            manager123.cancelNotification();
            manager123 = null;
        }
        // Cancels id 1 even when manager123 is null.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public void showToastMessage(String pMessage) {
        Toast toast = Toast.makeText(getApplicationContext(), pMessage, Toast.LENGTH_LONG);
        View v = toast.getView();
        // getView() returns null for text toasts on newer Android versions, and the plain toast is
        // then shown unstyled.
        if (v != null) {
            v.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_corner));
            TextView txt = toast.getView().findViewById(android.R.id.message);
            txt.setPadding(15, 0, 15, 0);
            txt.setTextColor(Color.BLACK);
        }
        toast.show();
    }

    /**
     * Leaving the foreground shows the player notification, and onResume removes it, so the two
     * run as a pair on each visit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        showNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cancelNotification();
    }

    /**
     * Clears the notification and receivers if the activity is destroyed while they are still
     * active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (manager123 != null) {
            cancelNotification();
            Log.i("AppDebug", "manager123 is not NULL");
        } else {
            Log.i("AppDebug", "manager123 is NULL");
        }
    }

    /**
     * Reports the main page view to App Indexing; onStop ends it with an Action built from the
     * same values.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.garvivik.snmapp/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.garvivik.snmapp/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    public class JavascriptBridge {
        Context mContext;

        public JavascriptBridge(Context c) {
            mContext = c;
        }


        /**
         * Stores the title for the next notification and retitles any notification that is already
         * showing.
         */
        @JavascriptInterface
        public void callMe(String nameTitle) {
            songTitle = nameTitle;
            if (manager123 != null) {
                manager123.updateNotification(nameTitle);
            }
        }


        @JavascriptInterface
        public void shareIt() {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBodyText = "You can download the app using this link https://play.google.com/store/apps/details?id=com.garvivik.snmapp ";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sant Nirankri Mission App");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }


        @JavascriptInterface
        public void onMailButton() {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            String aEmailList[] = {"feedback@app.example"};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Regarding Nirankari App");
            // The message/rfc822 type narrows the handlers to email apps, and the extras prefill
            // the recipient, subject and body.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Dhan Nirankar Ji");
            startActivity(emailIntent);
        }

        @JavascriptInterface
        public void onRateButton() {
            Uri uri = Uri.parse("market://details?id=com.garvivik.snmapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // Keeps the store page out of this app's back stack and opens it as a separate task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            // Tries the store app's market scheme first and falls back to the web listing when no
            // app handles it.
            try {
                startActivity(goToMarket);

            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.garvivik.snmapp")));
            }

        }

        /**
         * Only records the flag: a notification that is already showing keeps its icon until the
         * next showNotification.
         */
        @JavascriptInterface
        public void sendPlayPauseStatus(int playPause) {
            playPauseFlag = playPause;

        }

        /**
         * Sends the finished downloads to the page's getofflineSongs() as JSON. Nothing is sent
         * when the folder is missing, because listFiles then returns null, or when every file is
         * partial.
         */
        @JavascriptInterface
        public void showOfflineSongs() {
            final File directory = new File("/data/data/" + mContext.getPackageName() + "/offlineSongs/");
            final File[] files = directory.listFiles();
            JSONObject songObj = new JSONObject();
            JSONArray songArr = new JSONArray();
            if (files != null) {
                Log.d("Files", "Size: " + files.length);

                for (int i = 0; i < files.length; i++) {
                    // Skips partial downloads, whose names end in tempFile.mp3. Each kept name
                    // goes into its own one-element array keyed by its listing index, so skipped
                    // files leave gaps: a.mp3, btempFile.mp3, c.mp3 give
                    // {"0":["a.mp3"],"2":["c.mp3"]}.
                    if (!files[i].getName().contains("tempFile.mp3")) {
                        songArr.put(files[i].getName());
                        try {
                            songObj.put("" + i, songArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A new array is needed on each pass because songObj keeps a reference to the
                    // one just stored.
                    songArr = new JSONArray();
                }
                if (songObj.length() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Backslashes are escaped before single quotes so the JSON fits inside
                            // a single-quoted JavaScript string; in the reverse order, the
                            // backslash added before each quote would be doubled. For example,
                            // O'Neil.mp3 arrives as O\'Neil.mp3.
                            webView.loadUrl("javascript:getofflineSongs('" + String.valueOf(songObj).replace("\\", "\\\\").replace("'", "\\'") + "');");
                        }
                    });
                }
            }
        }

        /**
         * Reports Success at once if the file is already stored. Otherwise the listener runs from
         * onPostExecute on the UI thread, so it can use webView and toasts directly.
         */
        @JavascriptInterface
        public void songDownload(final String songUrl, final String songName) {
            File songFile = new File("/data/data/" + mContext.getPackageName() + "/offlineSongs/" + songName);
            if (songFile.exists()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:getSongStatus('Success');");
                    }
                });
                return;
            }
            new downloadSong(getApplicationContext(), new FileDownloadListener() {
                public void onDownloadComplete(String result) {
                    // Here we know the download completed but it might have failed so we need to check that
                    if (result != null) {
                        showToastMessage("Download Complete : " + songName);
                        webView.loadUrl("javascript:getSongStatus('Success');");
                        // Downloaded fine
                    } else {
                        showToastMessage("Download Failed : " + songName);
                        webView.loadUrl("javascript:getSongStatus('Failure');");
                        // Not downloaded
                    }
                }
            }, songCount).execute(songUrl, songName);
        }

        /**
         * Deletes only when the resolved path lies inside offlineSongs, so a name such as ../other
         * is ignored. The page gets no result either way.
         */
        @JavascriptInterface
        public void deleteSong(String songName) {
            File fileToDelete = new File("/data/data/" + mContext.getPackageName() + "/offlineSongs/" + songName);
            if (isInOfflineSongs(fileToDelete) && fileToDelete.exists()) {
                fileToDelete.delete();
            }
        }

        /**
         * Canonical paths resolve .. and symbolic links. Appending the separator stops a sibling
         * such as offlineSongsOld, or the folder itself, from matching, and an IOException counts
         * as outside.
         */
        private boolean isInOfflineSongs(File file) {
            try {
                String base = new File("/data/data/" + mContext.getPackageName() + "/offlineSongs/").getCanonicalPath();
                return file.getCanonicalPath().startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

    }

    /**
     * When the WebView has history, back is handed to the page's goBack(); otherwise the
     * activity's default back handling applies.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.loadUrl("javascript:goBack();");
        } else {
            super.onBackPressed();
        }
    }
}
