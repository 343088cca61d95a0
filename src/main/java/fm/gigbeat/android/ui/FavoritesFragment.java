/*
 * Shows one of two lists of saved gigs: the right page lists favorite events dated now or later,
 * and the left page lists check-ins dated before now. The page number comes from the "num"
 * argument that newInstance sets. onCreate reads it through reloadFromArguments, which starts an
 * asynchronous query. onQueryComplete then receives the cursor, lets the activity manage it and
 * wraps it in an EventsAdapter that shares the fragment's two image loaders. onCreateView fills
 * the empty-list illustration, text and button for the chosen page, and tapping a row rebuilds an
 * Event from the cursor and its JSON columns to open the detail screen.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.widget.EventsAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;
import fm.gigbeat.android.util.UIUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {
    /**
     * Page indexes used as the "num" argument; most branches test only for PAGE_RIGHT, so there
     * any other value is treated like PAGE_LEFT.
     */
    public static final int PAGE_LEFT = 0;
    public static final int PAGE_RIGHT = 1;

    private View mRootView;
    private EventsAdapter mAdapter;
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;
    private Button mEmptyButtonView;
    /**
     * Stays on the upcoming page when the arguments carry no "num" key.
     */
    private int mNum = PAGE_RIGHT;

    private NotifyingAsyncQueryHandler mQueryHandler;
    /**
     * The cursor last delivered to onQueryComplete; reloadFromArguments releases it before a new
     * query starts.
     */
    private Cursor mCursor;

    /**
     * The page is stored in the arguments bundle so the framework can hand it back when it
     * recreates the fragment.
     */
    static FavoritesFragment newInstance(int num) {
        FavoritesFragment f = new FavoritesFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before reloadFromArguments, which needs it to start the first query.
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);

        // Both loaders show the same placeholder while images load and follow the fragment's
        // resume, pause and destroy calls together.
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);

        // Sets mNum before onCreateView runs, so the empty view is built for the right page.
        reloadFromArguments(getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        // update empty button
        if(mNum == PAGE_LEFT) {
          // The preference is checked again on every resume, so the button's visibility follows
          // the auth key after the user comes back from another screen.
          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
          if(!sharedPref.contains("foursquare.auth")) {
            // mEmptyButtonView is null until onCreateView has run.
            if(mEmptyButtonView != null)
              mEmptyButtonView.setVisibility(View.VISIBLE);
          } else {
            if(mEmptyButtonView != null)
              mEmptyButtonView.setVisibility(View.GONE);
          }
        }
        mImageLoader.resume();
        mRemoteLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.pause();
        mRemoteLoader.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageLoader.stop();
        mRemoteLoader.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        // wire empty view
        ImageView illView = (ImageView) view.findViewById(R.id.empty_ill_view);
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);
        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
        // Tiling in both directions lets the small pattern fill a container of any size.
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        View emptyContainer = view.findViewById(R.id.empty_ill_container);
        emptyContainer.setBackgroundDrawable(bgDrawable);

        TextView emptyView = (TextView) view.findViewById(R.id.empty_list_text_view);
        emptyView.setTypeface(tfRoboto);

        mEmptyButtonView = (Button) view.findViewById(R.id.empty_list_button);
        // On the upcoming page the empty button always leads to the featured events screen.
        if(mNum == PAGE_RIGHT) {
          emptyView.setText(getActivity().getString(R.string.empty_instructions_upcoming_gigs));
          mEmptyButtonView.setText(getActivity().getString(R.string.empty_button_upcoming_gigs));
          illView.setImageResource(R.drawable.ill_event);
          mEmptyButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FeaturedEventsActivity.class);
                getActivity().startActivity(i);
            }
          });
        } else {
          emptyView.setText(R.string.empty_instructions_past_gigs);
          illView.setImageResource(R.drawable.ill_checkin);
          // foursquare login
          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
          // Without the stored auth key the button becomes a login prompt; with it, the button
          // keeps its layout visibility here and onResume hides it.
          if(!sharedPref.contains("foursquare.auth")) {
            mEmptyButtonView.setVisibility(View.VISIBLE);
            mEmptyButtonView.setText(R.string.empty_login_foursquare_button);
            mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent i = new Intent(getActivity(), DialogCompatActivity.class);
                  i.putExtra("type", DialogCompatActivity.DIALOG_FOURSQUARE);
                  getActivity().startActivity(i);
              }
            });
          }
        }

        // Kept for setBackgroundColor, which needs the root as well as the list.
        mRootView = view;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A zero cache hint lets the list background show through while scrolling.
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
    }

    /**
     * Only valid after onActivityCreated, when both mRootView and the list view exist.
     */
    public void setBackgroundColor(int color) {
        mRootView.setBackgroundColor(color);
        getListView().setBackgroundColor(color);
    }

    /**
     * Can be called again with new arguments to switch pages; each call issues a fresh query with
     * token 1 and no cookie.
     */
    public void reloadFromArguments(Bundle arguments) {
        if(arguments != null && arguments.containsKey("num")) {
            mNum = arguments.getInt("num");
        }

        // Release the previous cursor when changing the query source
        if (mCursor != null) {
            // The activity stops tying the old cursor to its lifecycle before the field is
            // cleared.
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }

        String sortOrder;
        // Upcoming gigs are those dated at or after the current time in milliseconds; past gigs,
        // the check-ins, those dated before it.
        String selection = mNum == PAGE_RIGHT ? "event_date >= ?" : "event_date < ?";
        // Both pages sort oldest first.
        sortOrder = "event_date ASC";

        final Uri queryUri;
        if(mNum == PAGE_RIGHT)
            queryUri = GigbeatContract.FavoriteEvents.CONTENT_URI;
        else
            queryUri = GigbeatContract.EventCheckins.CONTENT_URI;

        // event_date is compared with the current epoch milliseconds, so a row dated exactly now
        // counts as upcoming on the right page and is left out of the check-ins.
        mQueryHandler.startQuery(1, null, queryUri, null, selection,
                new String[] {String.valueOf(System.currentTimeMillis())}, sortOrder);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's cursor is moved to the clicked row before the columns below are read.
        final Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);

        final Intent intent;
        // Ice Cream Sandwich and later open the Beam-capable detail activity.
        if (UIUtils.isIceCreamSandwich()) {
            intent = new Intent(getActivity(), BeamableEventDetailActivity.class);
        } else {
            intent = new Intent(getActivity(), EventDetailActivity.class);
        }

        // bundle cursor info into a event object to pass to detail activity
        Event event = new Event();
        // Columns are looked up by name on each click, so the cursor must expose these exact
        // column names.
        event.setDisplayName(c.getString(c.getColumnIndex("display_name")));
        // event_date holds epoch milliseconds, the same unit used in the query's comparison.
        event.setDate(new Date(c.getLong(c.getColumnIndex("event_date"))));
        event.setId(c.getString(c.getColumnIndex("event_id")));
        event.setUri(c.getString(c.getColumnIndex("event_uri")));
        event.setType(c.getInt(c.getColumnIndex("event_type")));

        // Venue and performers are parsed in separate try blocks, so broken venue JSON still lets
        // the performers through; a failure leaves only that part of the event unset.
        try {
            // get venue
            JSONObject venueInfo = new JSONObject(c.getString(c.getColumnIndex("venue")));
            Venue eventVenue = new Venue();
            // getString throws when display_name is missing, which drops the whole venue;
            // optString with a null fallback leaves absent city, coordinates and metro id null.
            eventVenue.setDisplayName(venueInfo.getString("display_name"));
            eventVenue.setCity(venueInfo.optString("city", null));
            // Only display_name is required; the other keys may be missing from a stored venue.
            if(venueInfo.has("country"))
                eventVenue.setCountry(venueInfo.getString("country"));
            eventVenue.setLatitude(venueInfo.optString("lat", null));
            eventVenue.setLongitude(venueInfo.optString("lng", null));
            if(venueInfo.has("venue_id"))
                eventVenue.setVenueId(venueInfo.getString("venue_id"));
            eventVenue.setMetroId(venueInfo.optString("metro_id", null));
            event.setVenue(eventVenue);
        } catch(JSONException e) {
            Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
        }

        try {
            // get performer(s)
            JSONArray performersArray = new JSONArray(c.getString(c.getColumnIndex("performers")));
            int performersLength = performersArray.length();
            Artist[] performers = new Artist[performersLength];
            // A missing display_name or id in any entry throws and skips setPerformers, so the
            // event then carries no performers at all.
            for(int i = 0; i < performersLength; i++) {
                JSONObject performerObj = performersArray.getJSONObject(i);
                Artist performer = new Artist();
                performer.setDisplayName(performerObj.getString("display_name"));
                performer.setId(performerObj.getString("id"));
                if(performerObj.has("avatar_url"))
                    performer.setAvatarUrl(performerObj.getString("avatar_url"));
                if(performerObj.has("on_tour"))
                    performer.setOnTourUntil(new Date(performerObj.getLong("on_tour")));
                if(performerObj.has("billing_index"))
                    performer.setBillingIndex(performerObj.getInt("billing_index"));
                performers[i] = performer;
            }
            event.setPerformers(performers);
        } catch(JSONException e) {
            Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
        }

        // The Event travels as an extra, so it has to be Serializable or Parcelable.
        intent.putExtra("event", event);

        ((BaseActivity) getActivity()).openActivityOrFragment(intent);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Failed queries and results that arrive after the fragment has left its activity are
        // dropped.
        if (cursor == null || getActivity() == null)
            return;

        // Start managing cursor and push results into adapter
        mCursor = cursor;
        // From here the activity manages this cursor until reloadFromArguments stops it.
        getActivity().startManagingCursor(mCursor);

        // Each result gets a new adapter rather than a cursor swap on the old one.
        mAdapter = new EventsAdapter(getActivity(), mCursor);
        mAdapter.setImageLoader(mImageLoader);
        mAdapter.setRemoteImageLoader(mRemoteLoader);
        setListAdapter(mAdapter);
    }
}
