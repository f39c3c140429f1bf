/*
 * Downloads one song over HTTP into the app's offlineSongs folder on a background thread, showing
 * a progress bar in a notification under the id passed in. execute takes the URL and then the file
 * name. onPreExecute creates the folder, and doInBackground streams into the name plus
 * tempFile.mp3, renaming it to the final name only if nothing failed. onProgressUpdate moves the
 * bar at each 10 percent step, and onPostExecute passes Success, or null on any failure, to the
 * FileDownloadListener and removes the notification. The final name therefore appears only after a
 * download has finished without error.
 */
package com.garvivik.snmapp;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class downloadSong extends AsyncTask<String, String, String> {
    /**
     * songFile is the final name; tempFile receives the bytes and carries the suffix that
     * MainActivity's listing skips.
     */
    File songFile;
    File tempFile;
    String sFilePath = "";
    boolean errorFlag = false;
    /**
     * Starting at -1 lets the first 0 percent be published.
     */
    int lastProgress = -1;
    /**
     * Used as the notification id for both the progress notification and its removal.
     */
    int mSongCount = 0;
    Context mContext;
    private FileDownloadListener mFileDownloadListener;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    ProgressDialog pDialog;
    RemoteViews mRemoteViews;

    public downloadSong(Context context, FileDownloadListener fileDownloadListener, int songCount) {
        mContext = context;
        mFileDownloadListener = fileDownloadListener;
        mSongCount = songCount;
    }

    /**
     * Called at the start of doInBackground, before any progress or early return, so
     * updateNotification and onPostExecute can rely on mBuilder and mNotificationManager.
     */
    public void createNotification(String songName) {
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentTitle(songName);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mSongCount, mBuilder.build());
    }

    /**
     * A determinate bar out of 100, so progress is a percentage.
     */
    public void updateNotification(int progress) {
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(mSongCount, mBuilder.build());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // mkdir creates only the last folder level, whose parent is the app's data directory.
        sFilePath = "/data/data/" + mContext.getPackageName() + "/offlineSongs/";
        File f = new File(sFilePath);
        if (!f.exists()) {
            f.mkdir();
        }
        errorFlag = false;
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        // f_url[0] is the URL and f_url[1] is the file name.
        createNotification(f_url[1]);

        songFile=new File(sFilePath + f_url[1]);
        tempFile = new File(sFilePath + f_url[1] + "tempFile.mp3");
        // A name that resolves outside the folder ends the task with null, which reports a
        // failure.
        if (!isInDirectory(songFile) || !isInDirectory(tempFile)) {
            return null;
        }
        // Removes a leftover partial file from an earlier attempt.
        if (tempFile.exists())
            tempFile.delete();
        try {
            // Only spaces are encoded; other characters are passed unchanged.
            URL url = new URL(f_url[0].replace(" ", "%20"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Asking for identity encoding keeps any transparent gzip decoding out, so
            // getContentLength describes the bytes actually read, which the percentage needs. It
            // is -1 when unknown.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.connect();
            int lenghtOfFile = urlConnection.getContentLength();
            // download the file
            input = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            // Output stream
            output = new FileOutputStream(sFilePath + f_url[1] + "tempFile.mp3",false);
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // writing data to file
                output.write(data, 0, count);
                // publishing the progress in steps of 10 percent
                int progressVal = lenghtOfFile > 0 ? (int)((total * 100) / lenghtOfFile) : 0;
                // Example: with a length of 2,000,000, a total of 200,704 gives 20,070,400 /
                // 2,000,000 = 10 by integer division, so 10 is published once. A read that jumps
                // from 8 to 13 never publishes 10, and an unknown length keeps progress at 0.
                if (!(lastProgress == progressVal)) {
                    if (progressVal % 10 == 0) {
                        lastProgress = progressVal;
                        publishProgress("" + lastProgress);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, marks the download failed and leaves the
            // partial file in place.
            errorFlag = true;
        }finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorFlag = true;
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorFlag = true;
                }
            }
        }
        // Success needs no error, an existing temp file and a successful rename; anything else
        // returns null.
        String downloadValue = null;
        if (errorFlag != true) {
            if(tempFile.exists()){
                if(tempFile.renameTo(songFile)){
                    tempFile.delete();
                    downloadValue = "Success";
                }
            }
        } else {
            downloadValue = null;
        }
        return downloadValue;
    }

    /**
     * sFilePath is set by onPreExecute, which runs before doInBackground calls this.
     */
    private boolean isInDirectory(File file) {
        try {
            String base = new File(sFilePath).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the UI thread; the listener is told first, and then the progress notification is
     * removed.
     */
    @Override
    protected void onPostExecute(String result) {
        if (mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadComplete(result);
        }
        mNotificationManager.cancel(mSongCount);
    }

    /**
     * Runs on the UI thread with the percentage that publishProgress sent as text.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        updateNotification(Integer.parseInt(values[0]));
    }
}
