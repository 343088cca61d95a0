/*
 * Lets the user check in to the shown event on Foursquare, with an optional comment and optional
 * sharing to Facebook and Twitter. Pressing the button shows a progress dialog and starts
 * CheckinTask. The task searches Foursquare for the event by its Songkick id to obtain a venue id
 * and event id, then posts the check-in with them. On success the listener opens CheckedInActivity
 * with the event and the returned check-in JSON; any failure shows an error dialog. reload must
 * supply the event before the button is pressed.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import fm.gigbeat.android.R;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.util.AnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lets the user check in to an event on Foursquare.
 */
public class CheckinFragment extends Fragment {

	private Event mEvent;
	private ToggleButton mFacebookButton;
	private ToggleButton mTwitterButton;
	private EditText mCheckinComment;
	
	/**
	 * Both callbacks close the dialog opened in doCheckIn first, so it never stays up after the
	 * task ends; once the user has left the screen, the fragment has no activity and they do
	 * nothing.
	 */
	protected CheckinTask.OnCheckinCompletedListener mListener = new CheckinTask.OnCheckinCompletedListener() {

		@Override
		public void onCheckinSuccess(String checkin) {
			if (getActivity() == null) {
				return;
			}
			((BaseActivity)getActivity()).dismissDialog();

			// The extras "event" and "checkin" are the keys CheckedInActivity reads back in its
			// onCreate.
			Intent checkedInIntent = new Intent(getActivity(), CheckedInActivity.class);
			checkedInIntent.putExtra("event", mEvent);
			checkedInIntent.putExtra("checkin", checkin);
			getActivity().startActivityForResult(checkedInIntent, 0);
		}

		@Override
		public void onCheckinFailed(String reason) {
			if (getActivity() == null) {
				return;
			}
			((BaseActivity)getActivity()).dismissDialog();
			
			Bundle args = new Bundle();
			// The dialog always shows this fixed error string; the reason argument is not
			// displayed.
			args.putString("message", getString(R.string.checkin_error_message));
			args.putBoolean("isError", true);
			((BaseActivity)getActivity()).displayDialog(BaseActivity.DIALOG_BASIC_MESSAGE, args);
			
		}
	}; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_checkin, container, false);
			
		Button checkinButton = (Button)root.findViewById(R.id.checkin_button);
		checkinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doCheckIn();
			}
		});
		
		mFacebookButton = (ToggleButton)root.findViewById(R.id.facebook_share_button);
		mTwitterButton = (ToggleButton)root.findViewById(R.id.twitter_share_button);
		mCheckinComment = (EditText)root.findViewById(R.id.checkin_comment);
		
		// The share toggles start from stored preferences, defaulting to off; toggling them here
		// does not write the preferences back.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mTwitterButton.setChecked(preferences.getBoolean("preference_foursquare_twitter", false));
		mFacebookButton.setChecked(preferences.getBoolean("preference_foursquare_facebook", false));
		
		return root;
	}

	public void reload(Bundle args) {
		mEvent = args.getParcelable("event");
	}
	
	/**
	 * Starts the checkin process.
	 */
	private void doCheckIn() {
		Bundle args = new Bundle();
		args.putString("message", getString(R.string.checking_in_message));
		((BaseActivity)getActivity()).displayDialog(BaseActivity.DIALOG_PROGRESS_MESSAGE, args);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Falls back to an empty string when no token is stored; the task is started either way.
		String accessToken = preferences.getString("foursquare.auth", "");
		
		CheckinTask task = new CheckinTask(accessToken, mEvent.getId(), getActivity());
		task.setOnCheckinCompletedListener(mListener);
		task.setSharing(mFacebookButton.isChecked(), mTwitterButton.isChecked());
		task.setComment(mCheckinComment.getText().toString());
		// Run with no arguments: the task takes every input from the constructor and setters
		// above, so they must be called before execute.
		task.execute();
	}

	/**
	 * Perform the actual checkin.
	 */
	static class CheckinTask extends AsyncTask<String, Void, String> {

		/**
		 * Both callbacks run on the main thread from onPostExecute; success carries the check-in
		 * object's JSON text, and this task passes null on failure.
		 */
		public interface OnCheckinCompletedListener {
			public void onCheckinSuccess(String checkinJson);
			public void onCheckinFailed(String reason);
		}

		private String mEventId;
		private String mAccessToken;
		private Context mContext;
		private OnCheckinCompletedListener mListener;

		private boolean mShareFacebook = false;
		private boolean mShareTwitter = false;
		
		private String mComment;
		
		public CheckinTask(String accessToken, String eventId, Context context) {
			mAccessToken = accessToken;
			mEventId = eventId;
			mContext = context;
		}

		public void setOnCheckinCompletedListener(OnCheckinCompletedListener listener) {
			mListener = listener;
		}
		
		public void setSharing(boolean facebook, boolean twitter) {
			mShareFacebook = facebook;
			mShareTwitter = twitter;
		}
		
		public void setComment(String comment) {
			mComment = comment;
		}
		
		@Override
		protected String doInBackground(String... checkins) {
			/*
			 * We need to query Foursquare for the given event. We are using
			 * the Songkick event id to do this. This gets us a foursquare
			 * venue id that we can use to check in.
			 */
			Bundle params = new Bundle();
			params.putString("domain", "songkick.com");
			params.putString("id", mEventId);
			params.putString("oauth_token", mAccessToken);
			
			try {
				String resp = HttpUtils.openUrl("https://api.foursquare.com/v2/events/search",
						1, params);
				// A null reply goes straight to the null result without any log line.
				if (resp != null) {
					
					JSONObject jsonResp = new JSONObject(resp);
					// Only a meta.code of 200 continues; any other code falls through to the null
					// result.
					if (jsonResp.getJSONObject("meta").getInt("code") == 200) {
						// A missing response, event, venueId or id key throws JSONException, which
						// is logged and ends in failure.
						String venueId = jsonResp.getJSONObject("response").getJSONObject("event").getString("venueId");
						String eventId = jsonResp.getJSONObject("response").getJSONObject("event").getString("id");
						if (venueId != null) {
							
							Bundle checkinParams = new Bundle();
							// Broadcast is a comma list that always starts with "public": both
							// toggles on give "public,facebook,twitter", only Twitter gives
							// "public,twitter".
							String broadcast = "public";
							if (mShareFacebook) {
								broadcast += ",facebook";
							}
							if (mShareTwitter) {
								broadcast += ",twitter";
							}
							
							checkinParams.putString("broadcast", broadcast);
							// The comment text is sent as the shout even when it is empty.
							checkinParams.putString("shout", mComment);
							checkinParams.putString("oauth_token", mAccessToken);
							checkinParams.putString("venueId", venueId);
							checkinParams.putString("eventId", eventId);
							
							String checkinResp = HttpUtils.openUrl("https://api.foursquare.com/v2/checkins/add",
									HttpUtils.POST, checkinParams);
							if (checkinResp != null) {
								jsonResp = new JSONObject(checkinResp);
								if (jsonResp.getJSONObject("meta").getInt("code") == 200) {
									// Analytics is recorded only after the check-in reply confirms
									// code 200.
									AnalyticsUtils.getInstance(mContext).trackVariable(
											4,
											"checkins", mEventId);
									// The reply is parsed again to extract response.checkin; that
									// object's text is what CheckedInActivity later stores.
									return new JSONObject(checkinResp)
										.getJSONObject("response")
										.getJSONObject("checkin")
										.toString();	
								}
							}
							
						}
					}
					
				}
				
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Http error: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "JSON error getting event info: " + e.toString());
			}
			
			return null;
		}	

		@Override
		public void onPostExecute(String result) {
			// The listener is called without a null check, so setOnCheckinCompletedListener must
			// be called before execute.
			if (result == null) {
				mListener.onCheckinFailed(null);
			} else {
				mListener.onCheckinSuccess(result); 
			}
		}
	}
}
