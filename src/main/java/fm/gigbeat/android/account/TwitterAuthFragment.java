/*
 * Runs Twitter's three-step OAuth flow inside a dialog with a WebView. onCreateView creates the
 * consumer and provider and starts AuthorizeTokenTask, which fetches a request token off the UI
 * thread and loads the returned authorization URL. AuthWebViewClient watches each page start. When
 * the callback address appears, it starts AccessTokenTask with that URL. That task pulls out
 * oauth_verifier, exchanges it for an access token, stores the token and secret, clears the
 * WebView's data and notifies OnCompleteListener. Both tasks must use the same consumer, because
 * the request-token state from the first step lives on it.
 */
package fm.gigbeat.android.account;

import android.content.Context;
import android.content.DialogInterface;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpUtils;

import java.lang.ref.WeakReference;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Used to authorize with a user's Twitter account via OAuth in a WebView.  The resulting access
 * token and secret are stored in the default shared preferences.
 * This fragment can be shown using the following code:
 *
 *   TwitterAuthFragment fragment = TwitterAuthFragment.newInstance();
 *   fragment.setOnDismissListener(mDismissListener);
 *   fragment.show(getFragmentManager(), "auth");
 *
 * where mDismissListener is an interface with a method `onDismiss`, called when the dialog is
 * dismissed.
 */
public class TwitterAuthFragment extends DialogFragment {
    /**
     * Only forwarded from onDismiss, separate from the completion listener.
     */
    private DialogInterface.OnDismissListener mListener;

    private static final String OAUTH_ACCESS_REQUEST = "https://api.twitter.com/oauth/access_token";
    private static final String OAUTH_TOKEN_REQUEST = "https://api.twitter.com/oauth/request_token";
    private static final String OAUTH_AUTH_REQUEST = "https://api.twitter.com/oauth/authorize";

    /**
     * The only two values AccessTokenTask.doInBackground returns; onPostExecute switches on them.
     */
    private static final int STATUS_OK = 1;
    private static final int STATUS_FAILED = 2;

    /**
     * Read when the callback page starts, so setOnCompleteListener must be called before
     * authorization finishes.
     */
    private OnCompleteListener mCompleteListener;
    /**
     * Replaced on every onCreateView; the access step reads whichever consumer and provider are
     * current then.
     */
    private OAuthProvider mProvider;
    private OAuthConsumer mConsumer;
    private WebView mWebView;

    public static TwitterAuthFragment newInstance() {
        TwitterAuthFragment fragment = new TwitterAuthFragment();
        fragment.setArguments(Bundle.EMPTY);
        return fragment;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mCompleteListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.mListener = listener;
    }

    /**
     * Invoked when the dialog is dismissed; removes the fragment and forwards the event to the
     * registered listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != mListener)
            mListener.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_twitter, container, false);
        /* No title bar, thanks */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = (WebView) root.findViewById(R.id.twitter_auth_webview);
        // No cache, no saved form data and no saved passwords, so the WebView keeps nothing the
        // user types on the sign-in page.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setSavePassword(false);
        mWebView.setWebViewClient(new AuthWebViewClient());

        mConsumer = new CommonsHttpOAuthConsumer(NativeKeys.getTwitterKey(), NativeKeys.getTwitterSecret());
        mProvider = new CommonsHttpOAuthProvider(OAUTH_TOKEN_REQUEST, OAUTH_ACCESS_REQUEST, OAUTH_AUTH_REQUEST);

        // Runs every time the view is created, so a recreated view restarts the flow with a fresh
        // consumer and provider.
        final AuthorizeTokenTask task = new AuthorizeTokenTask(mWebView, mConsumer, mProvider);
        task.execute();

        return root;
    }

    static class AuthorizeTokenTask extends AsyncTask<String, Void, String> {
        /**
         * Weak references keep the task from holding the dialog alive; if any referent is
         * collected, no page is loaded.
         */
        WeakReference<WebView> mWebViewRef;
        WeakReference<OAuthConsumer> mConsumerRef;
        WeakReference<OAuthProvider> mProviderRef;

        public AuthorizeTokenTask(WebView view, OAuthConsumer consumer, OAuthProvider provider) {
            mWebViewRef = new WeakReference<WebView>(view);
            mConsumerRef = new WeakReference<OAuthConsumer>(consumer);
            mProviderRef = new WeakReference<OAuthProvider>(provider);
        }

        @Override
        protected String doInBackground(String... params) {
            String requestUrl = null;
            // Must match the prefix AuthWebViewClient.onPageStarted tests, or the access-token
            // step never starts.
            final String callbackUrl = "http://callback.example/callback";

            try {
                final OAuthProvider provider = mProviderRef.get();
                if (provider != null)
                    requestUrl = provider.retrieveRequestToken(mConsumerRef.get(), callbackUrl);

            } catch (final Exception e) {
                // Only the message is logged; the null result makes onPostExecute load nothing.
                Log.e("Gigbeat", "Error retrieving request token");
            }

            return requestUrl;
        }

        @Override
        protected void onPostExecute(String url) {
            final WebView view = mWebViewRef.get();
            if (null != url && null != view) {
                view.loadUrl(url);
            }
        }
    }

    static class AccessTokenTask extends AsyncTask<String, Void, Integer> {
        OnCompleteListener mListener;

        // The token is stored through these even when the dialog and its WebView are gone.
        Context mContext;
        OAuthConsumer mConsumer;
        WeakReference<OAuthProvider> mProviderRef;
        WeakReference<WebView> mWebViewRef;

        public AccessTokenTask(WebView view, OAuthConsumer consumer, OAuthProvider provider) {
            // The application context outlives the dialog, so the token can still be written to
            // preferences after the dialog closes.
            mContext = view.getContext().getApplicationContext();
            mConsumer = consumer;
            mProviderRef = new WeakReference<OAuthProvider>(provider);
            mWebViewRef = new WeakReference<WebView>(view);
        }

        public void setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            final String url = params[0];
            // Keeps the text after the first '?'. For a URL ending in
            // "?oauth_token=t&oauth_verifier=v", the query is "oauth_token=t&oauth_verifier=v" and
            // the verifier is "v".
            final String query = url.substring(url.indexOf("?") + 1);

            Integer status = STATUS_OK;

            /* oauth_verifier is a member of the query string that you need to make the second
             * API request ("retrieve access token"). */
            final Bundle queryParams = HttpUtils.decodeParams(query);
            final String verifier = queryParams.getString("oauth_verifier");

            try {
                // On success, Signpost sets the access token and secret on mConsumer, which
                // onPostExecute then reads.
                mProviderRef.get().retrieveAccessToken(mConsumer, verifier);

            } catch (Exception e) {
                Log.e("Gigbeat", "Error retrieving access token: " + e.toString());
                status = STATUS_FAILED;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case STATUS_OK:
                    /* Now that we have a validated access token, store it. */
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // These keys hold the Twitter credentials for the rest of the app.
                    prefs.edit()
                        .putString("twitter.auth", mConsumer.getToken())
                        .putString("twitter.secret", mConsumer.getTokenSecret())
                    .commit();

                    final WebView view = mWebViewRef.get();
                    if (null != view) {
                        // Drops the cache, form data and history left by the sign-in pages once
                        // the token is saved.
                        view.clearCache(true);
                        view.clearFormData();
                        view.clearHistory();
                    }
    
                    if (null != mListener) mListener.onComplete();
                    break;

                case STATUS_FAILED:
                    // Nothing is written on failure, and the listener is told only if one was set.
                    if (null != mListener) mListener.onFailed();
                    break;
            }
        }
    }

    class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView load every URL itself, so the callback redirect reaches
            // onPageStarted.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            /* When the URL that the web site responds with matches our callback URL, authorization
             * has been completed.  The remaining step is to retrieve an access token from the
             * provider. */
            if (url.startsWith("http://callback.example/callback")) {
                // Uses the fragment's current consumer and provider, the same pair
                // AuthorizeTokenTask used to get the request token.
                final AccessTokenTask task = new AccessTokenTask(view, mConsumer, mProvider);
                task.setOnCompleteListener(mCompleteListener);
                task.execute(url);
            }
        }
    }

    /**
     * Notified by AccessTokenTask after the access-token exchange succeeds or fails.
     */
    public interface OnCompleteListener {
        void onComplete();
        void onFailed();
    }
}
