/*
 * Shows a web page that fills the screen: the address comes from the Intent's WEB_URL extra and
 * loads into a WebView created in code, with JavaScript and built-in zoom controls turned on.
 */
package com.valrotec.arghon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

public class ExternalHtmlViewer extends ArghonBaseActivity {
	
	 String imageUrl;
	 public static String WEB_URL = "mediaUrl" ;
	 public static String IMAGE_CAPTION = "imageCaption";
	@Override
	@SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        WebView webview = new WebView(this);        
        setContentView(webview);
        super.onCreate(savedInstanceState);
        webview.getSettings().setJavaScriptEnabled(true); 

        webview.getSettings().setBuiltInZoomControls(true);
        imageUrl = getIntent().getStringExtra(WEB_URL);
        webview.loadUrl(imageUrl);
    }
}
