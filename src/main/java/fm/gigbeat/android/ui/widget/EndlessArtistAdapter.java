/*
 * Loads artist search results a page at a time for an EndlessAdapter that wraps an ArtistAdapter.
 * cacheInBackground fetches page mPage for mQuery and keeps the parsed artists in mArtists, and
 * appendCachedData then adds them to the wrapped adapter. setQuery must run before the first
 * fetch, and the boolean result tells the base class whether to request more pages.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.GigbeatParser;
import fm.gigbeat.android.songkick.Artist;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessArtistAdapter extends EndlessAdapter {
	private Artist[] mArtists;
	/**
	 * Pages start at 1 and advance only after a non-null response parses.
	 */
	private int mPage = 1;
	private String mQuery;
	
	private static final String ARTIST_API = "https://api.songkick.com/api/3.0/search/artists.json";
	private static final String GIGBEAT_ARTIST_API = "http://api.concertfinder.example/artist_search.json";
	
	public EndlessArtistAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(context, wrapped, pendingResource);
	}
	
	public void setQuery(String query) {
		mQuery = query;
	}
	
	@Override
	protected boolean cacheInBackground() {
		boolean keepOnAppending = false;
		
		try {
			Bundle params = new Bundle();
			params.putString("apikey", NativeKeys.getSongkickKey());
			params.putString("query", mQuery);
			params.putString("page", String.valueOf(mPage));
			
			String response = HttpUtils.openUrl(GIGBEAT_ARTIST_API, 1, params);
			
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				mArtists = GigbeatParser.parseArtists(jsonObject.getJSONArray("artists"));
				// Incrementing here means the next call requests the following page.
				mPage++;
				
				// A full page means more may follow: 50 results with perPage 50 keeps appending,
				// while 12 of 50 stops. Errors and null responses return false.
				if (jsonObject.getInt("results") >= jsonObject.getInt("perPage"))
					keepOnAppending = true;
			}
		} catch (HttpResponseException e) {
			Log.e("Gigbeat", "Error: " + e.toString());
		} catch (JSONException e) {
			Log.e("Gigbeat", "Error: " + e.toString());
		}
		
		return keepOnAppending;
	}

	@Override
	protected void appendCachedData() {
		// The wrapped adapter must be an ArtistAdapter, or this cast throws.
		ArtistAdapter adapter = (ArtistAdapter)getWrappedAdapter();
		
		// When no artists have been parsed, only the change notifications are sent.
		if (mArtists == null) {
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		} else {
			int count = mArtists.length;
			
			for (int i = 0; i < count; i++) {
				adapter.addArtist(mArtists[i]);
			}
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	}
}
