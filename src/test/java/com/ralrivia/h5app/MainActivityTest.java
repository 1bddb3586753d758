/*
 * Robolectric tests of MainActivity's launch and back handling. The first test checks that a
 * WEB_URL extra chooses the loaded address and that without it a default address under a fixed
 * host loads. It also checks that the web view has JavaScript and DOM storage enabled and a user
 * agent extended beyond a plain WebView's. The second test checks that back presses walk the web
 * history before finishing the activity.
 */
package com.ralrivia.h5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.yxgj.bhxqtdjszbzrtjq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch and back. Running this class is how the app starts under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensTheGivenAddressElseTheDefaultWithTheAppsSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("WEB_URL", "https://page.example/start");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity's public webView field must be the very view inflated from the layout, not
        // a separately created one.
        assertSame(activity.findViewById(R.id.activity_main_webview), activity.webView);
        assertEquals("https://page.example/start", shadowOf(activity.webView).getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // A fresh WebView supplies the default agent. The activity's agent must start with it and
        // still differ after trimming, so something non-blank has been appended.
        String plainAgent = new WebView(activity).getSettings().getUserAgentString();
        assertTrue(settings.getUserAgentString().startsWith(plainAgent));
        assertNotEquals(plainAgent, settings.getUserAgentString().trim());

        // Built without the extra, the activity must fall back to its default address.
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(plain.webView).getLastLoadedUrl().startsWith("https://www.webtools.example/wap/"));
    }

    @Test
    public void backGoesBackInHistoryAndLeavesOnTheFirstPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two history entries let the web view go back once. The first back press must call goBack
        // and leave the activity running.
        shadowOf(activity.webView).pushEntryToHistory("https://page.example/first");
        shadowOf(activity.webView).pushEntryToHistory("https://page.example/next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The second press must finish the activity without another goBack call.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
