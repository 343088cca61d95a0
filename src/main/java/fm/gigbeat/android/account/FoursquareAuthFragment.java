/*
 * Shows a dialog with a WebView that runs the Foursquare OAuth2 implicit flow. The page opens with
 * the client id and callback URL, and the WebViewClient checks each page start for the token in
 * the redirect. When the token appears, it is saved to default shared preferences. The WebView's
 * cache, form data, history and all cookies are then wiped, and the dialog dismisses, which
 * forwards to any listener set with setOnDismissListener.
 */
package fm.gigbeat.android.account;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.util.AnalyticsUtils;

@SuppressWarnings("deprecation")
public class FoursquareAuthFragment extends DialogFragment {
	
	private static final String AUTHORIZE_URL = "https://foursquare.com/oauth2/authorize";
	private static final String ACCESS_TOKEN_URL = "https://foursquare.com/oauth2/access_token";
	
	private WebView mWebView;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Optional hook for the host; onDismiss calls it only after the base class has handled the
	 * dismissal.
	 */
	private DialogInterface.OnDismissListener mListener;
	
	public static FoursquareAuthFragment newInstance() {
		FoursquareAuthFragment fragment = new FoursquareAuthFragment();
		fragment.setArguments(Bundle.EMPTY);
		return fragment;
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onDismiss(dialog);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dialog_fsq, container, false);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mWebView = (WebView)root.findViewById(R.id.fsq_auth_webview);
		// No cache, saved form data or saved passwords, so a later sign-in does not reuse a
		// previous account's page or credentials.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);
		
		String callbackUrl = "http://gigbeat.example/callback";
		// response_type=token asks for the token directly in the redirect, so no separate
		// access-token request is made here.
		String url = "https://foursquare.com/oauth2/authenticate?client_id=" + NativeKeys.getFoursquareKey() + "&response_type=token&redirect_uri=" + callbackUrl;
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The token comes back in the fragment of the redirect URL
				String token = "#access_token=";
				int start = url.indexOf(token);
				if (start > -1) {
					// Everything after the marker up to the end of the URL is taken as the token,
					// e.g. callback#access_token=abc gives abc.
					String accessToken = url.substring(start + token.length(), url.length());
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
					// FoursquareSettings removes this same key on logout.
					prefs.edit().putString("foursquare.auth", accessToken).commit();
					AnalyticsUtils.getInstance(view.getContext()).trackVariable(5, "foursquareAccounts", "1");
					
					// Wiping the session lets the next run of this dialog prompt for an account
					// again instead of reusing the signed-in page.
					view.clearCache(true);
					view.clearFormData();
					view.clearHistory();	
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();

					if (FoursquareAuthFragment.this != null) {
						dismiss();
					}
				}		
			}
		});
		mWebView.loadUrl(url);
		return root;
	}
}
