/*
 * Checks the bridge actions that hand off to other apps, sharing, feedback mail and rating, plus
 * the back key, by reading the intents MainActivity starts from its shadow. Each test gets a
 * freshly set-up activity, and the rate test registers a browser for the http store link so the
 * market fallback path can be reached.
 */
package com.garvivik.snmapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    /**
     * Kept without a scheme so it builds both the https share text and the http fallback link.
     */
    static final String STORE = "play.google.com/store/apps/details?id=com.garvivik.snmapp";

    MainActivity activity;
    ShadowActivity shadow;
    ShadowWebView web;
    MainActivity.JavascriptBridge jb;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadow = shadowOf(activity);
        web = shadowOf((WebView) activity.findViewById(R.id.webView1));
        jb = (MainActivity.JavascriptBridge) web.getJavascriptInterface("jb");
    }

    @Test
    public void shareOffersTheStoreLink() {
        jb.shareIt();
        // getNextStartedActivity takes the oldest started intent; sharing must be wrapped in a
        // chooser whose inner intent is the ACTION_SEND.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Sant Nirankri Mission App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // contains is used because the text may hold more than the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://" + STORE));
    }

    @Test
    public void feedbackMailGoesToTheFeedbackAddress() {
        jb.onMailButton();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Regarding Nirankari App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dhan Nirankar Ji", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheMarketElseTheStorePage() {
        // By default Robolectric starts an intent without checking that any app handles it, so the
        // market link goes through.
        jb.onRateButton();
        assertEquals(Uri.parse("market://details?id=com.garvivik.snmapp"), shadow.getNextStartedActivity().getData());

        // no app takes market:// links, a browser takes http ones
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // handler is registered, so the market link now fails and the app must fall back to the
        // http store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        jb.onRateButton();
        assertEquals(web.getData(), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void backStepsThePageElseFinishes() {
        // Two history entries give the WebView a page to go back to.
        web.pushEntryToHistory("file:///android_asset/index.html");
        web.pushEntryToHistory("file:///android_asset/index.html#offline");
        // With history, back is expected to ask the page to go back rather than finish the
        // activity.
        activity.onBackPressed();
        assertEquals("javascript:goBack();", web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // setCanGoBack(false) overrides the history, so back now finishes the activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
