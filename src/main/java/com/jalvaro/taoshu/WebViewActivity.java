package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page: the extras "title" go to the top bar and "url" is loaded in the WebView.
 */
public class WebViewActivity extends BaseActivity {

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		// A missing bundle or key leaves an empty title and loads an empty url. null is never
		// passed on.
		Bundle bundle = getIntent().getExtras();
		String title = "";
		String url = "";
		if (bundle != null) {
			title = bundle.getString("title", "");
			url = bundle.getString("url", "");
		}
		SetTitle(title);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The url is loaded exactly as given in the extras.
		webView.loadUrl(url);
	}
}
