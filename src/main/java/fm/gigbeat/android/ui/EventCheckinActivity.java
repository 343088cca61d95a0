/*
 * Check-in screen for an event passed as the "event" parcel of the launching intent. onCreate sets
 * the layout and action bar, then builds the subtitle from the venue name, falling back to the
 * event date when the venue is "unknown venue". It logs a page view and hands the same event to
 * the details and check-in fragments, each through reload with a Bundle under "event". Any result
 * returned to this activity closes it, and it adds no action-bar menu.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.util.AnalyticsUtils;

public class EventCheckinActivity extends BaseActivity {

    private Event mEvent;
    private TextView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventcheckin);
        getActivityHelper().setupActionBar(getString(R.string.action_bar_title_checkin), 0);
        mTitleView = (TextView) findViewById(R.id.event_detail_subtitle);

        mEvent = getIntent().getParcelableExtra("event");

        // The comparison ignores case, so "Unknown Venue" also switches the subtitle to the date.
        if (!mEvent.getVenue().getDisplayName().equalsIgnoreCase("unknown venue")) {
            mTitleView.setText(getString(R.string.check_in_subtitle, mEvent.getVenue().getDisplayName()));
        } else {
            mTitleView.setText(getString(R.string.check_in_subtitle, mEvent.getDate()));
        }

        AnalyticsUtils.getInstance(this).trackPageView("/Events/Checkins/" + mEvent.getDisplayName());

        // Each fragment comes from the layout and is looked up by id; a layout without one simply
        // skips that reload.
        CheckinDetailsFragment detailsFragment = (CheckinDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.checkin_details_fragment);
        if (detailsFragment != null) {
            Bundle detailsArgs = new Bundle();
            detailsArgs.putParcelable("event", mEvent);
            detailsFragment.reload(detailsArgs);
        }

        CheckinFragment checkinFragment = (CheckinFragment) getSupportFragmentManager().findFragmentById(R.id.checkin_fragment);
        if (checkinFragment != null) {
            Bundle checkinArgs = new Bundle();
            checkinArgs.putParcelable("event", mEvent);

            // Keeps the CheckinFragment instance across configuration changes instead of
            // recreating it.
            checkinFragment.setRetainInstance(true);
            checkinFragment.reload(checkinArgs);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the request code or result, so returning from any launched activity
        // ends the check-in screen.
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        return false;
    }
}
