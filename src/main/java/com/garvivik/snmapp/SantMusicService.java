package com.garvivik.snmapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Keeps the app running while music plays in the background.
public class SantMusicService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
