/*
 * Opened by IntentUtils.callInternalBrowser, which puts the address in the "url" extra. The page
 * loads once, in onCreate, and nothing reloads it later.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlelin.R;

/**
 * Shows the page of the "url" extra inside the app.
 */
public class InternalBrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_brower);
		WebView webView = (WebView) findViewById(R.id.webView);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
