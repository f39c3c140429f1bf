// Plain stand-in for Google Play services' App Indexing, a Google service that is not rebuilt:
// it keeps the action that the app has started and not yet ended, and sends nothing anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();

    public static final class AppIndexApi {
        public static Action current;

        public static void start(GoogleApiClient client, Action action) {
            current = action;
        }

        public static void end(GoogleApiClient client, Action action) {
            current = null;
        }
    }
}
