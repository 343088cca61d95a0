/*
 * Queries the events content provider off the main thread and shows the rows in a GigsListAdapter;
 * the page argument set by newInstance decides whether the query also requires in_metro_area = 1.
 */
package fm.gigbeat.android.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.ui.widget.GigsListAdapter;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

/**
 * A page of EventsPagerActivity: the upcoming events of the user's artists (page 0, by artists),
 * or only those in the user's metro area (page 1, by location).
 */
public class EventPageFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	public static EventPageFragment newInstance(int page) {
		EventPageFragment fragment = new EventPageFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		((TextView)view.findViewById(R.id.empty_list_text_view)).setText(R.string.empty_event_list);
		view.findViewById(R.id.empty_button_container).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only events whose event_date is at or after the current time in milliseconds, passed as
		// the selection argument below, are listed, earliest first.
		String selection = "event_date >= ?";
		if (getArguments().getInt("page") == 1) {
			selection += " AND in_metro_area = 1";
		}
		// Token 1 and a null cookie are handed back unchanged to onQueryComplete, which does not
		// look at them.
		new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this).startQuery(1, null,
				GigbeatContract.Events.CONTENT_URI, null, selection,
				new String[] {String.valueOf(System.currentTimeMillis())}, "event_date ASC");
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The query may finish after the fragment has left its activity; the cursor is then closed
		// here, as no adapter will take it.
		if (getActivity() == null) {
			if (cursor != null) cursor.close();
			return;
		}
		setListAdapter(new GigsListAdapter(getActivity(), cursor));
	}
}
