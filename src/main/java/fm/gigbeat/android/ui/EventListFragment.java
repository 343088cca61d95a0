/*
 * Shows a paged list of events for one venue, artist or metro, and opens an event's detail screen
 * when a row is tapped. The host must call setTypeAndData after the view exists. That call picks
 * the source object, reads the saved favorite metros and installs an endless adapter that wraps an
 * EventAdapter. Both image loaders are created in onCreate, shared by every adapter built later,
 * and paused, resumed and stopped with the fragment. The empty view starts as a loading or
 * no-network message and is reset once data is set.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.tablet.ArtistPaneActivity;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.UIUtils;

import java.util.ArrayList;

public class EventListFragment extends ListFragment {

    /**
     * Source kinds accepted by setTypeAndData. The same values are passed to EventAdapter as its
     * list type and choose the extra key used when opening an event pane.
     */
    public static final int TYPE_VENUE = 1;
    public static final int TYPE_ARTIST = 2;
    public static final int TYPE_LOCATION = 3;

    private TextView mEmptyView;
    private View mViewRoot;

    private EndlessEventAdapter mAdapter;
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteImageLoader;

    private int mEventType;
    /**
     * The Venue, Artist or Metro that matches mEventType, forwarded unchanged in the pane intent
     * on click.
     */
    private Parcelable mData;

    /**
     * Read at click time, so it can change after the list is loaded. Only a true value is put in
     * the intent.
     */
    private boolean mFeaturedClick = false;
    /**
     * Read only inside setTypeAndData for artist lists, so it must be set before that call to have
     * any effect.
     */
    private boolean mFilterLocation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteImageLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.fragment_list, container, false);
        mEmptyView = (TextView) mViewRoot.findViewById(R.id.empty_list_text_view);

        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Medium.ttf");
        ImageView emptyIllView = (ImageView) mViewRoot.findViewById(R.id.empty_no_network_ill);
        View emptyNetworkContainer = mViewRoot.findViewById(R.id.empty_network_container);
        View emptyButtonContainer = mViewRoot.findViewById(R.id.empty_button_container);
        View emptyIllContainer = mViewRoot.findViewById(R.id.empty_ill_container);

        // One tiled drawable built from the pattern bitmap serves as the background for both
        // empty-state containers.
        Bitmap bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.header_pattern_img);
        BitmapDrawable bgDrawable = new BitmapDrawable(this.getResources(), bg);
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        emptyNetworkContainer.setBackgroundDrawable(bgDrawable);
        emptyIllContainer.setBackgroundDrawable(bgDrawable);

        mEmptyView.setTypeface(tfRoboto);

        // When connected, the empty text says loading and the no-network art is hidden, since data
        // is expected to arrive. When offline, the no-network text and illustration show.
        // setTypeAndData later replaces the loading text.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            mEmptyView.setText(R.string.empty_list_loading);

            emptyIllView.setVisibility(View.GONE);
            emptyNetworkContainer.setVisibility(View.GONE);
        } else {
            mEmptyView.setText(R.string.empty_no_network);

            emptyIllView.setVisibility(View.VISIBLE);
            emptyNetworkContainer.setVisibility(View.VISIBLE);
        }

        // The button container is hidden in both network states.
        emptyButtonContainer.setVisibility(View.GONE);

        return mViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageLoader.resume();
        mRemoteImageLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.pause();
        mRemoteImageLoader.pause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mImageLoader.stop();
        mRemoteImageLoader.stop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache colour hint keeps the list from painting a solid colour behind rows
        // while scrolling over a custom background.
        getListView().setCacheColorHint(0x00000000);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list's adapter is the endless wrapper installed by setTypeAndData. The event lookup
        // goes through the wrapped EventAdapter, and since no header is added, position indexes
        // events directly.
        EndlessEventAdapter endlessAdapter = (EndlessEventAdapter) l.getAdapter();
        EventAdapter adapter = (EventAdapter) endlessAdapter.getWrappedAdapter();
        Event event = adapter.getItem(position);

        if (event != null) {
            Intent intent;

            // Ice Cream Sandwich and later get the beamable detail screen; older platforms get the
            // plain one.
            if (UIUtils.isIceCreamSandwich()) {
                intent = new Intent(getActivity(), BeamableEventDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), EventDetailActivity.class);
            }

            // Inside an artist pane the platform choice is discarded. The event opens in an event
            // pane that also receives a fixed dark colour and the list's source object under
            // "venue", "artist" or "metro", depending on mEventType. An unknown type adds no
            // source.
            if (getActivity() instanceof ArtistPaneActivity) {
                intent = new Intent(getActivity(), EventPaneActivity.class);
                intent.putExtra("color", "#1a1a1a");
                switch (mEventType) {
                    case TYPE_VENUE:
                        intent.putExtra("venue", mData);
                        break;
                    case TYPE_ARTIST:
                        intent.putExtra("artist", mData);
                        break;
                    case TYPE_LOCATION:
                        intent.putExtra("metro", mData);
                        break;
                }
            }

            intent.putExtra("event", event);

            if (mFeaturedClick) {
                intent.putExtra("featuredClick", mFeaturedClick);
            }

            // BaseActivity hosts route the intent through openActivityOrFragment; any other host
            // starts it as an activity.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).openActivityOrFragment(intent);
            } else {
                startActivity(intent);
            }
        }
    }

    public void setBackgroundColor(int color) {
        getListView().setBackgroundColor(color);
    }

    public void setFeaturedClick(boolean featuredClick) {
        mFeaturedClick = featuredClick;
    }

    /**
     * Same as the three-argument form with no date filter.
     */
    public void setTypeAndData(int type, Parcelable data) {
        setTypeAndData(type, data, null);
    }

    public void setFilterLocation(boolean filter) {
        mFilterLocation = filter;
    }

    /**
     * Must run after onCreateView with the fragment attached, since it uses getActivity and
     * getListView. data must be the class that matches type, or the cast throws
     * ClassCastException. A type outside the three constants installs no adapter and leaves
     * mAdapter as it was. Each call builds a fresh adapter pair.
     */
    public void setTypeAndData(int type, Parcelable data, String date) {
        mEventType = type;
        mData = data;

        // Every metro_id in the favorite cities table is gathered up front, though only artist
        // lists with mFilterLocation set pass them on. A null cursor leaves the list empty.
        Cursor cur = getActivity().getContentResolver().query(GigbeatContract.FavoriteCities.CONTENT_URI, null, null, null, null);
        ArrayList<String> metros = new ArrayList<String>();
        if (cur != null) {
            while(cur.moveToNext()) {
                metros.add(cur.getString(cur.getColumnIndex("metro_id")));
            }
            cur.close();
        }

        switch(type) {
            case TYPE_VENUE:
                Venue venue = (Venue) data;

                EventAdapter eventAdapter = new EventAdapter(getActivity());
                eventAdapter.setImageLoader(mImageLoader);
                eventAdapter.setRemoteImageLoader(mRemoteImageLoader);
                // The adapter's list types are this fragment's TYPE constants.
                eventAdapter.setListType(TYPE_VENUE);
                // Venue lists are keyed by both the venue's metro id and its venue id, and a
                // non-null date is passed on as well.
                mAdapter = new EndlessEventAdapter(getActivity(), eventAdapter, R.layout.list_item_pending);
                mAdapter.setMetroId(venue.getMetroId());
                mAdapter.setVenueId(venue.getVenueId());
                if (date != null) {
                    mAdapter.setDate(date);
                }
                getListView().setAdapter(mAdapter);
                break;
            case TYPE_ARTIST:
                Artist artist = (Artist) data;

                EventAdapter artistAdapter = new EventAdapter(getActivity());
                artistAdapter.setImageLoader(mImageLoader);
                artistAdapter.setRemoteImageLoader(mRemoteImageLoader);
                artistAdapter.setListType(TYPE_ARTIST);
                mAdapter = new EndlessEventAdapter(getActivity(), artistAdapter, R.layout.list_item_pending);
                mAdapter.setArtistId(artist.getId());

                // Location filtering applies only to artist lists, and the favorite metros
                // collected above go with it.
                if (mFilterLocation) {
                    mAdapter.setFilterLocation(mFilterLocation);
                    mAdapter.setFavoriteMetros(metros);
                }

                if (date != null) {
                    mAdapter.setDate(date);
                }

                getListView().setAdapter(mAdapter);
                break;
            case TYPE_LOCATION:
                Metro metro = (Metro) data;

                EventAdapter adapter = new EventAdapter(getActivity());
                adapter.setImageLoader(mImageLoader);
                adapter.setRemoteImageLoader(mRemoteImageLoader);
                adapter.setListType(TYPE_LOCATION);
                mAdapter = new EndlessEventAdapter(getActivity(), adapter, R.layout.list_item_pending);
                // Metro lists are keyed by metro id alone.
                mAdapter.setMetroId(metro.getMetroId());
                if (date != null) {
                    mAdapter.setDate(date);
                }
                getListView().setAdapter(mAdapter);
                break;
        }

        // Once an adapter is set, a connected device shows the empty-list message instead of the
        // loading text. Offline, the no-network text stays.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            mEmptyView.setText(R.string.empty_event_list);
        }
    }

}
