/*
 * Shows a fixed array of events under an artist header, with no paging. The host sets the events
 * and artist name, then calls loadEventList once the list view exists. A tapped row opens the
 * event detail screen. Two image loaders follow the fragment's lifecycle and serve both the header
 * photo and the rows.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.widget.EventAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.UIUtils;

public class EventNotifFragment extends ListFragment {

    private Event[] mEvents;
    private String mName;
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteImageLoader;

    /**
     * Held by reference and read only in loadEventList, so it must be set before that call.
     */
    public void setEvents(Event[] events) {
        mEvents = events;
    }

    public void setArtistName(String name) {
        mName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteImageLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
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
    public void onDestroy() {
        super.onDestroy();
        mImageLoader.stop();
        mRemoteImageLoader.stop();
    }

    /**
     * Reuses the shared list layout but hides its illustration, button and no-network containers,
     * so only the empty text can show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, parent, false);

        View illContainer = root.findViewById(R.id.empty_ill_container);
        illContainer.setVisibility(View.GONE);
        View buttonContainer = root.findViewById(R.id.empty_button_container);
        buttonContainer.setVisibility(View.GONE);
        View noNetContainer = root.findViewById(R.id.empty_network_container);
        noNetContainer.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(0x00000000);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
    }

    /**
     * Needs getListView, so it must run after the view is created. The header is added before
     * setListAdapter because older ListView versions reject headers added after an adapter, and
     * each call adds another header. The header photo is loaded by artist name through the remote
     * loader.
     */
    public void loadEventList() {
        EventAdapter artistAdapter = new EventAdapter(getActivity());
        artistAdapter.setImageLoader(mImageLoader);
        artistAdapter.setRemoteImageLoader(mRemoteImageLoader);
        artistAdapter.setListType(EventListFragment.TYPE_ARTIST);
        artistAdapter.setEvents(mEvents);

        View header = getActivity().getLayoutInflater().inflate(R.layout.list_header_artist, getListView(), false);

        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Medium.ttf");

        if (header != null) {
            ImageView photoView = (ImageView) header.findViewById(R.id.photo);
            mRemoteImageLoader.loadImage(photoView, mName, 1);
            TextView labelView = (TextView) header.findViewById(R.id.label);
            labelView.setTypeface(tfRoboto);
            labelView.setText(mName);
            getListView().addHeaderView(header);
        }

        setListAdapter(artistAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getListAdapter returns the EventAdapter passed to setListAdapter, not the
        // header-wrapping adapter the list itself uses, so its indexes do not count the header.
        EventAdapter adapter = (EventAdapter) getListAdapter();

        if (adapter != null) {
            // The first list row is the artist header
            Event event = adapter.getItem(position - 1);

            if (event != null) {
                Intent intent;

                // Ice Cream Sandwich and later open the beamable detail screen; older platforms
                // open the plain one.
                if (UIUtils.isIceCreamSandwich()) {
                    intent = new Intent(getActivity(), BeamableEventDetailActivity.class);
                } else {
                    intent = new Intent(getActivity(), EventDetailActivity.class);
                }
                intent.putExtra("event", event);
                getActivity().startActivity(intent);
            }
        }
    }

}
