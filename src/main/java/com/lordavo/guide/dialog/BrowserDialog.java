/*
 * PreviewWebDialog with its own titled layout. It reuses all of its parent's web setup and only
 * points the shared fields at different views.
 */
package com.lordavo.guide.dialog;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.lordavo.guide.R;

/**
 * The in-app browser in its titled layout, opened on a given page (e.g. the T&C). The title shows
 * the page's own title.
 */
public class BrowserDialog extends PreviewWebDialog {

	public BrowserDialog(Context context, String url) {
		super(context);
		loadUrl(url);
	}

	@Override
	protected int setLayoutID() {
		return R.layout.dialog_browser;
	}

	@Override
	protected void connectViews() {
		ivBack = findViewById(R.id.iv_browser_back);
		tvTitle = (TextView) findViewById(R.id.tv_browser_title);
		// pb is not assigned here, so no progress bar shows; the parent checks it for null.
		mWebView = (WebView) findViewById(R.id.wv_browser);
	}
}
