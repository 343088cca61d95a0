/*
 * Shows the performers of one event, passed in the launching intent as a parcelable under "event".
 * onCreate titles the action bar with the performer count and hands the event to the embedded
 * PerformersFragment through reload. It also fills a date header with a tiled texture and the
 * event date split into parts, and wires a button that opens a calendar edit screen prefilled from
 * the event. Page tracking uses the separate "id" string extra rather than the event.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.text.SimpleDateFormat;

public class PerformersActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_performers);
		
		getActivityHelper().setupActionBar(getString(R.string.performers_title), 0);
		
		// tracking
		AnalyticsUtils.getInstance(this).trackPageView("/Events/" + getIntent().getStringExtra("id") + "/Performers");
		// Declared final so the calendar click listener below can capture it; the title counts the
		// performers array, so three performers give "3 Artists".
		final Event event = getIntent().getParcelableExtra("event");
		getActivityHelper().setActionBarTitle(event.getPerformers().length + " Artists");
		
		// The fragment is declared in the layout set above, so it can only be found after
		// setContentView; reload then starts its query for favourites.
		PerformersFragment fragment = (PerformersFragment)getSupportFragmentManager().findFragmentById(R.id.performers_fragment);
		if (fragment != null) {
			Bundle args = new Bundle();
			args.putParcelable("event", event);
			fragment.reload(args);
		}
		
		View eventWrapper = findViewById(R.id.event_date_header);
		
	    // REPEAT on both axes tiles the pattern bitmap across the header at any size instead of
	    // stretching it.
	    Bitmap texture = BitmapFactory.decodeResource(this.getResources(), R.drawable.header_pattern_img);
	    BitmapDrawable dr = new BitmapDrawable(getResources(), texture);
	    dr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		if (null != eventWrapper) {
			eventWrapper.setBackgroundDrawable(dr);
			
			// These use the default locale and time zone: MMM gives the short month name, dd a
			// zero-padded day such as 05, yyyy a four-digit year and EEEE the full weekday name.
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
			SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");
			
			Typeface tfRobotoMed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
			Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
			
			TextView monthView = (TextView)findViewById(R.id.event_month_view);
			monthView.setTypeface(tfRobotoMed);
			monthView.setText(monthFormat.format(event.getDate()));
			
			TextView dayView = (TextView)findViewById(R.id.event_day_view);
			dayView.setTypeface(tfRobotoLight);
			dayView.setText(dayFormat.format(event.getDate()));
			
			TextView yearView = (TextView)findViewById(R.id.event_year_view);
			yearView.setTypeface(tfRobotoMed);
			yearView.setText(yearFormat.format(event.getDate()));
			
			TextView dayOfWeekView = (TextView)findViewById(R.id.event_day_of_week_view);
			dayOfWeekView.setTypeface(tfRobotoLight);
			dayOfWeekView.setText(dayOfWeekFormat.format(event.getDate()));
		}
		
		View calendarButton = findViewById(R.id.btn_calendar_add);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Begin and end are both the event date in epoch milliseconds, so the calendar
				// entry starts with zero length; the description joins the venue name and event
				// URI with one space.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", event.getDisplayName());
				intent.putExtra("description", event.getVenue().getDisplayName() + " " + event.getUri());
				intent.putExtra("beginTime", event.getDate().getTime());
				intent.putExtra("endTime", event.getDate().getTime());
				intent.putExtra("eventLocation", event.getVenue().getDisplayName());
				startActivity(intent);
			}
		});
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
