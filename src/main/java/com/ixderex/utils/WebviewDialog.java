/*
 * Shows a URL in a translucent full-screen dialog WebView and reports through RedirectListener in
 * three cases: navigation reaches a URL starting with the redirect prefix, a load fails, or back
 * is pressed. onCreate builds a progress spinner and the WebView, which starts loading at once.
 * The client shows the spinner as each page starts, then hides it and reveals the WebView when the
 * page finishes. onLoad receives either the matching redirect URL or the failing URL, so the
 * listener must tell them apart; the listener and the redirect prefix must be non-null.
 */
package com.ixderex.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebviewDialog extends Dialog {

	private static final String TAG = "Baidu-WebView";
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	private RedirectListener mListener;
	private String mUrl;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private String mRedirectUrl;

	public WebviewDialog(Context context, String url, String redirectUrl,
			RedirectListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mUrl = url;
		this.mRedirectUrl = redirectUrl;
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mSpinner = new ProgressDialog(getContext());
		this.mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mSpinner.setMessage("Loading...");

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		createWebView();
		setContentView(mWebView);
	}

	private void createWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new AuthorizeWebViewClient());
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		// Kept hidden until the first page finishes, so the spinner is what the user sees
		// meanwhile.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setSavePassword(false);
	}

	@SuppressWarnings("deprecation")
	private class AuthorizeWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.d(TAG, "shouldOverrideUrlLoading URL: "
					+ url);
			// On a prefix match the dialog closes and the listener gets the URL; returning true
			// stops the WebView from loading it.
			if (url.startsWith(mRedirectUrl)) {
				dismiss();
				mListener.onLoad(url);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			WebviewDialog.this.dismiss();
			mListener.onLoad(failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public interface RedirectListener {
		void onLoad(String url);

		void onCancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// A back press reports onCancel, not onLoad.
		mListener.onCancel();
		this.dismiss();
	}

}
