/*
 * Hosts a single WebView that loads the page named in the launch intent, or a fixed address when
 * none is given, and wires it to local assets and injected scripts taken from HybridConfig.
 * Requests whose path contains a configured key are answered from the app's assets with CORS
 * headers, and every other request goes to the network. The configured scripts are re-run after
 * progress changes, page finishes and resource loads. Navigation to non-web schemes is sent to
 * other apps, and two JavaScript bridges let the page open a download link in an external viewer.
 */
package com.ralrivia.h5app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.yxgj.bhxqtdjszbzrtjq.R;

import base.BaseActivity;

import hybrid.HybridConfig;
import hybrid.JsResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends BaseActivity {
    public WebView webView;
    public WebSettings webViewSetting;
    /**
     * Response headers attached to every asset response, filled in onCreate with permissive CORS
     * values.
     */
    public HashMap<String, String> headers = new HashMap<>();
    /**
     * JavaScript bodies, each wrapped in an immediately invoked function by injectScripts and
     * copied from HybridConfig in onCreate.
     */
    public ArrayList<String> scripts = new ArrayList<>();
    /**
     * Maps a path fragment to an asset file name; onCreate replaces it with HybridConfig's own
     * map, so both names refer to one object.
     */
    public HashMap<String, String> assetPaths = new HashMap<>();

    /**
     * Opens the fixed APK address in whichever app handles VIEW intents, adding NEW_TASK; any
     * failure, such as no handler being found, is only printed.
     */
    public static void openCcplayDownload(MainActivity mainActivity) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://downloads.example/packages/client.apk"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(MainActivity mainActivity, String message) {
        Log.i("MainActivity", message);
    }

    // Serves requests whose path matches a configured key from the bundled assets;
    // the MIME type is "text/javascript" for scripts, otherwise that of the URL's file extension.
    public static WebResourceResponse interceptAssetRequest(MainActivity mainActivity, Uri uri) {
        // Keys are tried in HashMap iteration order and matched as substrings of the path, so when
        // two keys both match, whichever is reached first wins. A key whose MIME type can't be
        // found, or whose asset fails to open, lets the loop try the next key.
        for (String path : mainActivity.assetPaths.keySet()) {
            if (uri.getPath().contains(path)) {
                try {
                    String mimeType = "";
                    if (uri.getPath().endsWith(".js")) {
                        mimeType = "text/javascript";
                    } else {
                        String lowerCase = uri.toString().toLowerCase();
                        if (!TextUtils.isEmpty(lowerCase)) {
                            int hashIndex = lowerCase.lastIndexOf('#');
                            if (hashIndex > 0) {
                                lowerCase = lowerCase.substring(0, hashIndex);
                            }
                            int queryIndex = lowerCase.lastIndexOf('?');
                            if (queryIndex > 0) {
                                lowerCase = lowerCase.substring(0, queryIndex);
                            }
                            int slashIndex = lowerCase.lastIndexOf('/');
                            if (slashIndex >= 0) {
                                lowerCase = lowerCase.substring(slashIndex + 1);
                            }
                            if (!lowerCase.isEmpty()) {
                                int dotIndex = lowerCase.lastIndexOf('.');
                                if (dotIndex >= 0) {
                                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase.substring(dotIndex + 1));
                                }
                            }
                        }
                    }
                    // An unknown extension gives null, which TextUtils treats as empty, so no
                    // response is built for it. The asset stream is opened only once a type is
                    // known and is handed to the WebView to read.
                    if (!TextUtils.isEmpty(mimeType)) {
                        HashMap<String, String> hashMap = mainActivity.headers;
                        return new WebResourceResponse(mimeType, "", 200, "ok", hashMap, mainActivity.getResources().getAssets().open(mainActivity.assetPaths.get(path)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Each script runs as a javascript: URL in the current page, in list order. Callers fire this
     * on every progress change, page finish and resource load, so a script runs many times per
     * page and must tolerate repeats.
     */
    public static void injectScripts(MainActivity mainActivity, WebView webView) {
        Log.i("MainActivity", "interceptHtml url " + webView.getUrl());
        Iterator<String> it = mainActivity.scripts.iterator();
        while (it.hasNext()) {
            webView.loadUrl("javascript:(function() { " + it.next() + " })()");
        }
    }

    @Override
    public final void onBackPressed() {
        // Back presses walk the page history until it is exhausted, and only then fall through to
        // the activity's default handling.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.activity_main_webview);
        // These headers accompany only responses built by interceptAssetRequest, while network
        // responses keep their own.
        this.headers.put("Access-Control-Allow-Origin", "*");
        this.headers.put("Access-Control-Allow-Headers", "Content-Type");
        this.webViewSetting = this.webView.getSettings();
        this.webViewSetting.setAllowContentAccess(true);
        this.webViewSetting.setAllowFileAccess(true);
        // File URLs may be loaded, but scripts in them can't read other files or reach other
        // origins.
        this.webViewSetting.setAllowFileAccessFromFileURLs(false);
        this.webViewSetting.setAllowUniversalAccessFromFileURLs(false);
        this.webViewSetting.setAppCacheEnabled(false);
        this.webViewSetting.setLoadsImagesAutomatically(true);
        this.webViewSetting.setBlockNetworkImage(false);
        this.webViewSetting.setBlockNetworkLoads(false);
        this.webViewSetting.setDomStorageEnabled(true);
        this.webViewSetting.setJavaScriptEnabled(true);
        this.webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webViewSetting.setLoadWithOverviewMode(true);
        this.webViewSetting.setUseWideViewPort(true);
        this.webViewSetting.setPluginState(WebSettings.PluginState.ON);
        this.webViewSetting.setTextZoom(100);
        // There is no HTTP cache and mixed http/https content is always allowed, so each load
        // refetches everything except intercepted assets.
        this.webViewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webViewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (!TextUtils.isEmpty("4399_sykb")) {
            // Pages see the default user agent followed by the token, padded with a space on each
            // side.
            this.webViewSetting.setUserAgentString(this.webViewSetting.getUserAgentString() + " 4399_sykb ");
        }
        // Scripts are copied into this activity's list, while the asset map is shared by
        // reference.
        this.scripts.addAll(HybridConfig.scripts);
        this.assetPaths = HybridConfig.assetPaths;
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new JsResultHandler(jsResult));
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                MainActivity.log(MainActivity.this, "interceptHtml onProgressChanged " + webView.getUrl());
                MainActivity.injectScripts(MainActivity.this, webView);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                MainActivity.log(MainActivity.this, "interceptHtml onPageFinished " + webView.getUrl());
                MainActivity.injectScripts(MainActivity.this, webView);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                MainActivity.log(MainActivity.this, "shouldInterceptRequest " + webResourceRequest.getUrl());
                WebResourceResponse response = MainActivity.interceptAssetRequest(MainActivity.this, webResourceRequest.getUrl());
                return response != null ? response : super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                MainActivity.log(MainActivity.this, "shouldOverrideUrlLoading " + webResourceRequest.getUrl());
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
                MainActivity.log(MainActivity.this, "onLoadResource " + url);
                MainActivity.injectScripts(MainActivity.this, webView);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Load errors are only logged, with no retry or fallback page.
                super.onReceivedError(webView, errorCode, description, failingUrl);
                MainActivity.log(MainActivity.this, "onReceivedError errorCode " + errorCode);
                MainActivity.log(MainActivity.this, "onReceivedError failingUrl " + failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                MainActivity.log(MainActivity.this, "shouldInterceptRequest url " + url);
                WebResourceResponse response = MainActivity.interceptAssetRequest(MainActivity.this, Uri.parse(url));
                return response != null ? response : super.shouldInterceptRequest(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                MainActivity.log(MainActivity.this, "shouldOverrideUrlLoading " + url);
                // Non-web schemes, but the listed ones, are handed to other apps instead of the WebView
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    boolean openInViewer = false;
                    // Inside this block only ftp URLs reach the else branch, while every other
                    // scheme goes through the listed-scheme check.
                    if (!(url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp"))) {
                        if (!(url.startsWith("tbopen:") || url.startsWith("zhihu:") || url.startsWith("vipshop:") || url.startsWith("youku:") || url.startsWith("uclink:") || url.startsWith("ucbrowser:") || url.startsWith("newsapp:") || url.startsWith("sinaweibo:") || url.startsWith("suning:") || url.startsWith("pinduoduo:") || url.startsWith("baiduboxapp:") || url.startsWith("qtt:"))) {
                            // Listed schemes are neither opened nor loaded, because the method
                            // still returns true and the WebView drops them.
                            openInViewer = true;
                        }
                        if (openInViewer) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            try {
                                // When no app handles the scheme, the exception is swallowed and
                                // the navigation is still consumed.
                                MainActivity.this.startActivity(intent);
                            } catch (ActivityNotFoundException unused) {
                            }
                        }
                    } else {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            // An ftp URL is started only when some activity resolves the intent
                            // under MATCH_DEFAULT_ONLY. If none does, nothing happens but true is
                            // still returned, and an exception returns false so the WebView tries
                            // the URL itself.
                            if (MainActivity.this.getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent);
                            }
                        } catch (Exception unused) {
                            return false;
                        }
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });
        // Pages call CcJs.toCCplay() to open the download link.
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void toCCplay() {
                MainActivity.openCcplayDownload(MainActivity.this);
            }
        }, "CcJs");
        // activityInterface.wapShare ignores all six arguments and opens the same download link.
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void wapShare(String str, String str2, String str3, String str4, String str5, String str6) {
                MainActivity.openCcplayDownload(MainActivity.this);
            }
        }, "activityInterface");

        // The caller's WEB_URL extra chooses the start page, and an absent or empty extra falls
        // back to the fixed address.
        String url = getIntent().getStringExtra("WEB_URL");
        if (TextUtils.isEmpty(url)) {
            url = "https://www.webtools.example/wap/?from=hykb";
        }
        this.webView.loadUrl(url);
    }
}
