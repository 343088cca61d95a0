/*
 * Provides the side list of sub filters for the "Your artists" grid. configureList rebuilds the
 * entries from shared preferences: two fixed entries, then one per account service, marked as
 * existing when its preference key holds a value. It runs in onActivityCreated and again in each
 * onResume, so the entries reflect the preferences as they stand at every resume. Clicking an
 * unlinked service opens its login or dialog screen. Clicking a linked entry marks it selected,
 * writes its code into the grid fragment's arguments and requeries the grid.
 */
package fm.gigbeat.android.ui.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.ui.DialogCompatActivity;
import fm.gigbeat.android.ui.widget.FilterItem;
import fm.gigbeat.android.ui.widget.GridFilterAdapter;

public class ArtistGridFilterFragment extends ListFragment {

	private GridFilterAdapter mAdapter;
	/**
	 * Adapter position of the selected entry; -1 means nothing is selected yet.
	 */
	private int mSelectedItem = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		configureList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_artist_grid_filter, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first configureList call creates the adapter before it is attached. Later calls from
		// onResume clear and refill that same adapter.
		configureList();
		getListView().setAdapter(mAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		final FilterItem item = mAdapter.getItem(position);
		
		// An entry that does not exist is an unlinked service, and its filter code chooses the
		// screen to open. "All Artists" and "On Device" are always created as existing, so they
		// never reach this switch.
		if (!item.exists()) {
			
			Intent intent;
			switch (item.getFilter()) {
				case ArtistGridFragment.SUB_FILTER_RDIO:
					intent = new Intent(getActivity(), DialogCompatActivity.class);
					intent.putExtra("type", DialogCompatActivity.DIALOG_RDIO);
					getActivity().startActivity(intent);
					break;
				case ArtistGridFragment.SUB_FILTER_LASTFM:
					intent = new Intent(getActivity(), LastfmLoginActivity.class);
					getActivity().startActivity(intent);
					break;
				case ArtistGridFragment.SUB_FILTER_SONGKICK:
					intent = new Intent(getActivity(), SongkickLoginActivity.class);
					getActivity().startActivity(intent);
					break;
			}
			
		} else {
			
			// Clears the previous selection in both the item model and its visible row, if that
			// row is on screen.
			if(mSelectedItem > -1) {
				mAdapter.getItem(mSelectedItem).setSelected(false);
				// getChildAt takes a visible child index, not an adapter position; a row scrolled
				// off screen has no child to clear.
				View selected = getListView().getChildAt(mSelectedItem - getListView().getFirstVisiblePosition());
				if (selected != null)
					selected.setSelected(false);
			}

			item.setSelected(true);
			mSelectedItem = position;
			
			v.setSelected(true);
			
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetInvalidated();
			
			v.invalidate();

			
			// The grid lives in the activity's framework fragment manager, not this support
			// fragment's, under the tag TabListener gives it. The lookup returns null until that
			// tab has been selected once. The code is stored in the grid's arguments, so later
			// queryForArtists(null) calls keep using it. For example, choosing Last.fm stores 2,
			// and the selection gains " AND sync_account = 2".
			ArtistGridFragment frag = (ArtistGridFragment)getActivity().getFragmentManager().findFragmentByTag("artist-fragment");
			if (frag != null) {
				frag.getArguments().putInt(ArtistGridFragment.SUB_FILTER_KEY, item.getFilter());
				frag.queryForArtists(null);
			}
		}		
	}
	
	/**
	 * The entries are always added in the order All, On Device, Last.fm, Rdio, Songkick, at
	 * positions 0 to 4, and mSelectedItem indexes into that order.
	 */
	private void configureList() {
		
		final FilterItem noFilter = new FilterItem("All Artists", ArtistGridFragment.SUB_FILTER_ALL, true);
		FilterItem deviceFilter = new FilterItem("On Device", ArtistGridFragment.SUB_FILTER_DEVICE, true);
		
		if (mAdapter != null) 
			mAdapter.clear();
		else
			mAdapter = new GridFilterAdapter(getActivity());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mAdapter.addFilterItem(noFilter);
		mAdapter.addFilterItem(deviceFilter);
		
		// A non-null stored login or token means the service is linked and the entry shows its
		// plain name. Otherwise it shows an "Add …" entry that is marked as not existing, so a
		// click opens its login screen.
		if (prefs.getString("lastfm.login", null) != null) {
			final FilterItem lastfm = new FilterItem("Last.fm", ArtistGridFragment.SUB_FILTER_LASTFM, true);
			mAdapter.addFilterItem(lastfm);
		} else {
			final FilterItem lastfm = new FilterItem("Add Last.fm", ArtistGridFragment.SUB_FILTER_LASTFM, false);
			mAdapter.addFilterItem(lastfm);
		}
		
		if (prefs.getString("rdio.token", null) != null) {
			final FilterItem rdio = new FilterItem("Rdio", ArtistGridFragment.SUB_FILTER_RDIO, true);
			mAdapter.addFilterItem(rdio);
		} else {
			final FilterItem rdio = new FilterItem("Add Rdio", ArtistGridFragment.SUB_FILTER_RDIO, false);
			mAdapter.addFilterItem(rdio);
		}
		
		if (prefs.getString("songkick.login", null) != null) {
			final FilterItem songkick = new FilterItem("Songkick", ArtistGridFragment.SUB_FILTER_SONGKICK, true);
			mAdapter.addFilterItem(songkick);
		} else {
			final FilterItem songkick = new FilterItem("Add Songkick", ArtistGridFragment.SUB_FILTER_SONGKICK, false);
			mAdapter.addFilterItem(songkick);
		}
	}
}
