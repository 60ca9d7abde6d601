package com.pelroria.im.controller;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelroria.im.R;
import com.pelroria.im.view.MessageView;

/**
 * The sign-on page an account's service asks the user to pass through (extras iurl: the page, srvc: the service),
 * opened by Util.launchProxyLogin.
 */
public class ProxyWebviewActivity extends PelroriaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		showPage(getIntent().getStringExtra("iurl"));
	}

	protected void showPage(String url) {
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);
	}

	public MessageView getMessageView() {
		return (MessageView) findViewById(R.id.message_view);
	}

	public View getTopLevelView() {
		return findViewById(R.id.layout);
	}
}
