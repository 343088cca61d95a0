/*
 * Builds the music-source settings pane. Tapping the Songkick, Last.fm or Rdio row checks that
 * service's stored credential and opens either its sign-in or artist selection for that service.
 * The library-scan row always opens the wizard. updateAccountStates shows or hides a tick beside
 * each row from the same preference keys and from the scan state. It uses views found in
 * onCreateView, so it must run after that, and nothing here calls it, so the owner must call it
 * again after a sign-in for the ticks to change.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.util.EulaHelper;

/**
 * Settings pane linking each music source; a tapped source opens its login when no credential is
 * stored, otherwise artist selection of that service.
 */
public class CloudServicesFragment extends Fragment {
	
	/**
	 * Tick views found in onCreateView and shown or hidden only by updateAccountStates.
	 */
	View mLastfmTick;
	View mSongkickTick;
	View mRdioTick;
	View mScanTick;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cloudservices, container, false);

		// Fetched once and captured by the click listeners, but each listener reads the values at
		// tap time, so a later sign-in is seen on the next tap.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mSongkickTick = root.findViewById(R.id.songkick_tick);
		mLastfmTick = root.findViewById(R.id.lastfm_tick);
		mRdioTick = root.findViewById(R.id.rdio_tick);
		mScanTick = root.findViewById(R.id.scan_tick);
		
		View songkickItem = root.findViewById(R.id.login_songkick);
		songkickItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A missing key and a stored empty string both count as signed out.
				if (preferences.getString("songkick.login", "").equals("")) {
					getActivity().startActivity(new Intent(getActivity(), SongkickLoginActivity.class));
				} else {
					Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
					intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_SONGKICK);
					startActivity(intent);
				}
			}
		});

		View lastfmItem = root.findViewById(R.id.login_lastfm);
		lastfmItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (preferences.getString("lastfm.login", "").equals("")) {
					getActivity().startActivity(new Intent(getActivity(), LastfmLoginActivity.class));
				} else {
					Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
					intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_LASTFM);
					startActivity(intent);
				}
			}
		});
		
		View rdioItem = root.findViewById(R.id.login_rdio);
		rdioItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (preferences.getString("rdio.token", "").equals("")) {		
					// Rdio has no login activity here; its sign-in is a dialog instead.
					Intent dialogIntent = new Intent(getActivity(), DialogCompatActivity.class);
					dialogIntent.putExtra("type", DialogCompatActivity.DIALOG_RDIO);
					startActivity(dialogIntent);		
				} else {
					Intent intent = new Intent(getActivity(), ArtistSelectionActivity.class);
					intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_RDIO);
					startActivity(intent);
				}
			}
		});
		
		View scanMusicItem = root.findViewById(R.id.scan_music_library);
		scanMusicItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No preference check here: the wizard opens whether or not a scan has completed.
				Intent wizIntent = new Intent(getActivity(), WizardActivity.class);
				getActivity().startActivity(wizIntent);
			}
		});
		
		return root;
	}
	
	/**
	 * Refresh all views which show login credentials as being
	 * present (or not). 
	 */
	public void updateAccountStates() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Presence of the key alone shows the tick; e.g. "songkick.login" stored as "" shows the
		// tick, while a tap on that row still treats it as signed out and opens sign-in.
		if (preferences.contains("songkick.login")) {
			mSongkickTick.setVisibility(View.VISIBLE);
		} else {
			mSongkickTick.setVisibility(View.GONE);			
		}
		if (preferences.contains("lastfm.login")) {
			mLastfmTick.setVisibility(View.VISIBLE);
		} else {
			mLastfmTick.setVisibility(View.GONE);			
		}
		if (preferences.contains("rdio.token")) {
			mRdioTick.setVisibility(View.VISIBLE);
		} else {
			mRdioTick.setVisibility(View.GONE);			
		}
		// The scan tick comes from EulaHelper's scan state rather than from a preference key read
		// here.
		if (EulaHelper.isScanComplete(getActivity())) {
			mScanTick.setVisibility(View.VISIBLE);
		} else {
			mScanTick.setVisibility(View.GONE);			
		}		
	}
}
