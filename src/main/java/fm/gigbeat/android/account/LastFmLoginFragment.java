/*
 * Collects a Last.fm username and password, checks them locally, then exchanges them for a session
 * key on a background task. onLogin shows a progress dialog and starts AuthenticateTask, which
 * signs an auth.getMobileSession request and returns the session key or null. Its onPostExecute
 * hands that result to mListener through a weak reference. On success the listener stores the
 * login and key in default shared preferences, starts LastFmService and opens artist selection for
 * Last.fm; on failure it swaps the progress dialog for an error.
 */
package fm.gigbeat.android.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.service.LastFmService;
import fm.gigbeat.android.ui.ArtistSelectionActivity;
import fm.gigbeat.android.ui.ArtistSelectionFragment;
import fm.gigbeat.android.ui.BaseActivity;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LastFmLoginFragment extends Fragment {
	
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_lastfm_login, container, false);
		
		Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
		
		TextView headerView = (TextView) root.findViewById(R.id.header_view_last_fm);
		headerView.setTypeface(tfRoboto);
		
		mUsernameEdit = (EditText)root.findViewById(R.id.username_edit);
		mPasswordEdit = (EditText)root.findViewById(R.id.password_edit);
		
		Button loginButton = (Button)root.findViewById(R.id.lastfm_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onLogin(view);
			}			
		});
		return root;
	}
	
	/**
	 * Held in a field so the fragment keeps it strongly reachable; the task only keeps a weak
	 * reference, so if the fragment is gone the listener can be collected and the result dropped.
	 */
	protected AuthenticateTask.OnAuthenticatedListener mListener = new AuthenticateTask.OnAuthenticatedListener() {
		public void onAuthenticated(String sessionKey) {
			// As on failure, nothing is done once the activity is gone.
			if (getActivity() == null) {
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());  
			// The username is read from the field again here, not taken from the value sent to the
			// server.
			prefs.edit().putString("lastfm.login", mUsernameEdit.getText().toString()).commit();        
			prefs.edit().putString("lastfm.sk", sessionKey).commit();
			
			// The analytics event fires once per stored preferences, since the flag is set right
			// after and logout in LastfmSettings does not clear it.
			if (prefs.getBoolean("lastfm.submitted", false) == false) {
				AnalyticsUtils.getInstance(getActivity()).trackVariable(5, "lastfmAccounts", "1");
				prefs.edit().putBoolean("lastfm.submitted", true).commit();
			}		
			
			BaseActivity act = (BaseActivity)getActivity();
			// The progress dialog opened by onLogin is closed before moving on to the next
			// screens.
			act.dismissDialog();				
		
			Intent serviceIntent = new Intent(getActivity(), LastFmService.class);
			getActivity().startService(serviceIntent);
			
			Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
			intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_LASTFM);
			getActivity().startActivity(intent);				
		}
		
		public void onAuthenticationFailed() {
			BaseActivity act = (BaseActivity)getActivity();
			if (act != null) {
				act.dismissDialog();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.error_title));
				args.putString("message", getString(R.string.login_failed_message));
				args.putBoolean("isError", true);
				act.displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);				
			}
		}
	};	
	
	public void onLogin(View view) {
		BaseActivity act = (BaseActivity)getActivity();
		
		String username = mUsernameEdit.getText().toString();
		String password = mPasswordEdit.getText().toString();
		
		// Checks run in the order network, username, password; only the first failing one shows
		// its dialog, and the task starts only when all pass.
		if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
			act.displayDialog(BaseActivity.DIALOG_NO_NETWORK, Bundle.EMPTY);
		} else if (TextUtils.isEmpty(username)) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.error_title));
			args.putString("message", getString(R.string.login_error_username));
			args.putBoolean("isError", true);
			act.displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);				
		} else if (TextUtils.isEmpty(password)) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.error_title));
			args.putString("message", getString(R.string.login_error_password));
			args.putBoolean("isError", true);
			act.displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);				
		} else {
			Bundle args = new Bundle();
			args.putString("message", getString(R.string.logging_in_label));
			// The progress dialog stays up until the listener closes it on success or failure.
			act.displayDialog(BaseActivity.DIALOG_PROGRESS_MESSAGE, args);

			AuthenticateTask task = new AuthenticateTask();
			// The listener must be set before execute, since onPostExecute reads the weak
			// reference without a null check.
			task.setOnAuthenticatedListener(mListener);
			task.execute(username, password);
		}
	}
	
	/**
	 * Takes username and password as its two arguments and yields the session key, or null on any
	 * failure.
	 */
	static class AuthenticateTask extends AsyncTask<String, Void, String> {

		private WeakReference<OnAuthenticatedListener> mListenerRef;
		
		interface OnAuthenticatedListener {
			void onAuthenticated(String sessionKey);
			void onAuthenticationFailed();
		}
		
		public void setOnAuthenticatedListener(OnAuthenticatedListener listener) {
			mListenerRef = new WeakReference<OnAuthenticatedListener>(listener);
		}
		
		@Override
		protected String doInBackground(String... args) {
			// The token is md5 of the username followed by md5 of the password, e.g. user ann and
			// password pw give md5("ann" + md5("pw")).
			String authToken = UIUtils.md5(args[0] + UIUtils.md5(args[1]));
			
			Bundle params = new Bundle();
			params.putString("username", args[0]);
			params.putString("authToken", authToken);
			params.putString("api_key", NativeKeys.getLastfmKey());
			params.putString("method", "auth.getMobileSession");
			params.putString("format", "json");
			
			// The signature string lists parameter names and values sorted by name (api_key,
			// authToken, method, username), leaves out format and ends with the secret; adding a
			// signed parameter means adding it here in its sorted place too.
			String sig = "api_key" + NativeKeys.getLastfmKey() + 
				"authToken" + authToken + 
				"methodauth.getMobileSession" + 
				"username" + args[0];
			
			sig += NativeKeys.getLastfmSecret();
			String apiSig = UIUtils.md5(sig);
			params.putString("api_sig", apiSig);
			
			String sessionKey = null;
			try {
				String response = HttpUtils.openUrl("https://ws.audioscrobbler.com/2.0/", 1, params);
				Log.d("Gigbeat", "Response received: " + (response != null));
				// A null response, a reply without a session object, an HTTP error or bad JSON all
				// leave sessionKey null.
				if (response != null) {
					JSONObject objResponse = new JSONObject(response);
					if (objResponse.has("session")) {
						sessionKey = objResponse.getJSONObject("session").getString("key"); 				
					} else {
						Log.w("Gigbeat", "Authentication failed: " + response);
					}
				}
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Error authenticating with last.fm: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error parsing JSON response: " + e.toString());
			}
			return sessionKey;
		}
		
		@Override
		protected void onPostExecute(String sessionKey) {
			// If the listener was collected, the result is dropped silently.
			OnAuthenticatedListener listener = mListenerRef.get();
			if (listener != null) {
				if (sessionKey != null) {
					listener.onAuthenticated(sessionKey);					
				} else {
					listener.onAuthenticationFailed();
				}
			}
		}
	};	
}
