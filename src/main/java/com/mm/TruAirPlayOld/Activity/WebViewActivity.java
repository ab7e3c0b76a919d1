/*
 * Shows the bundled help.html page in the WebView of the webview layout.
 */
package com.mm.TruAirPlayOld.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.mm.TruAirPlay.Audio.R;

/**
 * WebView class
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebView wv;
        wv = (WebView) findViewById(R.id.web_engine);
        // The page is loaded from the APK's assets folder, so no network is needed.
        wv.loadUrl("file:///android_asset/help.html");
    }
}
