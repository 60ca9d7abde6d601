package com.pelroria.im.controller;

import com.pelroria.im.R;

/**
 * About's Support: the support web page in the app.
 */
public class SupportActivity extends ProxyWebviewActivity {

	@Override
	protected void showPage(String url) {
		super.showPage(getString(R.string.pelroria_url_support));
	}
}
