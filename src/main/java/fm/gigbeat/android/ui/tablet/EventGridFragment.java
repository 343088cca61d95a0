package fm.gigbeat.android.ui.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventGridAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

/**
 * Fragment for displaying an event grid and handling event selection.
 */
public class EventGridFragment extends Fragment {

    /**
     * Image loader for the grid items.
     */
    private ImageLoader mImageLoader;

    /**
     * Remote image loader for loading images from the network.
     */
    private RemoteImageLoader mRemoteLoader;

    /**
     * Adapter for managing the data which fills the grid.
     */
    private EndlessEventAdapter mAdapter;

    /**
     * Grid view for rendering the list of events.
     */
    private GridView mGridView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Loaders are created once per fragment instance in onCreate, so they outlive view
        // recreation and are reused by each new grid adapter.
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_pane_grid, container, false);
        mGridView = (GridView) view.findViewById(R.id.event_grid_view);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("Showtime", "Event grid loaded...");

        // Create the grid event adapter.
        EventGridAdapter adapter = new EventGridAdapter(getActivity());
        adapter.setImageLoader(mImageLoader);
        adapter.setRemoteImageLoader(mRemoteLoader);

        // Wrap it with an endless event adapter.
        String titlePane = null;
        // The endless adapter wraps the grid adapter and shows the pending layout while more
        // events load.
        mAdapter = new EndlessEventAdapter(getActivity(), adapter, R.layout.list_item_pending);

        // Check to see if the fragment was created with a metro object.
        if(getArguments() != null && getArguments().containsKey("metro")) {
            Metro metro = getArguments().getParcelable("metro");
            mAdapter.setMetroId(metro.getMetroId());
            titlePane = metro.getDisplayName();
        }

        // Configure the adapter in the case a venue was specified.
        if(getArguments() != null && getArguments().containsKey("venue")) {
            Venue venue = getArguments().getParcelable("venue");
            mAdapter.setVenueId(venue.getVenueId());
            mAdapter.setMetroId(venue.getMetroId());
            titlePane = venue.getDisplayName();
        }

        // The listener reads mAdapter, which is assigned above, so it is ready before any click
        // can arrive.
        mGridView.setOnItemClickListener(mListener);
        mGridView.setAdapter(mAdapter);

        // The title is only set inside the location pane; with neither argument it is set to null.
        if(getActivity() instanceof LocationPaneActivity) {
            LocationPaneActivity paneActivity = (LocationPaneActivity) getActivity();
            paneActivity.setTitle(titlePane);
        }
    }

    /**
     * Listener for handling event clicks.
     */
    protected AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // Look up the event in the wrapped grid adapter.
            EventGridAdapter wrapped = (EventGridAdapter) mAdapter.getWrappedAdapter();
            // The click position is used directly on the wrapped adapter, so it assumes the
            // pending row never comes before real events.
            Event event = wrapped.getItem(pos);

            // Create an intent for launching the event pane activity.
            Intent intent = new Intent(getActivity(), EventPaneActivity.class);
            intent.putExtra("event", event);
            // The event pane receives a fixed dark color string for its styling.
            intent.putExtra("color", "#1a1a1a");

            // Attach the venue or metro if necessary.
            if(getArguments() != null && getArguments().containsKey("venue")) {
                intent.putExtra("venue", (Parcelable) getArguments().getParcelable("venue"));
            }

            if(getArguments() != null && getArguments().containsKey("metro")) {
                intent.putExtra("metro", (Parcelable) getArguments().getParcelable("metro"));
            }

            getActivity().startActivity(intent);
        }
    };
}
