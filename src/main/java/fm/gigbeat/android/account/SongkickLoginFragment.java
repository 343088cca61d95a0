/*
 * Collects a Songkick username, checks it against Songkick's user page in the background, and on
 * success stores it and opens artist selection. The login button calls onLogin, which checks the
 * network and the input, shows a progress dialog and starts VerifyUserTask. The task returns the
 * typed name or null, and onPostExecute calls onVerified or onVerificationFailed on mListener.
 * Both callbacks dismiss the progress dialog. Because the task holds the listener only weakly, the
 * mListener field is what keeps it reachable.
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
import fm.gigbeat.android.ui.ArtistSelectionActivity;
import fm.gigbeat.android.ui.ArtistSelectionFragment;
import fm.gigbeat.android.ui.BaseActivity;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class SongkickLoginFragment extends Fragment {
    /**
     * Set in onCreateView, so onLogin works only after the view has been created.
     */
    private EditText mUsernameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_sk_login, container, false);

        /* Use Roboto Medium for the account note */
        Typeface tfGigbeat = Typeface.createFromAsset(getActivity().getAssets(),
            "fonts/Roboto-Medium.ttf");

        TextView messageView = (TextView) root.findViewById(R.id.songkick_account_note_view);
        messageView.setTypeface(tfGigbeat);

        mUsernameEdit = (EditText) root.findViewById(R.id.username_edit);

        Button loginButton = (Button) root.findViewById(R.id.songkick_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onLogin(view);
            }
        });

        return root;
    }

    public void onLogin(final View view) {
        // The text is not trimmed, so a name of only spaces passes the empty check and is sent as
        // typed.
        final String username = mUsernameEdit.getText().toString();
        final BaseActivity act = (BaseActivity) getActivity();
        final Bundle args = new Bundle();

        // Checks run in order: network first, then an empty username, and only then the background
        // lookup.
        if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
            act.displayDialog(BaseActivity.DIALOG_NO_NETWORK, Bundle.EMPTY);

        } else if (TextUtils.isEmpty(username)){
            args.putString("title", getString(R.string.error_title));
            args.putString("message", getString(R.string.login_error_username));
            args.putBoolean("isError", true);
            act.displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);

        } else {
            args.putString("message", getString(R.string.logging_in_label));
            // This progress dialog stays up until one of the mListener callbacks dismisses it.
            act.displayDialog(BaseActivity.DIALOG_PROGRESS_MESSAGE, args);

            final VerifyUserTask task = new VerifyUserTask();
            task.setOnVerifiedListener(mListener);
            task.execute(username);
        }
    }

    /**
     * Held in a field because VerifyUserTask keeps only a WeakReference to its listener; if the
     * listener is collected, the task reports nothing.
     */
    protected VerifyUserTask.OnVerifiedListener mListener =
        new VerifyUserTask.OnVerifiedListener() {

        public void onVerified(String username) {
            BaseActivity act = (BaseActivity) getActivity();
            // As on failure, nothing is done once the activity is gone.
            if (act == null)
                return;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // This key is what SongkickLoginActivity.checkForAccount tests, and the logout row in
            // SongkickSettings removes it.
            prefs.edit().putString("songkick.login", username).commit();

            /* Report the Songkick account to analytics only once; the flag in the preferences
             * keeps it from being counted again. */
            if (!prefs.getBoolean("songkick.submitted", false)) {
                AnalyticsUtils.getInstance(getActivity()).trackVariable(
                    5,
                    "songkickAccounts", "1");
                prefs.edit().putBoolean("songkick.submitted", true).commit();
            }

            act.dismissDialog();

            Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
            intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_SONGKICK);
            getActivity().startActivity(intent);
        }

        public void onVerificationFailed() {
            final BaseActivity act = (BaseActivity) getActivity();

            if (act != null) {
                act.dismissDialog();

                final Bundle args = new Bundle();
                args.putString("title", getString(R.string.error_title));
                args.putString("message", getString(R.string.login_failed_message));
                args.putBoolean("isError", true);
                act.displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);
            }
        }
    };

    static class VerifyUserTask extends AsyncTask<String, Void, String> {
        /**
         * %s receives the URL-encoded name; for example "a b" is encoded to "a+b" before
         * formatting.
         */
        private static final String USER_API = "https://songkick.com/users/%s";
        private WeakReference<OnVerifiedListener> mListenerRef;

        interface OnVerifiedListener {
            public void onVerified(String username);
            public void onVerificationFailed();
        }

        public void setOnVerifiedListener(OnVerifiedListener listener) {
            mListenerRef = new WeakReference<OnVerifiedListener>(listener);
        }

        @Override
        protected String doInBackground(String... args) {
            final Bundle params = new Bundle();
            // The API key travels as the "apikey" entry of the params bundle handed to
            // HttpUtils.openUrl.
            params.putString("apikey", NativeKeys.getSongkickKey());

            try {
                final String user = URLEncoder.encode(args[0], "utf-8");
                final String response = HttpUtils.openUrl(String.format(USER_API, user),
                        1, params);

                // Any non-null response counts as verified. The unencoded name is returned, so the
                // stored login is exactly what the user typed.
                if (response != null)
                    return args[0];

            } catch (HttpResponseException e) {
                Log.e("Gigbeat", "Error authenticating with Songkick: " + e.toString());

            } catch (UnsupportedEncodingException e) {
                Log.e("Gigbeat", "Error: utf-8 unavailable; " + e.toString());
            }

            // Null is the failure signal: an HTTP exception, an encoding exception or a null
            // response all end here.
            return null;
        }

        @Override
        protected void onPostExecute(String username) {
            // Runs on the UI thread; if the listener has been collected, neither callback fires.
            OnVerifiedListener listener = mListenerRef.get();

            if (null != listener) {
                if (null != username) listener.onVerified(username);
                else                  listener.onVerificationFailed();
            }
        }
    }
}
