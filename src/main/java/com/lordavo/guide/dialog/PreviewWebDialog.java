/*
 * Shows a URL in a WebView inside a dialog. onCreate runs after the parent's connectViews, wires
 * the close button, the load progress and the title, then loads any URL stored before the view
 * existed. loadUrl records the URL in every case so that onCreate can use it.
 */
package com.lordavo.guide.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavo.guide.R;

/**
 * In-app browser for a link. loadUrl may be called before or after show(). Back steps back
 * through the page history before it closes the dialog; the DismissListener hears the close.
 */
public class PreviewWebDialog extends BasicDialog {

	public interface DismissListener {
		void onDismiss();
	}

	/**
	 * Assigned by connectViews. Subclasses with other layouts point these at their own views, and
	 * tvTitle and pb may stay null.
	 */
	protected View ivBack;
	protected TextView tvTitle;
	protected WebView mWebView;
	protected ProgressBar pb;
	private String mUrl;
	private DismissListener mListener;

	public PreviewWebDialog(Context context) {
		super(context, R.style.SlideDialogTheme);
	}

	@Override
	protected int setLayoutID() {
		return R.layout.dialog_preview_web_browser;
	}

	@Override
	protected void connectViews() {
		ivBack = findViewById(R.id.iv_header_left);
		pb = (ProgressBar) findViewById(R.id.pb);
		mWebView = (WebView) findViewById(R.id.webview_preview);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient keeps link clicks inside this WebView instead of handing them to an
		// external browser. It also reports page start and finish for the bar.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				if (pb != null) pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pb != null) pb.setVisibility(View.GONE);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (tvTitle != null) tvTitle.setText(title);
			}
		});
		// Covers a loadUrl call made before show(), while mWebView was still null.
		if (mUrl != null)
			mWebView.loadUrl(mUrl);
	}

	public void loadUrl(String url) {
		mUrl = url;
		if (mWebView != null)
			mWebView.loadUrl(url);
	}

	public void setListener(DismissListener listener) {
		mListener = listener;
	}

	@Override
	protected boolean handleBackPressed() {
		// Back falls through to cancel the dialog only when the page history has no earlier entry.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Runs once each time the shown dialog is dismissed or cancelled. Callers keep
	 * setOnDismissListener for their own use.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mListener != null)
			mListener.onDismiss();
	}
}
