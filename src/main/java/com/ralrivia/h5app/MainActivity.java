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
    public HashMap<String, String> headers = new HashMap<>();
    public ArrayList<String> scripts = new ArrayList<>();
    public HashMap<String, String> assetPaths = new HashMap<>();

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

    public static void log(MainActivity mainActivity, String str) {
        Log.i("MainActivity", str);
    }

    // Serves requests whose path matches a configured key from the bundled assets;
    // the MIME type is "text/javascript" for scripts, otherwise that of the URL's file extension.
    public static WebResourceResponse interceptAssetRequest(MainActivity mainActivity, Uri uri) {
        for (String next : mainActivity.assetPaths.keySet()) {
            if (uri.getPath().contains(next)) {
                try {
                    String str = "";
                    if (uri.getPath().endsWith(".js")) {
                        str = "text/javascript";
                    } else {
                        String lowerCase = uri.toString().toLowerCase();
                        if (!TextUtils.isEmpty(lowerCase)) {
                            int lastIndexOf = lowerCase.lastIndexOf('#');
                            if (lastIndexOf > 0) {
                                lowerCase = lowerCase.substring(0, lastIndexOf);
                            }
                            int lastIndexOf2 = lowerCase.lastIndexOf('?');
                            if (lastIndexOf2 > 0) {
                                lowerCase = lowerCase.substring(0, lastIndexOf2);
                            }
                            int lastIndexOf3 = lowerCase.lastIndexOf('/');
                            if (lastIndexOf3 >= 0) {
                                lowerCase = lowerCase.substring(lastIndexOf3 + 1);
                            }
                            if (!lowerCase.isEmpty()) {
                                int lastIndexOf4 = lowerCase.lastIndexOf('.');
                                if (lastIndexOf4 >= 0) {
                                    str = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase.substring(lastIndexOf4 + 1));
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(str)) {
                        HashMap<String, String> hashMap = mainActivity.headers;
                        return new WebResourceResponse(str, "", 200, "ok", hashMap, mainActivity.getResources().getAssets().open(mainActivity.assetPaths.get(next)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void injectScripts(MainActivity mainActivity, WebView webView2) {
        Log.i("MainActivity", "interceptHtml url " + webView2.getUrl());
        Iterator<String> it = mainActivity.scripts.iterator();
        while (it.hasNext()) {
            webView2.loadUrl("javascript:(function() { " + it.next() + " })()");
        }
    }

    @Override
    public final void onBackPressed() {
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
        this.headers.put("Access-Control-Allow-Origin", "*");
        this.headers.put("Access-Control-Allow-Headers", "Content-Type");
        this.webViewSetting = this.webView.getSettings();
        this.webViewSetting.setAllowContentAccess(true);
        this.webViewSetting.setAllowFileAccess(true);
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
        this.webViewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webViewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (!TextUtils.isEmpty("4399_sykb")) {
            this.webViewSetting.setUserAgentString(this.webViewSetting.getUserAgentString() + " 4399_sykb ");
        }
        this.scripts.addAll(HybridConfig.scripts);
        this.assetPaths = HybridConfig.assetPaths;
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage(str2);
                builder.setPositiveButton(android.R.string.ok, new JsResultHandler(jsResult));
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                MainActivity.log(MainActivity.this, "interceptHtml onProgressChanged " + webView.getUrl());
                MainActivity.injectScripts(MainActivity.this, webView);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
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
            public void onLoadResource(WebView webView, String str) {
                super.onLoadResource(webView, str);
                MainActivity.log(MainActivity.this, "onLoadResource " + str);
                MainActivity.injectScripts(MainActivity.this, webView);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String str, String str2) {
                super.onReceivedError(webView, i, str, str2);
                MainActivity.log(MainActivity.this, "onReceivedError errorCode " + i);
                MainActivity.log(MainActivity.this, "onReceivedError failingUrl " + str2);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
                MainActivity.log(MainActivity.this, "shouldInterceptRequest url " + str);
                WebResourceResponse response = MainActivity.interceptAssetRequest(MainActivity.this, Uri.parse(str));
                return response != null ? response : super.shouldInterceptRequest(webView, str);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                MainActivity.log(MainActivity.this, "shouldOverrideUrlLoading " + str);
                // Non-web schemes, but the listed ones, are handed to other apps instead of the WebView
                if (!str.startsWith("http") && !str.startsWith("https")) {
                    boolean z = false;
                    if (!(str.startsWith("http") || str.startsWith("https") || str.startsWith("ftp"))) {
                        if (!(str.startsWith("tbopen:") || str.startsWith("zhihu:") || str.startsWith("vipshop:") || str.startsWith("youku:") || str.startsWith("uclink:") || str.startsWith("ucbrowser:") || str.startsWith("newsapp:") || str.startsWith("sinaweibo:") || str.startsWith("suning:") || str.startsWith("pinduoduo:") || str.startsWith("baiduboxapp:") || str.startsWith("qtt:"))) {
                            z = true;
                        }
                        if (z) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                            try {
                                MainActivity.this.startActivity(intent);
                            } catch (ActivityNotFoundException unused) {
                            }
                        }
                    } else {
                        try {
                            Uri parse = Uri.parse(str);
                            Intent intent2 = new Intent("android.intent.action.VIEW", parse);
                            if (MainActivity.this.getApplication().getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent2);
                            }
                        } catch (Exception unused2) {
                            return false;
                        }
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, str);
            }
        });
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void toCCplay() {
                MainActivity.openCcplayDownload(MainActivity.this);
            }
        }, "CcJs");
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void wapShare(String str, String str2, String str3, String str4, String str5, String str6) {
                MainActivity.openCcplayDownload(MainActivity.this);
            }
        }, "activityInterface");

        String stringExtra = getIntent().getStringExtra("WEB_URL");
        if (TextUtils.isEmpty(stringExtra)) {
            stringExtra = "https://www.webtools.example/wap/?from=hykb";
        }
        this.webView.loadUrl(stringExtra);
    }
}
