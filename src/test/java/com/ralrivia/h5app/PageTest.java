/*
 * Robolectric tests of the clients MainActivity installs on its web view: asset interception,
 * script injection, the alert dialog, link routing and the JavaScript bridges. Before each test a
 * fresh activity is launched and its WebViewClient and WebChromeClient are taken from the shadow.
 * Tests then call those callbacks directly instead of loading real pages. One test adds an entry
 * to the static HybridConfig.assetPaths map and removes it in a finally block, because the map
 * outlives every test.
 */
package com.ralrivia.h5app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hybrid.HybridConfig;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Assets, scripts, alerts, links and the bridge, each through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // Capturing the clients from the shadow gives tests the exact objects the activity
        // registered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    @Test
    public void mappedPathsAreServedFromAssetsWithCorsHeadersOthersGoToTheNetwork() throws Exception {
        // A query suffix on a mapped path must still resolve to the asset. The response must be
        // typed as JavaScript and carry CORS headers that allow any origin.
        WebResourceResponse script = client.shouldInterceptRequest(activity.webView, request("https://page.example/hybrid/bridge.js?v=2"));
        assertEquals("text/javascript", script.getMimeType());
        Map<String, String> headers = script.getResponseHeaders();
        assertEquals("*", headers.get("Access-Control-Allow-Origin"));
        assertEquals("Content-Type", headers.get("Access-Control-Allow-Headers"));
        // The response body must match the asset byte for byte; try-with-resources closes both
        // streams.
        try (InputStream data = script.getData(); InputStream asset = activity.getAssets().open("bridge.js")) {
            assertArrayEquals(asset.readAllBytes(), data.readAllBytes());
        }

        // A .css path is mapped to the same asset to show that the MIME type follows the requested
        // path and not the asset's name. A fragment, like a query, must be ignored when matching.
        HybridConfig.assetPaths.put("/hybrid/page.css", "bridge.js");
        try {
            assertEquals("text/css", client.shouldInterceptRequest(activity.webView, "https://page.example/hybrid/page.css?v=2#top").getMimeType());
        } finally {
            HybridConfig.assetPaths.remove("/hybrid/page.css");
        }

        // An unmapped path yields null through both the string and the request overloads, which
        // leaves the fetch to the network.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://page.example/other.js"));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://page.example/other.js")));
    }

    @Test
    public void configuredScriptsRunOnPageFinishedProgressAndResourceLoad() {
        // Injection is expected as a javascript: URL wrapping the first configured script in an
        // immediately invoked function.
        String injected = "javascript:(function() { " + HybridConfig.scripts.get(0) + " })()";
        // Any progress event, here 50, must trigger injection.
        chrome.onProgressChanged(activity.webView, 50);
        assertEquals(injected, shadowOf(activity.webView).getLastLoadedUrl());

        // Loading an ordinary page first resets the last loaded URL, so the next assertion passes
        // only if onPageFinished injected again.
        activity.webView.loadUrl("https://page.example/");
        client.onPageFinished(activity.webView, "https://page.example/");
        assertEquals(injected, shadowOf(activity.webView).getLastLoadedUrl());

        // The same reset shows that onLoadResource injects independently of page completion.
        activity.webView.loadUrl("https://page.example/");
        client.onLoadResource(activity.webView, "https://page.example/logo.png");
        assertEquals(injected, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageAlertShowsTheMessageCannotBeCancelledAndOkConfirms() {
        // The one-element array lets the lambda record whether the page's JsResult was confirmed.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        // Returning true tells the web view that the client shows the alert itself.
        assertTrue(chrome.onJsAlert(activity.webView, "https://page.example/", "Saved.", result));
        // Pending main-thread work is run before looking for the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A back press must leave the dialog showing, so the page's result stays unanswered until
        // OK is pressed.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Pressing OK must confirm the page's result and close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webLinksStayListedSchemesAreDroppedOthersAreViewedFtpGoesToAnAppThatResolvesIt() {
        // Web links return false, so the web view loads them itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://page.example/next")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://page.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String appLink = "market://details?id=example.app", listed = "tbopen://item?id=1", ftp = "ftp://files.example/a.txt";
        // A market link that no app resolves is still handed on as a view intent carrying the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, appLink));
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals(Uri.parse(appLink), viewed.getData());

        // An ftp link that nothing resolves is claimed as handled, but nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, ftp));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One fake handler is registered for the view intents of both the listed link and the ftp
        // link, so the package manager now resolves them.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "example.app";
        app.activityInfo.name = "example.app.Store";
        for (String link : new String[] {listed, ftp}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
        }
        // The listed scheme is dropped even though an app could open it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, listed));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once resolvable, the ftp link is started in a new task and must not also be loaded in
        // the web view.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, ftp));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(ftp), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(ftp.equals(shadowOf(activity.webView).getLastLoadedUrl()));
    }

    @Test
    public void bridgeMethodsOpenTheDownloadLinkInABrowser() throws Exception {
        // Both bridge objects, under their page-visible names, must send the user to the same
        // download link.
        Object ccJs = shadowOf(activity.webView).getJavascriptInterface("CcJs");
        bridgeMethod(ccJs, "toCCplay").invoke(ccJs);
        assertOpensDownload(shadowOf(activity).getNextStartedActivity());

        Object share = shadowOf(activity.webView).getJavascriptInterface("activityInterface");
        // The six strings are arbitrary, because the expected intent does not depend on them.
        bridgeMethod(share, "wapShare", String.class, String.class, String.class, String.class, String.class, String.class)
                .invoke(share, "title", "text", "https://page.example/", "icon", "from", "to");
        assertOpensDownload(shadowOf(activity).getNextStartedActivity());
    }

    private static Method bridgeMethod(Object bridge, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = bridge.getClass().getMethod(name, parameters);
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        return method;
    }

    /**
     * Only the NEW_TASK bit is compared, so other flags may also be set.
     */
    private static void assertOpensDownload(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://downloads.example/packages/client.apk"), intent.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A minimal request for the request overloads: a main-frame GET with no headers, no gesture
     * and no redirect.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
