/*
 * Hosts the list of artists flagged as recently added, titled as new tour dates, and clears that
 * flag when the user backs out.
 */
package fm.gigbeat.android.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.util.AnalyticsUtils;

public class RecentArtistActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recentartists);
		
		getActivityHelper().setupActionBar(getString(R.string.artists_title), 0);
		getActivityHelper().setActionBarTitle(getString(R.string.new_tour_dates_added));
		
		AnalyticsUtils.getInstance(this).trackPageView("/RecentArtistList");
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
	
	@Override
	public void onBackPressed() {
		// mark all recently added artists as seen
		ContentValues values = new ContentValues();
		values.put("recently_added", 0);
		// Runs synchronously before finishing and turns each row with recently_added = 1 into 0,
		// so the same artists are not listed as new on the next visit.
		getContentResolver().update(GigbeatContract.Artists.CONTENT_URI, values, "recently_added = 1", null);
		
		super.onBackPressed();
	}
}
