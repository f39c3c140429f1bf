// Plain stand-in for Google Play services' App Indexing Action, a Google service that is not rebuilt:
// it keeps the type and title of the page being viewed.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "ViewAction";

    public final String type;
    public final String title;

    private Action(String type, String title) {
        this.type = type;
        this.title = title;
    }

    public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
        // Drops both Uris; the real Action keeps them.
        return new Action(type, title);
    }
}
