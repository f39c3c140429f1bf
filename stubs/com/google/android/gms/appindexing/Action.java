// Plain stand-in for Google Play services' App Indexing Action, a Google service that is not rebuilt.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "ViewAction";

    public final String type;
    public final String title;
    public final Uri webUri;
    public final Uri appUri;

    private Action(String type, String title, Uri webUri, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUri = webUri;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
        return new Action(type, title, webUri, appUri);
    }
}
