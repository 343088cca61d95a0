/*
 * Shows one artist's events from the local content provider, and fetches them through
 * ArtistEventService the first time a query comes back empty. reload picks the source, and
 * loadFromCursor starts an asynchronous query whose result lands in onQueryComplete, which
 * installs the adapter. When the service reports STATUS_FINISHED through mReceiver, the same query
 * runs again. A second empty result then replaces the loading text with the no-events message. The
 * query handler is built in onCreate, so reload has to be called after it.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistEventService;
import fm.gigbeat.android.ui.widget.ArtistsEventAdapter;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

public class ArtistEventsFragment extends ListFragment implements
        NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Set after the first completed query whether or not the service was started, so the fetch
     * runs at most once and later empty results count as final.
     */
    private boolean mRanService = false;
    private boolean mMetroFilter = false;
    
    /**
     * Kept in fields so mReceiver can repeat the query with the same artist and metro filter.
     */
    private String mArtistId;
    private BaseAdapter mAdapter;
    
    private Cursor mCursor;

    private NotifyingAsyncQueryHandler mQueryHandler;

    private TextView mEmptyView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Query results come back to onQueryComplete through this listener.
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        mEmptyView = (TextView) root.findViewById(android.R.id.empty);
        
        Typeface tfGigbeat = Typeface.createFromAsset(getActivity().getAssets(), "fonts/gigbeat.ttf");
        mEmptyView.setTypeface(tfGigbeat);
        mEmptyView.setText(R.string.empty_list_loading);
        // In this list the empty view only shows text; its button container stays hidden.
        root.findViewById(R.id.empty_button_container).setVisibility(View.GONE);
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache color hint stops the list from painting a solid color behind rows
        // while scrolling.
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.divider_horizontal));
    }

    /**
     * Type 0 reads stored events; any other value goes to loadFromJson. The id is bound into the
     * event query and sent to the service.
     */
    public void reload(Bundle args) {
        final int type = args.getInt("type");
        mArtistId = args.getString("id");
        mMetroFilter = args.getBoolean("metro_filter");

        switch (type) {
            case 0:
                loadFromCursor(mArtistId, mMetroFilter);
                break;
            default:
                loadFromJson();
        }
    }
    
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so
     * onReceiveResult runs there and can start the next query.
     */
    ResultReceiver mReceiver = new ResultReceiver(new Handler()) {
        
        @Override
        public void onReceiveResult(int resultCode, Bundle data) {
            /* We got a result, the database is updated already
             * so requery the cursor */
            if (resultCode == ArtistEventService.STATUS_FINISHED) {
                loadFromCursor(mArtistId, mMetroFilter); 
            }
        }
    };

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
    }

    private void loadFromCursor(String id, boolean metroFilter) {
        final String sortOrder = "event_date ASC";
        String where = "artist_id = ?";
        
        // With the filter on, id "42" gives the selection "artist_id = ? AND in_metro_area = 1"
        // with "42" bound, ordered by event_date ascending.
        if (metroFilter) {
            where += " AND in_metro_area = 1";
        }

        mQueryHandler.startQuery(1,
                null,
                GigbeatContract.Events.CONTENT_URI,
                null,
                where,
                new String[] { id },
                sortOrder);
    }

    private void loadFromJson() {

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Returning early leaves mRanService unchanged, so a later result can still trigger the
        // fetch.
        if (cursor == null || getActivity() == null) return;    // no cursor or activity died
        
        mCursor = cursor;
        // The activity takes over the cursor and deactivates and requeries it with its own
        // lifecycle.
        getActivity().startManagingCursor(mCursor);

        // Example: the first result has 0 rows and mRanService is false, so the service starts.
        // Its finish requeries, and if that result also has 0 rows, the check below shows the
        // empty text.
        if (mCursor.getCount() == 0 && !mRanService) {
            Intent intent = new Intent(getActivity(), ArtistEventService.class);
            intent.putExtra("fm.gigbeat.android.extra.ARTIST_ID", mArtistId);
            intent.putExtra("fm.gigbeat.android.extra.STATUS_RECEIVER", mReceiver);
            getActivity().startService(intent);
        } 
        
        mAdapter = new ArtistsEventAdapter(getActivity(), cursor);
        setListAdapter(mAdapter);

        if (mCursor.getCount() == 0 && mRanService) {
            mEmptyView.setText(R.string.empty_event_list);
        }
        
        mRanService = true;
    }

}
