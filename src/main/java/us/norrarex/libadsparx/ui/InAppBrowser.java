package us.norrarex.libadsparx.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import us.norrarex.libadsparx.SDKCore;

/**
 * Shows an ad's click-through page, named by the extra SDKCore.EXTRA_MESSAGE, in a WebView.
 */
public class InAppBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps followed links in this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(SDKCore.EXTRA_MESSAGE));
	}
}
