/*
 * Shows artist search results for a search intent. onCreate sets the action bar title to the query
 * and hands the query, in a Bundle under "query", to the ArtistSearchFragment declared in the
 * layout. An intent without an action closes the activity at once, and any action other than
 * ACTION_SEARCH leaves the fragment without a query.
 */
package fm.gigbeat.android.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;

public class ArtistSearchActivity extends BaseActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_search);

        getActivityHelper().setupActionBar(getString(R.string.search_results_title), 0);
        
        // This check comes before the equals call below, which would throw on a null action.
        if (getIntent().getAction() == null) {
            finish();
            return;
        }
        
        /* If we got here by a search intent, pass the query
         * to the artist search fragment */
        if (getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            getActivityHelper().setActionBarTitle(getIntent().getStringExtra(SearchManager.QUERY));
            ArtistSearchFragment fragment = (ArtistSearchFragment) getSupportFragmentManager().
                    findFragmentById(R.id.search_fragment);
            // A retained fragment instance survives configuration changes, so its loaded results
            // outlive activity recreation.
            fragment.setRetainInstance(true);
            Bundle args = new Bundle();
            args.putString("query", getIntent().getStringExtra(SearchManager.QUERY));
            fragment.reloadFromArguments(args);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the sub-activity action bar is set up once the
        // layout and title are in place.
        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
}
