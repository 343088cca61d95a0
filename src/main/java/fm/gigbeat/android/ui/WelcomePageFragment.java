/*
 * Shows the first welcome page as a WebView that loads a bundled HTML file from the app's assets,
 * with JavaScript turned on in its settings.
 */
package fm.gigbeat.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fm.gigbeat.android.R;

/**
 * Welcome page fragment #1
 */
public class WelcomePageFragment extends Fragment {

	WebView mWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View content = inflater.inflate(R.layout.page_welcome, container, false);
		mWebView = (WebView) content.findViewById(R.id.welcome_webview);
    	// The background colour is set on the WebView itself, so it shows wherever the page draws
    	// nothing.
    	mWebView.setBackgroundColor(Color.parseColor("#1a1a1a"));
    	mWebView.loadUrl("file:///android_asset/web/index.html");
    	mWebView.getSettings().setJavaScriptEnabled(true);
		return content;
		
	}

}
