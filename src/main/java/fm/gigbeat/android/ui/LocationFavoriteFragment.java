/*
 * Shows a list of favorite cities or favorite venues, optionally followed by a "nearby" section of
 * search results that loads more items as it scrolls. On every resume, reloadFromArguments starts
 * an asynchronous provider query for favorites. onQueryComplete collects their ids, substitutes a
 * one-row placeholder cursor when there are none, and builds or updates the favorites section of
 * one shared SeparatedListAdapter. setSearchResults adds the nearby section. When the section
 * adapter does not exist yet, it keeps the result in the pending fields and replays it after the
 * favorites section is added. Row adapters call back through CursorListener.onNeedsRefresh, which
 * starts a new query.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.widget.CursorListener;
import fm.gigbeat.android.ui.widget.EndlessMetroAdapter;
import fm.gigbeat.android.ui.widget.EndlessVenueAdapter;
import fm.gigbeat.android.ui.widget.FavCursorAdapter;
import fm.gigbeat.android.ui.widget.MetroAdapter;
import fm.gigbeat.android.ui.widget.SeparatedListAdapter;
import fm.gigbeat.android.ui.widget.VenueAdapter;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;

public class LocationFavoriteFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener, CursorListener {

    /**
     * num picks the list type (TYPE_CITIES or TYPE_VENUES); action LocationActivity.ACTION_SEARCH
     * means search mode, where favorites are not queried and the empty text reads "searching".
     */
    static LocationFavoriteFragment newInstance(int num, int action) {
        LocationFavoriteFragment f = new LocationFavoriteFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("action", action);
        f.setArguments(args);
        return f;
    }

    /**
     * Root of the inflated layout, kept so setBackgroundColor and the "color" argument can tint it
     * as well as the list.
     */
    private View mRootView;
    public static final int TYPE_CITIES = 0;
    public static final int TYPE_VENUES = 1;
    private TextView mEmptyView;
    /**
     * Section adapter whose sections are keyed by their title string (favorites, nearby). It stays
     * null until the first favorites query completes or the first search-mode reload runs, and
     * setType sets it back to null.
     */
    private SeparatedListAdapter mAdapter;
    /**
     * TYPE_CITIES or TYPE_VENUES. It selects the provider URI, the id column read into mFavorites
     * and which row adapters are built.
     */
    private int mNum = 0;
    private NotifyingAsyncQueryHandler mQueryHandler;
    /**
     * Ids from the latest favorites query: metro_id for cities, venue_id for venues. Row adapters
     * receive this list so they can tell favorites apart. A later query assigns a new list, and
     * onQueryComplete passes it on to the nearby adapter again.
     */
    private ArrayList<String> mFavorites = new ArrayList<String>();
    /** A search result that came before the favorites list was built; it is added with that list. */
    private int mPendingType;
    /**
     * A non-null mPendingArgument is the flag that a deferred result is waiting; it is cleared
     * after the result is replayed.
     */
    private String mPendingArgument, mPendingMetroId;

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment shows cities.
        mNum = getArguments() != null ? getArguments().getInt("num") : TYPE_CITIES;
        // The handler reports each finished query to onQueryComplete on this fragment.
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        Typeface tfGigbeat = Typeface.createFromAsset(getActivity().getAssets(), "fonts/gigbeat.ttf");
        mEmptyView = (TextView) v.findViewById(R.id.empty_list_text_view);
        mEmptyView.setTypeface(tfGigbeat);
        // The empty state's button row is never used here.
        v.findViewById(R.id.empty_button_container).setVisibility(View.GONE);

        // ACTION_DEFAULT and a missing action both show the loading text; any other action value
        // leaves the layout's default text.
        if (getArguments() != null && getArguments().containsKey("action")) {
            if (getArguments().getInt("action") == LocationActivity.ACTION_DEFAULT) {
                mEmptyView.setText(R.string.empty_list_loading);
            } else if (getArguments().getInt("action") == LocationActivity.ACTION_SEARCH) {
                mEmptyView.setText(R.string.empty_list_searching);
            }
        } else {
            mEmptyView.setText(R.string.empty_list_loading);
        }
        mRootView = v;
        return v;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Favorites are queried again on every resume, so the list picks up favorites added or
		// removed on other screens while this one was paused.
		reloadFromArguments();
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cache colour hint of 0 makes the list draw with a transparent background, so the
        // colour set below shows through while scrolling.
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
        
        if (getArguments() != null && getArguments().containsKey("color")) {
            // The "color" argument must be a string Color.parseColor accepts, such as "#RRGGBB";
            // any other value makes it throw.
            int bgColor = Color.parseColor(getArguments().getString("color"));
            mRootView.setBackgroundColor(bgColor);
            getListView().setBackgroundColor(bgColor);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Items are dispatched by runtime type. Venue and Metro objects come from the nearby
    	// sections and open their event screens directly. A Cursor comes from the favorites
    	// section, and its row is turned back into a Metro or Venue according to mNum.
    	SeparatedListAdapter savedAdapter = (SeparatedListAdapter)l.getAdapter();
    	if (savedAdapter.getItem(position) instanceof Venue) {
    		Venue venue = (Venue)savedAdapter.getItem(position);
    		Intent venueEvents = new Intent(getActivity(), VenueEventListActivity.class);
    		venueEvents.putExtra("venue", venue);
    		((BaseActivity)getActivity()).openActivityOrFragment(venueEvents);
    	}
    	
    	if (savedAdapter.getItem(position) instanceof Metro) {
    		Metro metro = (Metro)savedAdapter.getItem(position);
    		Intent metroEvents = new Intent(getActivity(), MetroEventListActivity.class);
    		metroEvents.putExtra("metro", metro);
    		((BaseActivity)getActivity()).openActivityOrFragment(metroEvents);
    	}
    	if (savedAdapter.getItem(position) instanceof Cursor) {
    		Cursor item = (Cursor)savedAdapter.getItem(position);
    		// Column names match those the star toggle in MetroEventListActivity inserts into
    		// FavoriteCities.
    		if (mNum == TYPE_CITIES) {
    			Metro metro = new Metro();
    			metro.setDisplayName(item.getString(item.getColumnIndex("display_name")));
    			metro.setCountry(item.getString(item.getColumnIndex("country")));
    			metro.setLatitude(item.getString(item.getColumnIndex("latitude")));
    			metro.setLongitude(item.getString(item.getColumnIndex("longitude")));
    			metro.setMetroId(item.getString(item.getColumnIndex("metro_id")));
        		Intent metroEvents = new Intent(getActivity(), MetroEventListActivity.class);
        		metroEvents.putExtra("metro", metro);
        		((BaseActivity)getActivity()).openActivityOrFragment(metroEvents);
    		}
    		
        	if (mNum == TYPE_VENUES) {
        		Venue venue = new Venue();
        		venue.setDisplayName(item.getString(item.getColumnIndex("display_name")));
        		venue.setCity(item.getString(item.getColumnIndex("city")));
        		venue.setLatitude(item.getString(item.getColumnIndex("latitude")));
        		venue.setLongitude(item.getString(item.getColumnIndex("longitude")));
        		venue.setMetroId(item.getString(item.getColumnIndex("metro_id")));
        		venue.setVenueId(item.getString(item.getColumnIndex("venue_id")));
        		Intent venueEvents = new Intent(getActivity(), VenueEventListActivity.class);
        		venueEvents.putExtra("venue", venue);
        		((BaseActivity)getActivity()).openActivityOrFragment(venueEvents);
        	}
    	}
    }
    
    /**
     * Switching type drops the lists built for the other type, a nearby section included, and
     * requeries favorites.
     */
    public void setType(int num) {
    	mNum = num;
    	// Dropping mAdapter makes the next favorites result build new sections. Without this, the
    	// old type's nearby adapter would be cast to the wrong class in onQueryComplete.
    	mAdapter = null;
    	// The list must lose its adapter, because onQueryComplete and the search-mode branch
    	// install mAdapter only when the list has none.
    	getListView().setAdapter(null);
    	reloadFromArguments();
    }
    
    public void setBackgroundColor(int color) {
    	getListView().setBackgroundColor(color);
    	mRootView.setBackgroundColor(color);
    }
    
    private void reloadFromArguments() {
    	Bundle args = getArguments();
        
        // Favorites are not loaded while in search mode
        if ((args==null) || !args.containsKey("action")
        		|| getArguments().getInt("action") != LocationActivity.ACTION_SEARCH) {
        	String sortOrder = "display_name ASC";
        	switch (mNum) {
            case TYPE_CITIES:
                // Token 1 with no cookie, and no projection or selection, so every favorite row is
                // returned sorted by name.
                mQueryHandler.startQuery(1, null, GigbeatContract.FavoriteCities.CONTENT_URI, null, null, null, sortOrder);
                break;
            case TYPE_VENUES:
                mQueryHandler.startQuery(1, null, GigbeatContract.FavoriteVenues.CONTENT_URI, null, null, null, sortOrder);
                break;
            default:
                break;
            }
        } else if (getListView().getAdapter() == null) {
        	// In search mode the list holds the search results alone.
        	if (mAdapter == null) {
        		mAdapter = new SeparatedListAdapter(getActivity());
        	}
        	getListView().setAdapter(mAdapter);
        	// A result that arrived before the adapter existed is added now and then forgotten, so
        	// it is added only once.
        	if (mPendingArgument != null) {
        		setSearchResults(mPendingType, mPendingArgument, mPendingMetroId);
        		mPendingArgument = null;
        	}
        }
    }
    
    /**
     * Results arriving before mAdapter exists (the first favorites query creates it, or in search
     * mode the first resume) are kept until it does. Each call adds a nearby section under the same
     * title.
     */
    public void setSearchResults(int type, String argument, String metroId) {
    	if (mAdapter == null || getActivity() == null) {
    		mPendingType = type;
    		mPendingArgument = argument;
    		mPendingMetroId = metroId;
    		return;
    	}
    	// Only geo requests with a metro id are tracked.
    	if (metroId != null && type == LocationActivity.LocationSearchTask.TYPE_GEO) {
    		AnalyticsUtils.getInstance(getActivity()).trackVariable(4, "geoRequest", metroId);
    	}
    	
        // The venue section is bounded only by metroId; type and argument are not passed to it.
        // The cities section instead gets the search type and its argument.
        if (mNum == TYPE_VENUES) {
        	VenueAdapter venueAdapter = new VenueAdapter(getActivity());
    		// Both row adapters share mFavorites, so nearby rows can mark entries that are already
    		// favorites.
    		venueAdapter.setFavorites(mFavorites);
    		venueAdapter.setCursorListener(this); 	
        	EndlessVenueAdapter endless = new EndlessVenueAdapter(getActivity(), venueAdapter, R.layout.list_item_pending);
        	endless.setMetroId(metroId);
        	endless.setParentAdapter(mAdapter);
    		mAdapter.addSection(getString(R.string.nearby_subtitle), endless);
    		// Both notifications are sent so the list both redraws and rebuilds its rows for the
    		// new section layout.
    		mAdapter.notifyDataSetChanged();
    		mAdapter.notifyDataSetInvalidated();
        }
        if (mNum == TYPE_CITIES) {
        	MetroAdapter metroAdapter = new MetroAdapter(getActivity());
        	metroAdapter.setFavorites(mFavorites);
        	metroAdapter.setCursorListener(this);      	
        	EndlessMetroAdapter endlessMetro = new EndlessMetroAdapter(getActivity(), metroAdapter, R.layout.list_item_pending);
        	endlessMetro.setTypeAndQuery(type, argument);
        	endlessMetro.setParentAdapter(mAdapter);
    		mAdapter.addSection(getString(R.string.nearby_subtitle), endlessMetro);
    		mAdapter.notifyDataSetChanged();
    		mAdapter.notifyDataSetInvalidated();
        }
    }

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A missing cursor, or a fragment no longer attached to an activity, drops the result;
		// getString and the adapters below need the activity.
		if (cursor == null || getActivity() == null) return;
		
		boolean emptyList = false;
		
		if (!mFavorites.isEmpty()) {
			mFavorites = new ArrayList<String>();
		}
		// A fresh cursor is positioned before the first row, so moveToNext visits each row once.
		while (cursor.moveToNext()) {
			if (mNum == TYPE_CITIES) {
				mFavorites.add(cursor.getString(cursor.getColumnIndex("metro_id")));
			}
			if (mNum == TYPE_VENUES) {
				mFavorites.add(cursor.getString(cursor.getColumnIndex("venue_id")));
			}
		}
		
		// Example: with no favorite cities the section receives a cursor holding one row ("1", the
		// empty-cities text, ""). The adapter is marked with setEmpty(true) so it can show that
		// text as a message instead of a city.
		if (cursor.getCount() <= 0) {
			String[] from = new String[] {"_id", "title", "message"};
			cursor = new MatrixCursor(from);
			MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();
    		if (mNum == TYPE_CITIES) {
    			row.add("1");
    			row.add(getString(R.string.empty_list_cities));
    			row.add("");
    		}
    		if (mNum == TYPE_VENUES) {
    			row.add("1");
    			row.add(getString(R.string.empty_list_venues));
    			row.add("");
    		}
    		emptyList = true;
		}
		
		// The first completed query creates the section adapter; later queries reuse it.
		if (mAdapter == null) {
			mAdapter = new SeparatedListAdapter(getActivity());
		}
		// When a favorites section already exists, the new cursor is swapped into its adapter, and
		// the other sections and their positions stay as they are.
		if (mAdapter.sections.containsKey(getString(R.string.favorites))) {
			FavCursorAdapter adapter = (FavCursorAdapter)mAdapter.sections.get(getString(R.string.favorites));
			adapter.setEmpty(emptyList);
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
			
			mAdapter.notifyDataSetChanged();
		} else {
			// The first time, the favorites section is added before any pending search result is
			// replayed, so favorites always come before the nearby section.
			FavCursorAdapter adapter = new FavCursorAdapter(getActivity(), cursor);
			adapter.setEmpty(emptyList);
			adapter.setType(mNum);
			adapter.setCursorListener(this);
			mAdapter.addSection(getString(R.string.favorites), adapter);
			if (mPendingArgument != null) {
				setSearchResults(mPendingType, mPendingArgument, mPendingMetroId);
				mPendingArgument = null;
			}
		}
		
		// The nearby row adapters get the new favorites list, so their favorite markers follow the
		// latest query. The cast matches mNum because setType clears mAdapter whenever the type
		// changes.
		if (mAdapter.sections.containsKey(getString(R.string.nearby_subtitle))) {
			if (mNum == TYPE_CITIES) {
				EndlessMetroAdapter endless = (EndlessMetroAdapter)mAdapter.sections.get(getString(R.string.nearby_subtitle));
				MetroAdapter metroAdapter = (MetroAdapter) endless.getWrappedAdapter();
	    		metroAdapter.setFavorites(mFavorites);
			}
			if (mNum == TYPE_VENUES) {
				EndlessVenueAdapter endless = (EndlessVenueAdapter)mAdapter.sections.get(getString(R.string.nearby_subtitle));
				VenueAdapter venueAdapter = (VenueAdapter) endless.getWrappedAdapter();
				venueAdapter.setFavorites(mFavorites);
			}
		}
		
		// The adapter is installed only once; later results update it in place.
		if (getListView().getAdapter() == null) {
			getListView().setAdapter(mAdapter);
		}
		
		// The empty text changes from loading to the type's no-favorites message once a query has
		// finished.
		if (mNum == TYPE_VENUES) {
			mEmptyView.setText(R.string.empty_list_venues);
		}
		if (mNum == TYPE_CITIES) {
			mEmptyView.setText(R.string.empty_list_cities);
		}
   
	}

	@Override
	public void onNeedsRefresh() {
		// Called by row adapters after a favorite changes. In search mode this only reinstalls the
		// adapter if the list has none.
		reloadFromArguments();		
	}

}
