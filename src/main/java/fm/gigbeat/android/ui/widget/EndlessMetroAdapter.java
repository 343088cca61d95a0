/*
 * Pages through Songkick location search results and adds each page of metro areas to a wrapped
 * MetroAdapter. Call setTypeAndQuery before loading, so the request carries a query.
 * cacheInBackground fetches the page in mPage into mMetros. appendCachedData then adds those
 * metros to the wrapped adapter and refreshes it, along with the SeparatedListAdapter that holds
 * it when one is set.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Metro;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessMetroAdapter extends EndlessAdapter {

    private static final String METRO_SEARCH = "https://api.songkick.com/api/3.0/search/locations.json";

    /**
     * mType 1 sends mQuery as the query parameter, and any other value sends it as location. mPage
     * starts at 1 and rises once per parsed page.
     */
    private int mType, mPage = 1;
    private String mQuery;
    private Metro[] mMetros;
    private SeparatedListAdapter mParentAdapter;

    public EndlessMetroAdapter(Context context, ListAdapter wrapped,
            int pendingResource) {
        super(context, wrapped, pendingResource);
    }

    public void setTypeAndQuery(int type, String query) {
        mType = type;
        mQuery = query;
    }

    public void setParentAdapter(SeparatedListAdapter adapter) {
        mParentAdapter = adapter;
    }

    /**
     * Returns false on a null response, an HTTP error, or JSON without
     * resultsPage.results.location, and then leaves mMetros and mPage as they were.
     */
    @Override
    protected boolean cacheInBackground() {
        boolean success = true;

        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));
            if (mType == 1) {
                params.putString("query", mQuery);
            } else {
                params.putString("location", mQuery);
            }

            String results = HttpUtils.openUrl(METRO_SEARCH, 1,
                    params);
            if (results != null) {
                JSONObject obj = new JSONObject(results)
                        .getJSONObject("resultsPage")
                        .getJSONObject("results");
                mMetros = SongkickParser.parseMetroResults(obj
                        .getJSONArray("location"));
                mPage++;
            } else {
                success = false;
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error with the HTTP request: " + e.toString());
            success = false;
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error with the JSON response: " + e.toString());
            success = false;
        }

        return success;
    }

    @Override
    protected void appendCachedData() {
        // The cast requires a MetroAdapter as the wrapped adapter. The refresh below runs even
        // when no page has been parsed yet.
        MetroAdapter adapter = (MetroAdapter)getWrappedAdapter();
        if (mMetros != null) {
            int length = mMetros.length;
            for (int i = 0; i < length; i++) {
                adapter.addMetro(mMetros[i]);
            }
        }
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        
        // Notifies the containing list too, so it redraws after this section's rows change.
        if (mParentAdapter != null) {
            mParentAdapter.notifyDataSetChanged();
        }
    }

}
