/*
 * Runs a three-legged OAuth 1.0 sign-in for Rdio in a dialog WebView using the signpost library.
 * onCreateView builds one consumer and provider and starts AuthorizeTokenTask, which fetches a
 * request token and loads the returned authorization page. When the WebView starts loading the
 * callback URL, AccessTokenTask pulls the verifier from its query, trades it for an access token,
 * stores the token and secret, and wipes the WebView session. The consumer carries the token
 * between the two tasks, so both must get the same instance; mCompleteListener then opens artist
 * selection and dismisses.
 */
package fm.gigbeat.android.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.ui.ArtistSelectionActivity;
import fm.gigbeat.android.ui.ArtistSelectionFragment;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.lang.ref.WeakReference;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class RdioAuthFragment extends DialogFragment {
	
	private static final String AUTHORIZE_URL = "https://www.rdio.com/oauth/authorize";
	private static final String REQUEST_TOKEN = "http://api.rdio.com/oauth/request_token";  
	private static final String ACCESS_TOKEN = "http://api.rdio.com/oauth/access_token";
	
	/**
	 * Results of AccessTokenTask, switched on in its onPostExecute.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_FAILED = 2;

	private WebView mWebView;
	
	/**
	 * Shared by both tasks: it holds the request token after the first, and the access token and
	 * secret after the second.
	 */
	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;
	
	private DialogInterface.OnDismissListener mListener;

	public static RdioAuthFragment newInstance() {
		RdioAuthFragment fragment = new RdioAuthFragment();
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
		View root = inflater.inflate(R.layout.fragment_dialog_rdio, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		mWebView = (WebView)root.findViewById(R.id.rdio_auth_webview);
		mWebView.setWebViewClient(new AuthWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Clears any earlier session before the authorization page loads.
		mWebView.clearCache(true);
		mWebView.clearFormData();
		mWebView.clearHistory();	

		mConsumer  = new CommonsHttpOAuthConsumer(
			NativeKeys.getRdioKey(), 
			NativeKeys.getRdioSecret());		

		mProvider = new CommonsHttpOAuthProvider(
			REQUEST_TOKEN,
			ACCESS_TOKEN,
			AUTHORIZE_URL);

		AuthorizeTokenTask task = new AuthorizeTokenTask(mWebView, mConsumer, mProvider);
		task.execute();

		return root;
	}
	
	protected OnCompleteListener mCompleteListener = new OnCompleteListener() {

		@Override
		public void onComplete() {
			// Closed while the token was fetched: the token is stored, and there is nothing to show.
			if (getActivity() == null) {
				return;
			}
			Intent intent = new Intent(RdioAuthFragment.this.getActivity(), ArtistSelectionActivity.class);
	  		intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_RDIO);
	  	  	RdioAuthFragment.this.getActivity().startActivity(intent);	
	  	  	dismiss();
		}

		@Override
		public void onFailed() {
			if (getActivity() != null) {
				dismiss();
			}
		}
	};
	
	class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			// Returning false lets the WebView load every URL itself, so the callback load starts
			// and onPageStarted sees it.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Must match the callback passed when the request token is fetched.
			if (url.startsWith("http://gigbeat.example/callback")) {	
				AccessTokenTask task = new AccessTokenTask(mWebView, mConsumer, mProvider);
				task.setOnCompleteListener(mCompleteListener);
				task.execute(url);
			}		
		}
	};	
	
	/**
	 * Reports the end of the access-token exchange back to the fragment.
	 */
	public static interface OnCompleteListener {
		public void onComplete();
		public void onFailed();
	};

	/**
	 * Yields the authorization URL, or null if the provider was collected or the request failed;
	 * in that case nothing is loaded and no listener is told.
	 */
	static class AuthorizeTokenTask extends AsyncTask<String, Void, String> {		

		WeakReference<WebView> mViewRef;
		WeakReference<OAuthConsumer> mConsumerRef;
		WeakReference<OAuthProvider> mProviderRef;

		public AuthorizeTokenTask(WebView view, OAuthConsumer consumer, OAuthProvider provider) {
			mViewRef = new WeakReference<WebView>(view);
			mConsumerRef = new WeakReference<OAuthConsumer>(consumer);
			mProviderRef = new WeakReference<OAuthProvider>(provider);
		}

		@Override
		protected String doInBackground(String... params) {
			String authUrl = null;
			try {					
				OAuthProvider provider = mProviderRef.get();
				if (provider != null) {
					authUrl = provider.retrieveRequestToken(mConsumerRef.get(), "http://gigbeat.example/callback");	
				}
			} catch (Exception e) {
				Log.e("Gigbeat", "Error retrieving auth token: " + e.toString());
			}		
			return authUrl;
		}

		@Override
		protected void onPostExecute(String url) {
			WebView view = mViewRef.get();
			if (url != null && view != null) {
				view.loadUrl(url);
			}
		}

	};

	static class AccessTokenTask extends AsyncTask<String, Void, Integer> {		

		WeakReference<WebView> mViewRef;
		WeakReference<OAuthConsumer> mConsumerRef;
		WeakReference<OAuthProvider> mProviderRef;

		OnCompleteListener mListener;

		public AccessTokenTask(WebView view, OAuthConsumer consumer, OAuthProvider provider) {
			mViewRef = new WeakReference<WebView>(view);
			mConsumerRef = new WeakReference<OAuthConsumer>(consumer);
			mProviderRef = new WeakReference<OAuthProvider>(provider);
		}

		public void setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
		}

		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			// Takes the query after the first '?', e.g. callback?oauth_token=t&oauth_verifier=v
			// gives oauth_token=t&oauth_verifier=v and verifier v; with no '?', indexOf gives -1
			// and the whole URL is parsed.
			String verifier = HttpUtils.decodeParams(url.substring(url.indexOf("?") + 1)).getString("oauth_verifier");
			Integer status = null;
			try {
				mProviderRef.get().retrieveAccessToken(mConsumerRef.get(), verifier);
				// Every path sets a status, so the switch in onPostExecute never unboxes null.
				status = STATUS_OK;
			}catch (Exception e) {
				Log.e("Gigbeat", "Error retrieving access token: " + e.toString());
				status = STATUS_FAILED;		
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			switch(status) {
			case STATUS_OK: {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mViewRef.get().getContext());
				// These keys hold the access token and secret that the consumer now carries.
				prefs.edit().putString("rdio.token", mConsumerRef.get().getToken()).
					putString("rdio.secret", mConsumerRef.get().getTokenSecret()).commit();
				AnalyticsUtils.getInstance(mViewRef.get().getContext()).trackVariable(5, "rdioAccounts", "1");

				// Wiping the WebView session lets the next sign-in ask for an account again.
				mViewRef.get().clearCache(true);
				mViewRef.get().clearFormData();
				mViewRef.get().clearHistory();	
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				if (mListener != null) {
					// The WebView client sets this listener before execute; without it, the token
					// is still stored but the dialog stays open.
					mListener.onComplete();
				}
				break;
			}
			case STATUS_FAILED: {
				if (mListener != null) {
					mListener.onFailed();
				}
				break;
			}
			}		
		}

	};
}
