/*
 * Hosts an ArtistSelectionFragment and uses the "cloudService" extra to title the action bar and
 * set up the fragment.
 */
package fm.gigbeat.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import fm.gigbeat.android.R;

public class ArtistSelectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artistselection);

		int service = getIntent().getIntExtra("cloudService", -1);

		String serviceName = "Songkick";
		// Any value that is neither Last.fm nor Rdio, including the -1 used when the extra is
		// missing, keeps the Songkick title.
		switch (service) {
		case ArtistSelectionFragment.SERVICE_LASTFM:
			serviceName = "Last.fm";
			break;
		case ArtistSelectionFragment.SERVICE_RDIO:
			serviceName = "Rdio";
			break;
		}

		getActivityHelper().setupActionBar(serviceName, 0);

		FragmentManager fm = getSupportFragmentManager();
		ArtistSelectionFragment selectFragment = (ArtistSelectionFragment) fm
				.findFragmentById(R.id.artist_selection_fragment);
		if (selectFragment != null) {
			// The artists must be set before setCloudService, because that call loads the list at
			// once and the local list reads the parsed JSON.
			if (getIntent().getStringExtra("artists") != null) {
				selectFragment.setArtists(getIntent().getStringExtra("artists"));
			}
			selectFragment.setCloudService(getIntent().getIntExtra(
					"cloudService", -1));
		}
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
