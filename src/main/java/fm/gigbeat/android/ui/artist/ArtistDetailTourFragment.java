/*
 * Shows an artist's tour dates as a list page of the artist detail view, and opens an event screen
 * when a row is tapped. onCreateView builds the empty state from the network status at that
 * moment. onViewCreated then wires an EndlessEventAdapter around an EventAdapter for the artist,
 * with an optional location filter, an optional header and a background colour. As a ViewOverlay
 * page it carries an alpha layer and a touch intercept layer that the pager host drives. The
 * artist must come from setData or the "artist" argument, and setVerticalScrollListener must be
 * called before onViewCreated for the listener to be attached.
 */
package fm.gigbeat.android.ui.artist;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.ArtistDetailActivity;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.UIUtils;

import java.util.ArrayList;

/**
 * An artist detail fragment handling tour dates.
 *
 */
public class ArtistDetailTourFragment extends ListFragment implements ViewOverlay,
        ArtistDetailActivity.FragmentKeyListener {

    /**
     * Records whether a header row was added, which shifts every adapter position by one in
     * onListItemClick.
     */
    private boolean mIsHeaderSet = false;

    private Artist mArtist;

    private View mTouchInterceptLayer;
    private View mAlphaLayer;
    private TextView mEmptyView;

    private AbsListView.OnScrollListener mVerticalScrollListener;
    private EndlessEventAdapter mAdapter;

    /**
     * Holds an alpha that arrived before the alpha layer existed, and is applied once onCreateView
     * finds the layer.
     */
    private float mInitialAlphaValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.artist_detail_tour_fragment, container, false);

        // The font is loaded from assets on every view creation and used only for the empty-state
        // text.
        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        mTouchInterceptLayer = root.findViewById(R.id.touch_intercept_overlay);
        mAlphaLayer = root.findViewById(R.id.alpha_overlay);

        mEmptyView = (TextView)root.findViewById(R.id.empty_text_view);
        mEmptyView.setTypeface(tfRoboto);

        //Set background patterns when empty
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);

        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        final ImageView emptyIllView = (ImageView)root.findViewById(R.id.empty_no_network_ill);
        final View emptyNetworkContainer = root.findViewById(R.id.empty_network_container);
        // The tiled pattern backs only the no-network container, which is shown only when there is
        // no connection.
        emptyNetworkContainer.setBackgroundDrawable(bgDrawable);

        if (getArguments() != null && getArguments().containsKey("color")) {
            root.setBackgroundColor(Color.parseColor(getArguments().getString("color")));
        }

        // The empty text and illustration are chosen once at view creation, so a connection that
        // changes later does not update them.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            mEmptyView.setText(R.string.no_upcoming_shows);
            emptyIllView.setVisibility(View.GONE);
            emptyNetworkContainer.setVisibility(View.GONE);
        } else {
            mEmptyView.setText(R.string.empty_no_network);
            emptyIllView.setVisibility(View.VISIBLE);
            emptyNetworkContainer.setVisibility(View.VISIBLE);
        }

        // Applies any alpha that setAlphaLayerValue stored before the view existed; the value is 0
        // if none arrived.
        ArtistDisplayUtils.setAlphaOnViewBackground(mAlphaLayer, mInitialAlphaValue);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A value from setData takes priority, and the "artist" argument is read only when none
        // was set. Arguments must therefore be present in that case.
        if (mArtist==null) {
            mArtist = getArguments().getParcelable("artist");
        }

        ImageLoader imageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        RemoteImageLoader remoteImageLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);

        EventAdapter adapter = new EventAdapter(getActivity());
        adapter.setListType(2);
        adapter.setImageLoader(imageLoader);
        adapter.setRemoteImageLoader(remoteImageLoader);
        mAdapter = new EndlessEventAdapter(getActivity(), adapter,
                R.layout.list_item_pending);
        mAdapter.setArtistId(mArtist.getId());
        // Opened from the near page ("filterNear"), the tour keeps to the starred cities, as the
        // event lists do.
        if (getActivity().getIntent().hasExtra("filterNear")) {
            ArrayList<String> metros = new ArrayList<String>();
            // Collects the metro_id of every favourite city. If the query returns null the list
            // stays empty, but the location filter is still switched on.
            Cursor cur = getActivity().getContentResolver().query(GigbeatContract.FavoriteCities.CONTENT_URI,
                    new String[] { "metro_id" }, null, null, null);
            while (cur != null && cur.moveToNext()) metros.add(cur.getString(0));
            if (cur != null) cur.close();
            mAdapter.setFilterLocation(true);
            mAdapter.setFavoriteMetros(metros);
        }

        if (getArguments()!=null && getArguments().containsKey("color")) {
            getListView().setBackgroundColor(Color.parseColor(getArguments().getString("color")));
        }

        // A header is added unless the "header" argument is explicitly false; missing arguments or
        // a missing key both give a header.
        if (getArguments()==null || !getArguments().containsKey("header") ||
                getArguments().getBoolean("header", true)) {
            View headerView = getLayoutInflater(savedInstanceState)
                    .inflate(R.layout.artist_detail_list_header, getListView(), false);
            // The header goes in before setAdapter, so the ListView wraps the adapter in a
            // HeaderViewListAdapter, which onListItemClick unwraps.
            getListView().addHeaderView(headerView);
            mIsHeaderSet = true;
        }

        // A transparent cache hint keeps the custom background from being painted over while the
        // list scrolls.
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_black));
        getListView().setAdapter(mAdapter);

        // Only the listener set before this point is attached; setting one later does not reach
        // the list.
        getListView().setOnScrollListener(mVerticalScrollListener);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        EndlessEventAdapter endlessAdapter;

        // Both adapter layers are unwrapped to reach the EventAdapter, with one layer fewer when
        // there is no header.
        if (mIsHeaderSet) {
            HeaderViewListAdapter hAdapter = (HeaderViewListAdapter)list.getAdapter();
            endlessAdapter = (EndlessEventAdapter)hAdapter.getWrappedAdapter();
        } else {
            endlessAdapter = (EndlessEventAdapter)list.getAdapter();
        }

        EventAdapter adapter = (EventAdapter)endlessAdapter.getWrappedAdapter();

        // With a header the tapped position is one past the event index, so a tap at position 3
        // opens event 2.
        int pos = mIsHeaderSet ? position - 1 : position;

        Event event = adapter.getItem(pos);
        // A position with no event behind it starts nothing.
        if (event != null) {
            Intent launchIntent;

            if (UIUtils.isIceCreamSandwich()) {
                //Load up the beamable activity for these devices
                launchIntent = new Intent(getActivity(), BeamableEventDetailActivity.class);
            } else {
                launchIntent = new Intent(getActivity(), EventDetailActivity.class);
            }

            // On tablets the event pane replaces either phone activity and also receives the
            // artist and a fixed dark background colour.
            if (UIUtils.isTablet(getActivity())) {
                launchIntent = new Intent(getActivity(), EventPaneActivity.class);
                launchIntent.putExtra("artist", mArtist);
                launchIntent.putExtra("color", "#1a1a1a");
            }

            launchIntent.putExtra("event", event);

            startActivity(launchIntent);
        }
    }

    public void setVerticalScrollListener(AbsListView.OnScrollListener listener) {
        mVerticalScrollListener = listener;
    }

    @Override
    public void setAlphaLayerValue(float alpha) {
        //View pager behaviour
        if (mAlphaLayer==null) {
            //Alpha layer is null because it hasn't been inflated yet.
            //Just hold onto the value and we'll use it in onCreateView.
            mInitialAlphaValue = alpha;
        } else {
            ArtistDisplayUtils.setAlphaOnViewBackground(mAlphaLayer, alpha);
        }
    }

    @Override
    public void enableTouchInterceptor(View.OnClickListener clickListener) {
        //View pager behaviour
        if (mTouchInterceptLayer!=null) {
            mTouchInterceptLayer.setVisibility(View.VISIBLE);
            mTouchInterceptLayer.setOnClickListener(clickListener);
        }
    }

    @Override
    public void disableTouchInterceptor() {
        //View pager behaviour
        if (mTouchInterceptLayer!=null) {
            mTouchInterceptLayer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode) {
        return false;
    }

    /**
     * A null artist keeps the current one. Setting it after onViewCreated does not rebuild the
     * adapter.
     */
    public void setData(Artist artist) {
        //View pager behaviour

        //Data may be being assigned before view creation
        if (artist != null) {
            mArtist = artist;
        }
    }

    public int getFirstListItemOffset() {
        return ArtistDisplayUtils.getFirstListItemOffset(getListView());
    }

    public int getFirstItem() {
        return getListView().getFirstVisiblePosition();
    }

    public void requestToMoveToOffset(int offset) {
        Log.d("Gigbeat", "List offset request: " + offset);
        ArtistDisplayUtils.requestToMoveToOffset(getListView(), offset);
    }
}
