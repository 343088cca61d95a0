/*
 * Fragment that shows an event's venue, date header, tickets button and check-in button.
 * onCreateView inflates the layout and caches its views. reload, run from onViewCreated when
 * arguments exist or called by the host activity, reads the "event" parcelable, fills those views
 * and attaches click listeners that read mEvent at click time. Inside the tablet pane activities
 * it passes the event to the host and hides the date header. Check-in needs a non-empty
 * "foursquare.auth" preference; without one, an auth dialog is shown, and mListener tries check-in
 * again when the dialog is dismissed.
 */
package fm.gigbeat.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.FoursquareAuthFragment;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;
import fm.gigbeat.android.ui.tablet.MyGigsPaneActivity;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventDetailsFragment extends Fragment {

	private View mVenueItem;
	private TextView mCityView;
	private TextView mVenueNameView;
	private TextView mTicketsButton;
	private TextView mFoursquareButton;
	private Event mEvent;
	private TextView mMonthView;
	private TextView mDayView;
	private TextView mYearView;
	private View mDateHeader;
	private View mCalendarButton;
	private TextView mDayOfWeekView;
	/**
	 * Set by the host through setFeaturedClick before reload. When true, a tickets tap also logs
	 * an extra analytics variable.
	 */
	private boolean mFeaturedClick = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_event_details,
				container, false);

		final Typeface tfRoboto = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Roboto-Medium.ttf");

		mCityView = (TextView) root.findViewById(R.id.venue_city_view);

		mVenueItem = root.findViewById(R.id.venue_item);
		// Inside EventPaneActivity, a venue tap reopens that activity with the event, the venue
		// and a fixed color. Elsewhere it opens VenueEventListActivity with the venue alone.
		mVenueItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getActivity() instanceof EventPaneActivity) {
					final Intent eventIntent = new Intent(getActivity(),
							EventPaneActivity.class);
					eventIntent.putExtra("event", mEvent);
					eventIntent.putExtra("color", "#1a1a1a");
					eventIntent.putExtra("venue", mEvent.getVenue());
					getActivity().startActivity(eventIntent);
				} else {
					final Intent eventIntent = new Intent(getActivity(),
							VenueEventListActivity.class);
					eventIntent.putExtra("venue", mEvent.getVenue());
					getActivity().startActivity(eventIntent);
				}
			}
		});

		mVenueNameView = (TextView) root.findViewById(R.id.venue_name_view);
		mVenueNameView.setTypeface(tfRoboto);

		mTicketsButton = (TextView) root.findViewById(R.id.event_get_tickets);
		mTicketsButton.setTypeface(tfRoboto);

		mFoursquareButton = (TextView) root.findViewById(R.id.event_checkin);

		mMonthView = (TextView) root.findViewById(R.id.event_month_view);
		mDayView = (TextView) root.findViewById(R.id.event_day_view);
		mYearView = (TextView) root.findViewById(R.id.event_year_view);
		mDayOfWeekView = (TextView) root.findViewById(R.id.event_day_of_week_view);

		mDateHeader = root.findViewById(R.id.event_date_header);
		mCalendarButton = root.findViewById(R.id.btn_calendar_add);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// reload writes to the cached views, so it must run after onCreateView. When there are no
		// arguments, the host is expected to call reload itself.
		if (getArguments() != null) {
			reload(getArguments());
		}

	}

	public void reload(Bundle args) {
		mEvent = args.getParcelable("event");
		
		if (getActivity() instanceof EventPaneActivity) {
			((EventPaneActivity) getActivity()).setEvent(mEvent);
		}
		
		if (getActivity() instanceof MyGigsPaneActivity) {
			((MyGigsPaneActivity) getActivity()).setEvent(mEvent);
		}

		// The city is set only when it is non-null, so an earlier event's city stays on screen
		// otherwise.
		if (mEvent.getVenue().getCity() != null) {
			mCityView.setText(mEvent.getVenue().getCity());
		}

		// A venue named "Unknown venue", in any letter case, is replaced by the event's own
		// display name.
		if (mEvent.getVenue().getDisplayName().equalsIgnoreCase("Unknown venue")) {
			mVenueNameView.setText(mEvent.getDisplayName());

		} else {
			mVenueNameView.setText(mEvent.getVenue().getDisplayName());
		}

		// Both pane activities hide the header. The block below still formats it, because
		// mDateHeader itself is non-null.
		if (getActivity() instanceof EventPaneActivity) {
			mDateHeader.setVisibility(View.GONE);
		}
		
		if (getActivity() instanceof MyGigsPaneActivity) {
			mDateHeader.setVisibility(View.GONE);
		}

		if (mDateHeader != null) {
			final SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
			final SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
			final SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
			final SimpleDateFormat sdfDayOfWeek = new SimpleDateFormat("EEEE");
			final Typeface tfRobotoMed = Typeface.createFromAsset(
					getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
			final Typeface tfRobotoLight = Typeface.createFromAsset(
					getActivity().getAssets(), "fonts/Roboto-Light.ttf");

			mMonthView.setTypeface(tfRobotoMed);
			mMonthView.setText(sdfMonth.format(mEvent.getDate()));

			mDayView.setTypeface(tfRobotoLight);
			mDayView.setText(sdfDay.format(mEvent.getDate()));

			mYearView.setTypeface(tfRobotoMed);
			mYearView.setText(sdfYear.format(mEvent.getDate()));

			mDayOfWeekView.setTypeface(tfRobotoLight);
			mDayOfWeekView.setText(sdfDayOfWeek.format(mEvent.getDate()));

			mCalendarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_EDIT);
					i.setType("vnd.android.cursor.item/event");
					i.putExtra("title", mEvent.getDisplayName());
					i.putExtra("description", mEvent.getVenue()
							.getDisplayName() + " " + mEvent.getUri());
					i.putExtra("beginTime", mEvent.getDate().getTime());
					i.putExtra("endTime", mEvent.getDate().getTime());
					i.putExtra("eventLocation", mEvent.getVenue()
							.getDisplayName());
					getActivity().startActivity(i);
				}
			});
		}

		// Check-in is only enabled on the day of the event
		Date now = new Date();
		// The deprecated Date getters use the default time zone, and only day of month and month
		// are compared. For example, an event on the 14th of month index 5 enables the button on
		// any 14th of month index 5.
		int currentDay = now.getDate();
		int currentMonth = now.getMonth();

		int eventDay = mEvent.getDate().getDate();
		int eventMonth = mEvent.getDate().getMonth();
		if (currentDay == eventDay && currentMonth == eventMonth) {
			mFoursquareButton.setEnabled(true);
		} else {
			mFoursquareButton.setEnabled(false);
		}

		mTicketsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent ticketsIntent = new Intent();
				ticketsIntent.setAction(Intent.ACTION_VIEW);
				// The URI is parsed at click time, so it follows whichever event the last reload
				// set.
				ticketsIntent.setData(Uri.parse(mEvent.getUri()));
                if (mFeaturedClick) {
                    // Logs the event id under custom variable slot 3 with the name
                    // featuredClickBuyTickets before the tickets page view.
                    AnalyticsUtils.getInstance(getActivity()).trackVariable(3, "featuredClickBuyTickets", mEvent.getId());
                }
                AnalyticsUtils.getInstance(getActivity()).trackPageView("/GetTickets");
				getActivity().startActivity(ticketsIntent);

			}
		});

		mFoursquareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());

				// A missing or empty "foursquare.auth" value means no stored login, so the auth
				// dialog is shown instead of the check-in screen.
				if (prefs.getString("foursquare.auth", "")
						.equals("")) {

					FoursquareAuthFragment fsqFragment = FoursquareAuthFragment
							.newInstance();
					fsqFragment.setOnDismissListener(mListener);
					fsqFragment.show(getActivity().getSupportFragmentManager(),
							"FoursquareLogin");

				} else {

					final Intent checkinIntent = new Intent(getActivity(),
							EventCheckinActivity.class);
					checkinIntent.putExtra("event", mEvent);
					startActivity(checkinIntent);

				}
			}
		});

	}

	public void setFeaturedClick(boolean featuredClick) {
		this.mFeaturedClick = featuredClick;
	}

	/**
	 * Runs when the auth dialog closes. It reads the preference again and opens check-in only if a
	 * value is now stored; otherwise dismissing does nothing.
	 */
	protected DialogInterface.OnDismissListener mListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString("foursquare.auth", "").equals(
							"")) {
				final Intent checkinIntent = new Intent(getActivity(),
						EventCheckinActivity.class);
				checkinIntent.putExtra("event", mEvent);
				startActivity(checkinIntent);
			}
		}
	};

}
