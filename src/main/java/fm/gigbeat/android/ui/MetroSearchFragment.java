/*
 * Lists metros found for a text query and marks those already saved as favorite cities.
 * reloadFromArguments stores the query bundle and starts an asynchronous query of FavoriteCities.
 * When it finishes, onQueryComplete gathers the favorite metro ids and builds a MetroAdapter
 * wrapped in an EndlessMetroAdapter, which it sets up for a text search of the stored query and
 * installs on the list. The empty view first shows a searching or no-network message, then the
 * no-results text once the adapter is set. Tapping a row opens MetroEventListActivity for that
 * metro.
 */
package fm.gigbeat.android.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.widget.EndlessMetroAdapter;
import fm.gigbeat.android.ui.widget.MetroAdapter;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;

public class MetroSearchFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Holds the SearchManager.QUERY string. It must be set before the favorites query finishes,
     * because onQueryComplete reads it.
     */
    private Bundle mArgs;
    private TextView mEmptyView;
    /**
     * Null until the first favorites query completes; row clicks read items through it.
     */
    private EndlessMetroAdapter mAdapter;
    private NotifyingAsyncQueryHandler mQueryHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        ImageView illView = (ImageView) v.findViewById(R.id.empty_no_network_ill);
        View emptyContainer = v.findViewById(R.id.empty_ill_container);
        View buttonContainer = v.findViewById(R.id.empty_button_container);
        ImageView emptyIllView = (ImageView) v.findViewById(R.id.empty_ill_view);
        mEmptyView = (TextView) v.findViewById(R.id.empty_list_text_view);
        mEmptyView.setTypeface(tfRoboto);
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bg);
        // Repeating the bitmap on both axes tiles the pattern across the whole empty-state
        // container.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        emptyContainer.setBackgroundDrawable(bitmapDrawable);
        
        // Network state is checked once, when the view is created; a later change does not update
        // this text.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            mEmptyView.setText(R.string.empty_list_searching);
            emptyIllView.setImageResource(R.drawable.ill_no_results);
            illView.setVisibility(View.VISIBLE);
            illView.setImageResource(R.drawable.ill_music_import);
            buttonContainer.setVisibility(View.GONE);
        } else {
            mEmptyView.setText(R.string.empty_no_network);
            illView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        }
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
    }
    
    public void reloadFromArguments(Bundle arguments) {
    	mArgs = arguments;
    	// Only the metro_id column is read from the result, so no sort order is requested.
    	mQueryHandler.startQuery(1, null, GigbeatContract.FavoriteCities.CONTENT_URI, 
        		null, null, null, null);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The item comes from the wrapped MetroAdapter, so it is a Metro and not the endless
    	// adapter's pending row.
    	Metro metro = (Metro)mAdapter.getWrappedAdapter().getItem(position);
		Intent metroEvents = new Intent(getActivity(), MetroEventListActivity.class);
		metroEvents.putExtra("metro", metro);
		getActivity().startActivity(metroEvents);
    }

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null cursor gives an empty favorites list, and the search still runs.
		ArrayList<String> favorites = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				favorites.add(cursor.getString(cursor.getColumnIndex("metro_id")));
			}
		}
		MetroAdapter metroAdapter = new MetroAdapter(getActivity());
		metroAdapter.setFavorites(favorites);
	    // A new adapter is built on every completion, so each reload starts the results again from
	    // their first page.
	    mAdapter = new EndlessMetroAdapter(
	    		getActivity(),
	    		metroAdapter,
	    		R.layout.list_item_pending);
	    // A text search for the stored query; mArgs must have been set by reloadFromArguments.
	    mAdapter.setTypeAndQuery(LocationActivity.LocationSearchTask.TYPE_QUERY, mArgs.getString(SearchManager.QUERY));
	    // From here on, an empty list means the search found nothing.
	    mEmptyView.setText(R.string.empty_no_results_found);
	    getListView().setAdapter(mAdapter);
	}

}
