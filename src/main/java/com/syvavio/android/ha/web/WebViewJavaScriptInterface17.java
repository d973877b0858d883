/*
 * Subclass returned by the factory on API 17 and later. Each override only calls the parent method
 * and adds @JavascriptInterface, because on those versions the page can reach only annotated
 * methods.
 */
package com.syvavio.android.ha.web;

import android.webkit.JavascriptInterface;

/**
 * A bridge method added to the parent must also be overridden and annotated here, or pages on API
 * 17 and later cannot call it.
 */
public class WebViewJavaScriptInterface17 extends WebViewJavaScriptInterface {
	public WebViewJavaScriptInterface17(WebViewActivity webViewActivity) {
		super(webViewActivity);
	}

	@Override
	@JavascriptInterface
	public void onBeforeNavigate(String url) {
		super.onBeforeNavigate(url);
	}

	@Override
	@JavascriptInterface
	public void showError(String errorMsg) {
		super.showError(errorMsg);
	}

	@Override
	@JavascriptInterface
	public void openSetting() {
		super.openSetting();
	}

	@Override
	@JavascriptInterface
	public void openAddGateway() {
		super.openAddGateway();
	}

	@Override
	@JavascriptInterface
	public void fetchGatewayList() {
		super.fetchGatewayList();
	}

	@Override
	@JavascriptInterface
	public void close() {
		super.close();
	}

	@Override
	@JavascriptInterface
	public void log(int level, String message) {
		super.log(level, message);
	}

	@Override
	@JavascriptInterface
	public String getInfo() {
		return super.getInfo();
	}
}
