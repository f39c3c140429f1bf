package com.garvivik.snmapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Starts the app in Robolectric, the host that stands for the phone, and prints what it shows.
// Run it with: mvn -q test -Dtest=AppStart
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Runs create, start and resume, so the page load and the service start have happened
        // before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView1));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("MainActivity started, showing: " + activity.getTitle());
        System.out.println("WebView loads: " + web.getLastLoadedUrl());
        System.out.println("Bridge jb: " + web.getJavascriptInterface("jb"));
        // The service is null when the activity started none; this guard keeps getComponent from
        // throwing.
        System.out.println("Service started: " + (service == null ? null : service.getComponent().getClassName()));
    }
}
