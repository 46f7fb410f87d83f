/*
 * Shows a web page whose URL arrives in the intent under Constant.TAG, with JavaScript enabled and
 * a progress bar above it. initViews sets up the WebView and both of its clients before loading
 * anything. If no URL was given, it closes the screen.
 */
package com.android.jacoustic.act;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

public class ActServiceWebView extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.progress_bar)
	private ProgressBar mProgressBar;

	@ViewInject(id = R.id.news_web)
	private WebView mNewsWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews() {
		super.initViews();

		mBar.setTitle("详情");
		mBar.setLeftClick(this);
		mNewsWeb.getSettings().setJavaScriptEnabled(true);
		// SINGLE_COLUMN makes the WebView lay content out to fit the view's width.
		mNewsWeb.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		mNewsWeb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Returning true after loadUrl keeps followed links inside this WebView instead of
			// handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		mNewsWeb.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				mProgressBar.postInvalidate();

				// At 100 the bar is hidden, and nothing here makes it visible again for later
				// pages.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});

		// The clients are attached above, before the load starts, so the first page already
		// reports its progress.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Constant.TAG)) {
			String url = bundle.getString(Constant.TAG);
			loadUrl(url);
		} else {
			finish();
		}
	}

	private void loadUrl(String url) {
		if (mNewsWeb != null) {
			mNewsWeb.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_left) {
			finish();
		}
	}
}
