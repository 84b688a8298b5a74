package cz.dorvezo.components;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cz.dorvezo.settings.Settings;

/**
 * Shows the intent's URL in a WebView, handled by Settings.embededBrowserClient when set.
 */
public class EmbededBrowserActivity extends Activity {
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		if (Settings.embededBrowserClient != null)
			mWebView.setWebViewClient(Settings.embededBrowserClient);
		setContentView(mWebView);
		if (getIntent().getData() != null)
			mWebView.loadUrl(getIntent().getDataString());
	}
}
