/*
 * Builds the home screen's four tiles, sets their labels in Roboto Light, and makes each tile open
 * a section: artists, featured events, location and the user's gigs. Three tiles call
 * UIUtils.isTablet when tapped and open either a tablet pane activity or the phone activity. The
 * featured-events tile opens the same screen on both.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.tablet.ArtistGridActivity;
import fm.gigbeat.android.ui.tablet.LocationPaneActivity;
import fm.gigbeat.android.ui.tablet.MyGigsPaneActivity;
import fm.gigbeat.android.util.UIUtils;

/**
 * Fragment which represents the dashboard (the fragment 
 * which is displayed when the user first enters the app).
 */
public class DashboardFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
		
        // One typeface loaded from the app assets is shared by all four labels.
        Typeface tfRobotoLight = Typeface.createFromAsset(
        		root.getContext().getAssets(), "fonts/Roboto-Light.ttf");
        
        // The typeface goes on this label, while the click listener goes on the separate tile view
        // looked up next.
        TextView label = (TextView)root.findViewById(R.id.home_btn_artists);
        View topLeft = root.findViewById(R.id.dashboard_top_left);
        label.setTypeface(tfRobotoLight);
        
        topLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked on each tap, not once at creation, so the choice reflects the answer at
				// click time.
				if (UIUtils.isTablet(getActivity())) {
					getActivity().startActivity(new Intent(getActivity(), ArtistGridActivity.class));
				} else {
					getActivity().startActivity(new Intent(getActivity(), ArtistsActivity.class));
				}
			}
		});

        // The same label variable is reassigned for each tile; only its typeface is changed.
        label = (TextView)root.findViewById(R.id.home_btn_events);
        View topRight = root.findViewById(R.id.dashboard_top_right);
        label.setTypeface(tfRobotoLight);

        topRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// No tablet branch: FeaturedEventsActivity is opened on every device.
				Intent intent = new Intent(getActivity(), FeaturedEventsActivity.class);
				getActivity().startActivity(intent);
			}
		});
        
        label = (TextView)root.findViewById(R.id.home_btn_location);
        View bottomLeft = root.findViewById(R.id.dashboard_bottom_left);
        label.setTypeface(tfRobotoLight);

        bottomLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UIUtils.isTablet(getActivity())) {
					getActivity().startActivity(new Intent(getActivity(), LocationPaneActivity.class));
				} else {
					getActivity().startActivity(new Intent(getActivity(), LocationActivity.class));
				}
			}
		});

        label = (TextView)root.findViewById(R.id.home_btn_mygigs);
        View bottomRight = root.findViewById(R.id.dashboard_bottom_right);
        label.setTypeface(tfRobotoLight);
        
        bottomRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UIUtils.isTablet(getActivity())) {
					getActivity().startActivity(new Intent(getActivity(), MyGigsPaneActivity.class));
				} else {
					getActivity().startActivity(new Intent(getActivity(), FavoritesActivity.class));
				}
			}
		});
        
		return root;
	}
}
