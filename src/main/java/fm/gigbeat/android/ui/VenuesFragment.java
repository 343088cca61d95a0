/*
 * Turns the JSON text of a location search into a list: the favourite metro ids come from the
 * content provider, each location parsed by SongkickParser becomes a row of a new MetroAdapter,
 * and a tap starts MetroEventListActivity with that row's item.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.widget.MetroAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations that VenuesActivity's search found, each with a star for the favourite cities.
 * A tap opens the location's events.
 */
public class VenuesFragment extends ListFragment {

	private MetroAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		((TextView)view.findViewById(R.id.empty_list_text_view)).setText(R.string.empty_list_venues);
		view.findViewById(R.id.empty_button_container).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Lists the locations of a raw Songkick search/locations answer.
	 */
	public void setSearchResult(String json) {
		ArrayList<String> favorites = new ArrayList<String>();
		// Collects the metro_id of every favourite city so the adapter can mark the matching rows.
		Cursor cursor = getActivity().getContentResolver().query(GigbeatContract.FavoriteCities.CONTENT_URI,
				new String[] {"metro_id"}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				favorites.add(cursor.getString(0));
			}
			cursor.close();
		}
		// A new adapter on each call, so a fresh search replaces the old list instead of adding to
		// it.
		mAdapter = new MetroAdapter(getActivity());
		mAdapter.setFavorites(favorites);
		try {
			JSONObject results = new JSONObject(json).getJSONObject("resultsPage").getJSONObject("results");
			// An answer without a 'location' array leaves the list empty.
			if (results.has("location")) {
				for (Metro metro : SongkickParser.parseMetroResults(results.getJSONArray("location"))) {
					mAdapter.addMetro(metro);
				}
			}
		} catch (JSONException e) {
			Log.e("Gigbeat", "Error reading the location search: " + e.toString());
		}
		setListAdapter(mAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent metroEvents = new Intent(getActivity(), MetroEventListActivity.class);
		// The extra carries the adapter's item at the tapped position.
		metroEvents.putExtra("metro", mAdapter.getItem(position));
		getActivity().startActivity(metroEvents);
	}
}
